package za.co.selvevo.connect.ghana.net.util.media;

/**
 * The media a template's upload/mediatype asks for: "image", "video", "pdf", "file", or anything
 * else for both images and videos.
 */
public enum MediaType {

    IMAGES("image"),
    VIDEOS("video"),
    PDF("pdf"),
    FILE("file"),
    ALL("");

    public final String value;

    MediaType(String value) {
        this.value = value;
    }

    public static MediaType fromString(String value) {
        for (MediaType type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return ALL;
    }
}
