/*
 * Runs one barcode scan for a template screen and submits its outcome as a form. onCreate reads
 * the scanner settings from the template and starts the scan at once. A cancelled scan submits the
 * cancel uiid straight from onActivityResult. A completed scan is kept in scanResult and
 * scannedValue and submitted later from onResume, which Android calls after the result has been
 * delivered. getForms exposes the success uiid, parent and scanned value as form fields.
 */
package za.co.selvevo.connect.ghana.gui.templates;

import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.Form;
import za.co.selvevo.connect.ghana.gui.ZoneActivity;

public class TemplateScannerViewActivity extends ZoneActivity {

    private static final String TAG = TemplateScannerViewActivity.class.getSimpleName();

    /**
     * The only barcode format requested, read from the template's scanner type.
     */
    private String scannerType;

    private String promptTitle;

    private String successUiid;

    private String scannedValue;

    private String parentId;

    /**
     * Non-null only while a completed scan is waiting for onResume to submit it.
     */
    private IntentResult scanResult;

    private String cancelUiid;

    @Override
    protected final int getLayoutId() {
        return R.layout.zone_template_scanner_view;
    }

    @Override
    protected final boolean hasDrawer() {
        return false;
    }

    @Override
    protected final boolean hasMenu() {
        return false;
    }

    @Override
    protected final ZoneActivity getRootActivity() {
        return this;
    }

    /**
     * Values are read at call time, so scannedValue is null before any result and after a cancel.
     */
    @Override
    protected final Form[] getForms() {
        return new Form[] {
                new Form("uiid", successUiid),
                new Form("parent", parentId),
                new Form("value", scannedValue)
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared first, so a cancelled or unhandled result never carries an earlier scan's value.
        scannedValue =  null;
        switch (requestCode) {
            // Only a result with this request code is handled; any other request code leaves
            // scannedValue null.
            case 49374:
                // A cancel submits at once and does not set scanResult, so onResume sends no
                // success form for it.
                if (resultCode == RESULT_CANCELED) {
                    submitForm(cancelUiid, parentId);
                    break;
                }
                // Any non-cancel result is parsed here, but submitting waits for onResume.
                scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                scannedValue = scanResult.getContents();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(template != null) {

            // Each setting is null when the template lacks it, and all of them stay null when
            // there is no template.
            successUiid = template.getValueOr("scanner", "uiid", null);
            scannerType = template.getValueOr("scanner", "type", null);
            parentId = template.getValueOr("scanner", "parent", null);
            cancelUiid = template.getValueOr("scanner", "canceluiid", null);
            promptTitle = template.getValueOr("title", "text", null);
        }
        List<String> formatList = new ArrayList<String>();
        formatList.add(scannerType);
        IntentIntegrator scanIntentBuilder = new IntentIntegrator(this);
        if(promptTitle != null){
            scanIntentBuilder.addExtra("PROMPT_MESSAGE", promptTitle);
        }
        scanIntentBuilder.addExtra("BEEP_ENABLED", true);
        scanIntentBuilder.setCaptureActivity(CaptureActivityAnyOrientation.class);
        scanIntentBuilder.addExtra("SCAN_ORIENTATION_LOCKED", true);
        scanIntentBuilder.addExtra("BARCODE_IMAGE_ENABLED", true);
        scanIntentBuilder.setDesiredBarcodeFormats(formatList);
        // The scan starts from onCreate, so every creation of this activity opens a new scan.
        scanIntentBuilder.initiateScan();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A result is submitted once: cleared, so a later resume does not submit it again.
        if(scanResult != null){
            submitForm(successUiid, parentId);
            scanResult = null;
        }

    }

    /**
     * The scanner's capture screen, declared in the manifest to follow the device's orientation.
     */
    public static class CaptureActivityAnyOrientation extends CaptureActivity {
    }
}
