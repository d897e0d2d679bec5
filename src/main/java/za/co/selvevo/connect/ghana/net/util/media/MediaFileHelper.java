/*
 * Keeps a media folder and the JPEG thumbnails of its files. initDirectories chooses the folder: a
 * named directory on external storage, or, when that cannot be made, a media directory in the
 * app's internal files. It also makes a hidden .thumbnails directory inside the folder, and the
 * path methods build on the fields it sets. The saving, copying and deleting methods call it
 * first, so a removed folder is made again. Thumbnails, from decoded images or video frames, are
 * stored under the id of their file.
 */
package za.co.selvevo.connect.ghana.net.util.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;

import za.co.selvevo.connect.ghana.R;

public final class MediaFileHelper {
    private static final String TAG = MediaFileHelper.class.getSimpleName();
    // thumbnails are saved as JPEG at this ratio of full quality
    private static final double THUMBNAIL_QUALITY = 0.5;
    /**
     * False only when neither the external nor the internal directory exists or could be made.
     */
    boolean available;
    private Context context;
    private File baseDir;
    File thumbnailDir;

    MediaFileHelper(Context context) {
        this.context = context;
        initDirectories();
    }

    /**
     * An existing external directory keeps available true without calling mkdirs, so only a failed
     * creation leads to the internal fallback below.
     */
    void initDirectories() {
        available = true;

        final String applicationSkin = context.getString(R.string.applicationSkin);
        final String mediaCacheExternalLabel = context.getString(R.string.media_cache_external_label);
        baseDir = new File(Environment.getExternalStorageDirectory(), applicationSkin + " " + mediaCacheExternalLabel);
        if (!baseDir.exists()) {
            available = baseDir.mkdirs();
        }
        if (!available) {
            // Fall back to internal storage when the external directory cannot be created
            baseDir = new File(context.getFilesDir(), "media");
            available = true;
            if (!baseDir.exists()) {
                available = baseDir.mkdirs();
            }
        }

        if (available) {
            thumbnailDir = new File(baseDir, ".thumbnails");
            thumbnailDir.mkdirs();
            try {
                // An empty .nomedia file tells the media scanner to leave the thumbnails out of
                // galleries.
                new File(thumbnailDir, ".nomedia").createNewFile();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Both bounds are the same size, so the picture is shrunk to fit that square and never
     * enlarged. With a 100 px size, a 1000x500 picture gets scale min(1, 0.1, 0.2) = 0.1 and a
     * 100x50 thumbnail. A file that does not decode writes nothing.
     */
    public final void saveImageThumbnail(Context context, File file, String sha1) {
        initDirectories();

        Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bmp != null) {
            File thumbFile = thumbnailFile(sha1);
            int h = (int) context.getResources().getDimension(R.dimen.bitmap_size);
            int w = (int) context.getResources().getDimension(R.dimen.bitmap_size);

            if (bmp != null) {
                BitmapUtils.compressToFile(bmp, thumbFile, THUMBNAIL_QUALITY, w, h);
            }
        }
    }

    public final Bitmap getThumbnail(MediaItem item) {
        return loadThumbnail(item.signedContentId);
    }

    /**
     * ThumbnailUtils.createVideoThumbnail is looked up by reflection and asked for the micro size;
     * any failure there leaves bmp null, and nothing is written.
     */
    public final void saveVideoThumbnail(Context context, File file, String sha1) {
        initDirectories();

        Bitmap bmp = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            try {
                Class<?> cls = Class.forName("android.media.ThumbnailUtils");
                Method createThumbnailMethod = cls.getMethod("createVideoThumbnail", String.class,
                        Integer.TYPE);

                bmp = (Bitmap) createThumbnailMethod.invoke(null, file.getAbsolutePath(),
                        MediaStore.Video.Thumbnails.MICRO_KIND);
            } catch (Exception e) {
            }

            if (bmp != null) {
                File thumbFile = thumbnailFile(sha1);

                int h = (int) context.getResources().getDimension(R.dimen.bitmap_size);
                int w = (int) context.getResources().getDimension(R.dimen.bitmap_size);

                if (bmp != null) {
                    BitmapUtils.compressToFile(bmp, thumbFile, THUMBNAIL_QUALITY, w, h);
                }
            }
        }
    }

    public final File getFile(String signedContentId) {
        return new File(baseDir, signedContentId);
    }

    public final File thumbnailFile(String signedContentId) {
        return new File(thumbnailDir, signedContentId);
    }

    public final Bitmap loadThumbnail(String signedContentId) {
        File f = thumbnailFile(signedContentId);

        // length() is 0 for a missing file as well as an empty one, so both give null without a
        // decode.
        if (f.length() > 0) {
            return BitmapFactory.decodeFile(f.getAbsolutePath());
        } else {
            return null;
        }
    }

    /**
     * Moves source into the folder as destFileName, overwriting a file of that name; if the
     * destination cannot be created, source is left alone.
     */
    public final void copyFile(File source, String destFileName) {
        initDirectories();

        File dest;
        try {
            dest = getFile(destFileName);
            if (!dest.exists()) {
                dest.createNewFile();
            }
        } catch (IOException e) {
            return;
        }

        FileChannel in = null;
        FileChannel out = null;
        try {
            try {
                in = new FileInputStream(source).getChannel();
                out = new FileOutputStream(dest).getChannel();

                long position = 0;
                long size = in.size();
                // transferFrom may move fewer bytes than asked, so the copy resumes at position: a
                // 10 MB file whose first call moves 8 MB next asks for the last 2 MB.
                do {
                    position += out.transferFrom(in, position, size - position);
                } while (position < size);
            } finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
            // the source goes only once the whole copy is made
            source.delete();
        } catch (IOException e) {
        }
    }

    /**
     * Deletes only regular files directly in the base directory whose name is exactly mediaId;
     * thumbnails in the .thumbnails subdirectory stay.
     */
    public final void deleteFile(String mediaId) {
        initDirectories();

        if (available) {
            File[] files = baseDir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file != null && file.isFile() && ((file.getName()).equals(mediaId))) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * The file is not created; its name comes from the current time in milliseconds, so two calls
     * within one millisecond give the same path.
     */
    public static File createOutputFile() {
        return new File(Environment.getExternalStorageDirectory(), ".output" + System.currentTimeMillis());
    }
}
