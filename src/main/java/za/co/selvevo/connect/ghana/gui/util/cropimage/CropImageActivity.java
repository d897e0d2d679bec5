package za.co.selvevo.connect.ghana.gui.util.cropimage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.io.File;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.net.util.media.BitmapUtils;

/**
 * Crops the picture at the extra "image-path" to the frame the user places it under, of the aspect
 * "aspectX":"aspectY", and writes it as a JPEG to the path "output". "scale" lets the user zoom the
 * picture. The result intent's action is the uri of the cropped file; a cancel, or a picture that
 * can't be read or written, gives RESULT_CANCELED.
 */
public class CropImageActivity extends MonitoredActivity implements View.OnClickListener {

    private Bitmap bitmap;

    private CropImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image);
        Bundle extras = getIntent().getExtras();
        bitmap = extras == null ? null : BitmapFactory.decodeFile(extras.getString("image-path"));
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        imageView = (CropImageView) findViewById(R.id.image);
        imageView.setAspect(extras.getInt("aspectX"), extras.getInt("aspectY"));
        imageView.zoomEnabled = extras.getBoolean("scale");
        imageView.setBitmap(bitmap);
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.discard).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        setResult(RESULT_CANCELED);
        if (view.getId() == R.id.save) {
            Rect area = imageView.getCropRect();
            Bitmap cropped = Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height());
            File output = new File(getIntent().getStringExtra("output"));
            if (BitmapUtils.compressToFile(cropped, output, 1d, cropped.getWidth(), cropped.getHeight())) {
                setResult(RESULT_OK, new Intent(Uri.fromFile(output).toString()));
            }
        }
        finish();
    }
}
