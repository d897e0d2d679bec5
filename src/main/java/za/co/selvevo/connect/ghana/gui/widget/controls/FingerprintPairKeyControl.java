package za.co.selvevo.connect.ghana.gui.widget.controls;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fnb.security.KeyPairProvider;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.gui.widget.FormControl;

/**
 * Never visible and needs no value. Its view only carries the KEY tag, and its value is read on
 * demand: the public key of the key pair named by fingerprintkey.
 */
public final class FingerprintPairKeyControl extends FormControl {
    private static final String TAG = FingerprintPairKeyControl.class.getSimpleName();
    private final String fingerprintKey;

    private FingerprintPairKeyControl(Template.TemplateElement modelData, String fingerprintKey) {
        super(modelData, false, false);
        this.fingerprintKey = fingerprintKey;
    }

    public static FingerprintPairKeyControl create(Template.TemplateElement modelMap) {
        // Returns null unless the type is FINGERPRINT_PAIR_KEY. A missing fingerprintkey attribute
        // is passed on as null.
        return modelMap != null && "FINGERPRINT_PAIR_KEY".equals(modelMap.getAttribute("type")) ? new FingerprintPairKeyControl(modelMap, modelMap.getAttribute("fingerprintkey")) : null;
    }

    @Override
    public View createView(Activity activity,
                  ViewGroup parent,
                  LayoutInflater layoutInflater) {
        final View view = layoutInflater.inflate(R.layout.control_fingerprint_pair_key, parent, false);
        view.setTag(R.string.KEY, key);
        return view;
    }

    @Override
    public boolean requiresValue() {
        return false;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public void setDisplayingControl(View view, FormControl displayingControl) {}

    @Override
    public void clearSpacing(View view) {
    }

    @Override
    public void applyPrimaryFilter(DataRecord data, View view) {}

    @Override
    public void applySecondaryFilter(DataRecord data, View view) {}

    @Override
    public void updateFromData(DataRecord data, View view) {
    }

    @Override
    public void bindValuePair(DataRecord valueRecord, DataRecord changeRecord, View view) {}

    @Override
    public void setDefaultValue(View view, String defaultValue) {}

    @Override
    public String getValue(View view) {
        // The public key of the key pair named fingerprintKey, made on first use: the server pairs
        // it with the fingerprint control that signs with that key. Read each time, never cached
        // here.
        return KeyPairProvider.getInstance(view.getContext(), fingerprintKey).getPublicKey(view.getContext());
    }
}
