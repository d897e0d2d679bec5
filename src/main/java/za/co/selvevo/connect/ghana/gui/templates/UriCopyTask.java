package za.co.selvevo.connect.ghana.gui.templates;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;

/**
 * Copies the video the camera returned at a uri into the camera screen's output file off the main
 * thread, then uploads it as a video; a failed copy uploads nothing.
 */
final class UriCopyTask extends AsyncTask<Void, Void, Boolean> {

    private final TemplateCameraViewActivity activity;

    private final Uri uri;

    private final File file;

    UriCopyTask(TemplateCameraViewActivity activity, Uri uri, File file) {
        this.activity = activity;
        this.uri = uri;
        this.file = file;
    }

    @Override
    protected Boolean doInBackground(Void... none) {
        return activity.copyUriToFile(file, uri);
    }

    @Override
    protected void onPostExecute(Boolean copied) {
        if (copied) {
            activity.uploadMedia(file, "video", ".mp4");
        }
    }
}
