package za.co.selvevo.connect.ghana.net.util.media;

/**
 * A media file the server knows by its signed content id, which is also the name of the file and
 * of its thumbnail in the media folder.
 */
public final class MediaItem {

    public String signedContentId;
}
