package za.co.selvevo.connect.itt.gui.templates;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.itt.entity.Form;
import za.co.selvevo.connect.itt.gui.ZoneActivity;

/**
 * Starts a scan as soon as it is created. The result arrives in onActivityResult, and onResume
 * then runs the template's success action.
 */
public class TemplateScannerViewActivity extends ZoneActivity {

    private static final String TAG = TemplateScannerViewActivity.class.getSimpleName();

    private String scannerType;

    private String promptTitle;

    private String successUiid;

    private String scannedValue;

    private String parentId;

    private fnb.aq.b scanResult;

    private String cancelUiid;

    @Override
    protected final void onPermissionsResult(int i, String[] strings, int[] ints) {

    }

    @Override
    protected final int getLayoutId() {
        return R.layout.zone_template_scanner_view;
    }

    @Override
    protected final boolean isHomeEnabled() {
        return false;
    }

    @Override
    protected final ZoneActivity getZoneActivity() {
        return this;
    }

    @Override
    protected final Form[] getForms() {
        // scannedValue is null when the scan was cancelled or no result came back.
        return new Form[] {
                new Form("uiid", successUiid),
                new Form("parent", parentId),
                new Form("value", scannedValue)
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared first, so any result other than a successful scan leaves it null.
        scannedValue =  null;
        switch (requestCode) {
            case 49374:
                // A cancel runs the cancel action instead of reading a result.
                if (resultCode == RESULT_CANCELED) {
                    performAction(cancelUiid, parentId);
                    break;
                }
                // A non-null scanResult makes onResume, which runs after onActivityResult, perform
                // the success action.
                scanResult = fnb.aq.a.a(requestCode, resultCode, data);
                scannedValue = scanResult.a;
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(template != null) {

            successUiid = template.getValue("scanner", "uiid", null);
            scannerType = template.getValue("scanner", "type", null);
            parentId = template.getValue("scanner", "parent", null);
            cancelUiid = template.getValue("scanner", "canceluiid", null);
            promptTitle = template.getValue("title", "text", null);
        }
        // The single format entry is scannerType, which is null when the template is absent or has
        // no scanner type.
        List<String> formatList = new ArrayList<String>();
        formatList.add(scannerType);
        fnb.aq.a scanIntentBuilder = new fnb.aq.a(this);
        if(promptTitle != null){
            scanIntentBuilder.a("PROMPT_MESSAGE", promptTitle);
        }
        scanIntentBuilder.a("BEEP_ENABLED", true);
        scanIntentBuilder.g = CaptureActivityAnyOrientation.class;
        scanIntentBuilder.a("SCAN_ORIENTATION_LOCKED", true);
        scanIntentBuilder.a("BARCODE_IMAGE_ENABLED", true);
        scanIntentBuilder.f = formatList;
        scanIntentBuilder.a();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once a result is set, every later resume performs the success action again.
        if(scanResult != null){
            performAction(successUiid, parentId);
        }

    }
}
