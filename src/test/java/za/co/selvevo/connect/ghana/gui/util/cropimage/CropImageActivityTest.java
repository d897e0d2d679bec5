/*
 * Runs CropImageActivity under Robolectric on files in the app's cache folder, asking for a scaled
 * 1:1 crop written to cropped.jpg. It checks both a saved crop and the cancel path for a picture
 * that cannot be read.
 */
package za.co.selvevo.connect.ghana.gui.util.cropimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import za.co.selvevo.connect.ghana.R;

@RunWith(RobolectricTestRunner.class)
public class CropImageActivityTest {

    private final File folder = RuntimeEnvironment.getApplication().getCacheDir();

    private CropImageActivity crop(String path) {
        // image-path names the source and output names the file the crop is saved to. aspectX and
        // aspectY of 1 ask for a square.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class)
                .putExtra("output", new File(folder, "cropped.jpg").getPath()).putExtra("image-path", path)
                .putExtra("scale", true).putExtra("aspectX", 1).putExtra("aspectY", 1);
        return Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
    }

    @Test
    public void cropsTheMiddleSquareOfAWidePicture() throws Exception {
        File picture = new File(folder, "picture.png");
        // A 400 by 200 picture that is blue except for red columns 100 to 299, so only the middle
        // 200 by 200 square is all red.
        Bitmap source = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        for (int x = 100; x < 300; x++) {
            for (int y = 0; y < 200; y++) {
                source.setPixel(x, y, Color.RED);
            }
        }
        try (OutputStream out = new FileOutputStream(picture)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        CropImageActivity activity = crop(picture.getPath());
        activity.findViewById(R.id.save).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The saved file comes back as a URI in the result intent's action. A 200 by 200 crop that
        // is red at both 0,0 and 199,199 shows the middle square was kept. The colour bounds leave
        // room for JPEG compression.
        Bitmap cropped = BitmapFactory.decodeFile(Uri.parse(shadowOf(activity).getResultIntent().getAction()).getPath());
        assertEquals(200, cropped.getWidth());
        assertEquals(200, cropped.getHeight());
        for (int pixel : new int[]{cropped.getPixel(0, 0), cropped.getPixel(199, 199)}) {
            assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 50);
        }
    }

    @Test
    public void aPictureThatCannotBeReadIsCancelled() {
        // With invalid image data disallowed, decoding the missing file yields no bitmap, so the
        // activity must cancel and finish.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        CropImageActivity activity = crop(new File(folder, "missing.png").getPath());

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
