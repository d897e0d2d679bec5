package za.co.selvevo.connect.itt.gui.widget.controls;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fnb.connection.ConnectionHandler;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.itt.entity.ActionData;
import za.co.selvevo.connect.itt.entity.Template;
import za.co.selvevo.connect.itt.gui.widget.BaseControl;

/**
 * Never visible and needs no value. Its view only carries the KEY tag, and its value is read on
 * demand from ConnectionHandler under fingerprintkey.
 */
public final class FingerprintPairKeyControl extends BaseControl {
    private static final String TAG = FingerprintPairKeyControl.class.getSimpleName();
    private final String fingerprintKey;

    private FingerprintPairKeyControl(Template.TemplateElement modelData, String fingerprintKey) {
        super(modelData, false, false);
        this.fingerprintKey = fingerprintKey;
    }

    public static FingerprintPairKeyControl create(Template.TemplateElement modelMap) {
        // Returns null unless the type is FINGERPRINT_PAIR_KEY. A missing fingerprintkey attribute
        // is passed on as null.
        return modelMap != null && modelMap.getAttribute("type").equals("FINGERPRINT_PAIR_KEY") ? new FingerprintPairKeyControl(modelMap, modelMap.getAttribute("fingerprintkey")) : null;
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
    public void setDisplayingControl(View view, BaseControl displayingControl) {}

    @Override
    public void clearSpacing(View view) {
    }

    @Override
    public void applyPrimaryFilter(ActionData data, View view) {}

    @Override
    public void applySecondaryFilter(ActionData data, View view) {}

    @Override
    public void updateFromData(ActionData data, View view) {
    }

    @Override
    public void applyFilters(ActionData data, ActionData data1, View view) {}

    @Override
    public void setDefaultValue(View view, String key) {}

    @Override
    public String getValue(View parent) {
        // ConnectionHandler is initialised with the view's context before every read. The value is
        // fetched each time, never cached here.
        ConnectionHandler.init(parent.getContext());
        return ConnectionHandler.getValue(fingerprintKey);
    }
}
