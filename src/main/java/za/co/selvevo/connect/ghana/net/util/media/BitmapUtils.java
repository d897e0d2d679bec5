package za.co.selvevo.connect.ghana.net.util.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Reading, scaling and saving the pictures that are uploaded.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * True when the file at the path starts as an image file does (JPEG, PNG, GIF, BMP...).
     */
    public static boolean isImage(Context context, String path) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            String type = URLConnection.guessContentTypeFromStream(in);
            return type != null && type.startsWith("image/");
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The picture in the file at the path, or null.
     */
    public static Bitmap decodeBitmap(Context context, String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Saves the bitmap into the file as a JPEG of quality compressionRatio (0 to 1), first scaled
     * down to fit maxWidth x maxHeight with its proportions kept. True when it was written.
     */
    public static boolean compressToFile(Bitmap bitmap, File file, double compressionRatio, int maxWidth, int maxHeight) {
        double scale = Math.min(1d, Math.min((double) maxWidth / bitmap.getWidth(), (double) maxHeight / bitmap.getHeight()));
        Bitmap scaled = scale < 1d ? scaleBitmap(bitmap, (int) Math.max(1, Math.round(bitmap.getWidth() * scale)),
                (int) Math.max(1, Math.round(bitmap.getHeight() * scale))) : bitmap;
        try (OutputStream out = new FileOutputStream(file)) {
            return scaled.compress(Bitmap.CompressFormat.JPEG, (int) Math.round(compressionRatio * 100), out);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The content type the uri's provider gives, or null.
     */
    public static String getMimeType(Context context, Uri uri) {
        return context.getContentResolver().getType(uri);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
