package za.co.selvevo.connect.ghana.gui.templates;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Copies the video picked in the gallery into the gallery screen's output file off the main
 * thread, then uploads it as a video; a failed copy uploads nothing.
 */
final class ImageCompressTask extends AsyncTask<Void, Void, Boolean> {

    private final TemplateGalleryViewActivity activity;

    private final String path;

    private final File file;

    ImageCompressTask(TemplateGalleryViewActivity activity, String path, File file) {
        this.activity = activity;
        this.path = path;
        this.file = file;
    }

    @Override
    protected Boolean doInBackground(Void... none) {
        try (FileChannel in = new FileInputStream(path).getChannel(); FileChannel out = new FileOutputStream(file).getChannel()) {
            for (long done = 0; done < in.size(); ) {
                done += in.transferTo(done, in.size() - done, out);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean copied) {
        if (copied) {
            activity.uploadFile(file, "video", ".mp4");
        }
    }
}
