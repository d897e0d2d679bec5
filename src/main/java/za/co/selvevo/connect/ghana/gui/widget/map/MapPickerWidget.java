/*
 * A map form control built from a template element whose type is MAP_PICKER. The constructor takes
 * the starting point from the element's value. createView must run first: it stores the activity
 * and root view that showAddress, onSubmit and BubbleHideListener use later. It also wires the
 * map, centres the camera and sets the pin icon. showAddress fills the bubble and shows it, a
 * touch on the overlay hides it again, and onSubmit tags the button and passes it to the
 * activity's click handling.
 */
package za.co.selvevo.connect.ghana.gui.widget.map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Address;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fnb.cache.ImageCache;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.gui.ZoneActivity;
import za.co.selvevo.connect.ghana.gui.widget.FormControl;
import za.co.selvevo.connect.ghana.util.StringUtils;

public final class MapPickerWidget extends FormControl implements ControlCallbacks {
  private static final String TAG = MapPickerWidget.class.getSimpleName();
  /**
   * Only two signed decimal numbers joined by a bare comma match, so "5,0" or "5.1, 0.2" leave the
   * coordinates at their defaults.
   */
  private static final Pattern COORDINATE_PATTERN = Pattern.compile("([+-]?\\d+\\.\\d+),([+-]?\\d+\\.\\d+)");
  private final int layoutId = R.layout.control_map_picker;
  private ImageCache imageLoader;
  private Template.TemplateElement element;
  /**
   * Stays 0 when the value is absent or does not match, which centres the map at 0,0.
   */
  double latitude = 0;
  double longitude = 0;
  View rootView;
  Activity activity;
  final String key;
  private View.OnTouchListener touchListener = new BubbleHideListener(this);

  private MapPickerWidget(String key, String value, Template.TemplateElement element) {
    super(element, false, false);
    this.key = StringUtils.nullToEmpty(key);
    this.element = element;
    try {
      // A null value makes matcher throw, and the catch below keeps 0,0; "-5.6037,0.1870" gives
      // latitude -5.6037 and longitude 0.1870.
      Matcher m = COORDINATE_PATTERN.matcher(value);
      if (m.matches()) {
        latitude = Double.parseDouble(m.group(1));
        longitude = Double.parseDouble(m.group(2));
      }
    } catch (Throwable e) {
      // keep the default coordinates
    }
  }

  /**
   * Returns null for a null element or any type other than exactly "MAP_PICKER" (the comparison is
   * case-sensitive).
   */
  public static MapPickerWidget create(Template.TemplateElement element) {
    MapPickerWidget widget = null;
    if (element != null) {
      String type = element.getAttribute("type");
      String key = element.getAttribute("key");
      String value = element.getAttribute("value");
      if (!type.equals("MAP_PICKER")) {
        return null;
      }
      widget = new MapPickerWidget(key, value, element);
    }
    return widget;
  }

  @Override
  public View createView(Activity activity, ViewGroup container, LayoutInflater inflater) {
    this.activity = activity;
    rootView = inflater.inflate(layoutId, container, false);
    imageLoader = ((FNBZone) activity.getApplication()).getIconHandler();

    GoogleMap map = null;
    // The map fragment is looked up in the activity's fragment manager, not in rootView, so the
    // activity must be a FragmentActivity that hosts R.id.mapview.
    SupportMapFragment frag = (SupportMapFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.mapview);
    if (frag != null) {
      map = frag.getMap();
    }

    // Without a fragment or map, no listeners, camera move or icon are set, and the container is
    // left at the visibility the layout gives it.
    if (map != null) {
      View overlay = rootView.findViewById(R.id.mapviewOverlay);
      overlay.setOnTouchListener(touchListener);
      View mapviewContainer = rootView.findViewById(R.id.mapview_container);
      mapviewContainer.setVisibility(View.VISIBLE);
      map.setOnMarkerClickListener(new MarkerClickListener(this));
      map.setMyLocationEnabled(true);

      map.setOnCameraChangeListener(new CameraChangeListener(this, activity));

      LatLng latLng = new LatLng(latitude, longitude);
      // Jumps straight to the parsed point without animation, at the zoom MapZoomHelper computes
      // for this map and point.
      CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, MapZoomHelper.getZoomLevel(map, latLng));
      map.moveCamera(update);

      String iconId = element.getAttribute("iconid");
      ImageView iconView = (ImageView) mapviewContainer.findViewById(R.id.mapPin);
      // If the pin view is missing or the cache has no bitmap for iconid, the layout's own pin
      // image stays.
      if (iconView != null) {
        Bitmap icon = imageLoader.getBitmap(iconId, activity);
        if (icon != null) {
          iconView.setImageBitmap(icon);
        }
      }
    }

    return rootView;
  }

  @Override
  public void showAddress(Address addressObject) {
    // Needs rootView and activity from createView.
    TextView locationText = (TextView) rootView.findViewById(R.id.locationText);
    String address0 = addressObject.getAddressLine(0);
    String address1 = addressObject.getAddressLine(1);
    String address2 = addressObject.getAddressLine(2);
    String address3 = addressObject.getAddressLine(3);
    String address4 = addressObject.getAddressLine(4);
    String address = (StringUtils.isEmpty(address0)) ? "" : address0;
    address = address + ((StringUtils.isEmpty(address1)) ? "" : "\n" + address1);
    address = address + ((StringUtils.isEmpty(address2)) ? "" : "\n" + address2);
    address = address + ((StringUtils.isEmpty(address3)) ? "" : "\n" + address3);
    address = address + ((StringUtils.isEmpty(address4)) ? "" : "\n" + address4);
    locationText.setText(address);
    StringUtils.showWithAnimation(activity, rootView.findViewById(R.id.requestBubble), R.anim.map_bubble_in);
  }

  @Override
  public void resetLayout(View layout) {
    layout.setPadding(0, 0, 0, 0);
    // The cast needs layout params that carry margins; otherwise it throws ClassCastException.
    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
    params.setMargins(0, 0, 0, 0);
    // Re-setting the params applies the cleared margins to the layout.
    layout.setLayoutParams(params);
  }

  @Override
  public void onValueChanged(View view, String newValue) {
  }

  @Override
  public void onSubmit(DataRecord actionData, View buttonControl) {
    // The uiid and parent come from the template element, and actionData is not read.
    String uiid = element.getAttribute("uiid");
    String parent = element.getAttribute("parent");
    buttonControl.setTag(R.string.UIID, uiid);
    buttonControl.setTag(R.string.TYPE, "SUBMIT");
    buttonControl.setTag(R.string.PARENT, parent);
    ((ZoneActivity) activity).onClick(buttonControl);
  }

  @Override
  public boolean canSubmit() {
    // Submission is allowed whether or not a point or address has been chosen.
    return true;
  }
}
