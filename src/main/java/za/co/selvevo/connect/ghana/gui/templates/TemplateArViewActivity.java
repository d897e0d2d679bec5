/*
 * Configures an augmented-reality screen from its template: onCreate reads the data and
 * dynamic-reload settings, extracts the bundled ar_worlds.zip into the app's files/unzip folder
 * when that folder is missing, and sends every file in it to the server as forms. The server's
 * answer arrives in onListUpdated as records whose base64 files are written back into the same
 * folder before the start page, and later the refresh page, is loaded into the ArchitectView. A
 * RefreshRunnable then reloads the page and, when dynamic reload is on, keeps resending the files
 * on a timer. Camera and fine-location permissions are asked one at a time, and the view is
 * created again once they are granted. Lifecycle calls are passed on to the view, the
 * sensor-accuracy listener and the location provider.
 */
package za.co.selvevo.connect.ghana.gui.templates;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.widget.Toast;

import com.wikitude.architect.ArchitectView;
import com.wikitude.architect.ArchitectView.ArchitectUrlListener;
import com.wikitude.architect.ArchitectView.SensorAccuracyChangeListener;
import com.wikitude.architect.StartupConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.entity.Form;
import za.co.selvevo.connect.ghana.entity.Key;
import za.co.selvevo.connect.ghana.entity.Parent;
import za.co.selvevo.connect.ghana.gui.PermissionActivity;
import za.co.selvevo.connect.ghana.gui.ZoneActivity;
import za.co.selvevo.connect.ghana.util.StringUtils;

public class TemplateArViewActivity extends ZoneActivity {
	
	private static final String LOG_TAG = TemplateArViewActivity.class.getSimpleName();
	/**
	 * Both request codes are matched in onRequestPermissionsResult to tell which of the two
	 * sequential permission prompts answered.
	 */
	private static final int ARCHITECT_ACTIVITY_CAMERA_REQUEST_CODE = 8;
	private static final int ARCHITECT_ACTIVITY_LOCATION_REQUEST_CODE = 9;
	ArchitectView architectView;
	private SensorAccuracyChangeListener sensorAccuracyListener;
	private ArchitectUrlListener urlListener;
	private LocationProvider locationProvider;
	private LocationListener locationListener;
	/**
	 * Written by ArLocationListener on each update; holds the last fix reported by any enabled
	 * provider.
	 */
	Location location;
	/**
	 * False until the first matching list update loads the start page; every later update loads
	 * the refresh page instead.
	 */
	private Boolean pageLoaded = false;
	private String cancelUiid, onStartFile;
	String onRefreshFile;
	/**
	 * Milliseconds the start page stays before RefreshRunnable first runs; defaults to 5000.
	 */
	private long welcomeTimeout;
	long startTime = System.currentTimeMillis();

	String requestType;
	String dataParent;
	String formType;
	String calibrateUiid;
	Boolean dynamicReloadEnabled;
	/**
	 * Seconds between resends while dynamic reload is on; a value of 0 or less stops the repeat
	 * after the first refresh.
	 */
	float dynamicReloadValue;

	@Override
	protected final ZoneActivity getRootActivity() {
		return this;
	}
	
	@Override
	protected final int getLayoutId() {
		return R.layout.zone_template_ar_view;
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a template, formType stays null, so onResults never matches a key and nothing is
		// loaded.
		if(this.template != null) {
			// Each setting falls back to the default given here when the template lacks it.
			cancelUiid = this.template.getValueOr("cancel", "canceluiid", "");
			this.dataParent = this.template.getValueOr("data", "parent", "");
			this.requestType = this.template.getValueOr("data", "requesttype", "");
			this.formType = this.template.getValueOr("data", "type", "");
			this.onRefreshFile = this.template.getValueOr("dynamicreload", "onrefreshfile", "");
			this.dynamicReloadEnabled = Boolean.valueOf(this.template.getValueOr("dynamicreload", "enabled", "false"));
			// The dynamicreload value and welcometimeout must parse as numbers, or the parse
			// throws and onCreate stops here.
			this.dynamicReloadValue = Float.parseFloat(this.template.getValueOr("dynamicreload", "value", "0.0"));
			this.onStartFile = this.template.getValueOr("dynamicreload", "onstartfile", "");
			this.welcomeTimeout = Long.valueOf(this.template.getValueOr("dynamicreload", "welcometimeout", "5000"));
			this.calibrateUiid = this.template.getValueOr("dynamicreload", "calibrateuiid", "");

			// Sent before the view exists; the answer comes back later through onListUpdated.
			this.submitFiles();
		}
		
		// Its result is not needed here, because onRequestPermissionsResult creates the view again
		// once a grant arrives.
		this.requestPermissions();
		
		// Create ARchitect View
		this.createArchitectView();
		
		// Registered only in onResume, so it must exist before the first onResume runs.
		this.sensorAccuracyListener = new AccuracyChangeHandler(this);

		urlListener = new UrlHandler(this);
		// createArchitectView sets the view to null when it fails, and then no URL listener is
		// registered.
		if (this.architectView != null) {
			this.architectView.registerUrlListener(urlListener);
		}
		locationListener = new ArLocationListener(this);
		// Updates start only in onResume and stop in onPause.
		locationProvider = new ArLocationProvider(this, locationListener);
	}
	
	/**
	 * Extracts every entry of the stream under path, which must end with a separator because names
	 * are appended to it directly; dirName stays empty, so an entry "js/app.js" lands at path +
	 * "js/app.js".
	 */
	private static void unzip(InputStream is, String path) {
		int size;
        byte[] buffer = new byte[10 * 1024];

        String dirName = "";
		ensureDirectory(path, dirName);
		try (ZipInputStream zis = new ZipInputStream(is)) {
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				String filename = ze.getName();
				String fullPath = path + dirName;
				fullPath += filename;
		        if (!ze.isDirectory()) {
					File fileOut = new File(fullPath);
		        	// Files that already exist are kept, so files the server wrote in earlier runs
		        	// are not replaced by the bundled copies.
		        	if (!fileOut.exists()) {
		        		try (FileOutputStream fout = new FileOutputStream(fullPath)) {
		                while ((size = zis.read(buffer)) != -1) {
		            		fout.write(buffer, 0, size);
		                }
		        		zis.closeEntry();
		        		}
		        	}
		        } else {
					// Directory entries create their folder; a file entry needs its parent folder
					// to exist already, or opening its output stream throws and the catch below
					// runs.
					ensureDirectory(path, filename);
		        }
			}
		} catch (Exception e) {
			// A failed entry takes the folder away, so the next call extracts it again.
			deleteRecursively(new File(path));
		}

	}

	/**
	 * Appending the separator stops a sibling such as "unzip2/x" from passing a prefix test
	 * against "unzip"; a path that cannot be resolved counts as outside.
	 */
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	@SuppressWarnings("ResultOfMethodCallIgnored")
	private static void ensureDirectory(String path, String dirName) {
		File unzipDir = new File(path + dirName);

        if (!unzipDir.exists()) {
        	unzipDir.mkdirs();
        }
	}

	/**
	 * Walks dir depth-first and adds one Form per readable file, keyed by its path relative to
	 * baseDir and holding its text; files that read as null are skipped.
	 */
	private List<Form> collectForms(File dir, String baseDir, List<Form> list) {
		
		if (!dir.exists()) {
			return list;
		}

		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File f1 : files) {
					this.collectForms(f1, baseDir, list);
				}
			}
		} else {
			String path = dir.getPath();
			if (path.startsWith(baseDir)) {
				// For example, baseDir ".../files/unzip/" and file ".../files/unzip/js/app.js"
				// give the key "js/app.js".
				path = path.substring(baseDir.length(), path.length());
			}
			String content = StringUtils.readFile(dir);
			if (content != null) {
				list.add(new Form(path, content));
			}
		}

		return list;
	}

	/**
	 * Returns the folder's files as forms, or an empty array when the folder is empty or the asset
	 * could not be read.
	 */
	final Form[] getUnzippedFiles() {
		Form[] forms = new Form[0];

		String unzippedFilesDirectoryPath = this.getFilesDir().getAbsolutePath();
		File unzippedFilesDirectory = new File(unzippedFilesDirectoryPath + "/unzip/");

		// Extraction happens only when the folder is absent or is a plain file; any plain file in
		// its place is deleted first so the folder can be created.
		if (!unzippedFilesDirectory.exists() || !unzippedFilesDirectory.isDirectory()) {
			String wikitudeArWorldsFile = "ar_worlds.zip";
			unzippedFilesDirectoryPath = this.getFilesDir().getAbsolutePath();
			try {
				this.deleteRecursively(new File(unzippedFilesDirectoryPath + "/unzip/"));
				TemplateArViewActivity.unzip(this.getAssets().open(wikitudeArWorldsFile), unzippedFilesDirectoryPath + "/unzip/");
			} catch (IOException ignored) {
			}
		}

		List<Form> list = new ArrayList<>();
		list = this.collectForms(unzippedFilesDirectory, unzippedFilesDirectoryPath + "/unzip/", list);
		if (list.size() > 0) {
			forms = list.toArray(forms);
		}

		return forms;
	}
	
	/**
	 * Children go first because a directory can only be deleted once it is empty; failed deletes
	 * are ignored.
	 */
	private static void deleteRecursively(File f) {
		if (!f.exists())
			return;
		
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			if (files != null) {
				for(File f1: files) {
					deleteRecursively(f1);
				}
			}
		}
		
		f.delete();
	
	}

	/* Requests the first missing permission; returns true only when all are granted. */
	private boolean requestPermissions() {
		int permissionCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
		int permissionFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

		if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CAMERA}, ARCHITECT_ACTIVITY_CAMERA_REQUEST_CODE);
		} else if (permissionFineLocation != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ARCHITECT_ACTIVITY_LOCATION_REQUEST_CODE);
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Opens PermissionActivity with an extra naming the denied permission, and passes the cancel
	 * uiid on when the template set one.
	 */
	private void openPermissionActivity(String type) {
		Intent i = new Intent(this, PermissionActivity.class);
		if(type.equals("camera")) {
			i.putExtra("camera", "camera");
		} else if(type.equals("location")) {
			i.putExtra("location", "location");
		}
		if(StringUtils.isNotEmpty(this.cancelUiid)) {
			i.putExtra("cancelUiid", this.cancelUiid);
		}
		this.startActivity(i);
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults array counts as a denial.
		switch (requestCode) {
			case ARCHITECT_ACTIVITY_CAMERA_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Granting the camera asks for location next when it is still missing; the
					// view is built only once both are granted.
					if(this.requestPermissions()) {
						this.createArchitectView();
						this.configureArchitectView();
					}
				} else {
					this.openPermissionActivity("camera");
				}
				break;
			case ARCHITECT_ACTIVITY_LOCATION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Camera was already granted before the location prompt could appear, so the
					// view can be built now.
					this.createArchitectView();
					this.configureArchitectView();
				} else {
					this.openPermissionActivity("location");
				}
				break;
		}
	}

	/**
	 * Called from onPostCreate and again after a late permission grant; it does nothing while the
	 * view is null.
	 */
	private void configureArchitectView() {
		if(this.architectView!=null) {
			architectView.onPostCreate();
			architectView.setCullingDistance(50000f);
		}
	}

	private void createArchitectView() {
		this.architectView = (ArchitectView)this.findViewById(R.id.architect_view);
		// The license key comes from string resources; the second argument is passed through to
		// the library unchanged.
		final StartupConfiguration config = new StartupConfiguration(this.getString(R.string.wikitude_sdk_license_key), 1, StartupConfiguration.CameraPosition.DEFAULT);

		try {
			// A missing view makes this call throw a NullPointerException, which is caught below
			// like any other RuntimeException.
			this.architectView.onCreate(config);

		} catch (RuntimeException e) {
			this.architectView = null;
			Toast.makeText(this.getApplicationContext(), "Can't create Architect View", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.architectView != null) {
			this.architectView.onDestroy();
		}
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (this.architectView != null) {
			this.architectView.onLowMemory();
		}
	}

	@Override
	protected void onPause() {
		// Mirrors onResume, so the sensor listener and location updates are active only while the
		// screen is in front.
		super.onPause();
		if (this.architectView != null) {
			this.architectView.onPause();
			if (this.sensorAccuracyListener != null) {
				this.architectView.unregisterSensorAccuracyChangeListener(this.sensorAccuracyListener);
			}
		}
		if (this.locationProvider != null) {
			this.locationProvider.pause();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		this.configureArchitectView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.architectView != null) {
			this.architectView.onResume();
			if (this.sensorAccuracyListener != null) {
				this.architectView.registerSensorAccuracyChangeListener(this.sensorAccuracyListener);
			}
		}
		if (this.locationProvider != null) {
			this.locationProvider.resume();
		}
	}

	/**
	 * Keys and values are parallel arrays; only a pair whose key equals the form type and whose
	 * value equals the data parent is handled.
	 */
	@Override
	protected final void onListUpdated(String[] keys, String[] values) {
		for (int x = 0; x < keys.length; x++) {
			if (keys[x].equals(this.formType) && values[x].equals(this.dataParent)) {
				List<DataRecord> dSet = ((FNBZone) this.getApplication()).getDataHandler().getRecords(keys[x]);

				String path = this.getFilesDir().getAbsolutePath();
				if(dSet != null) {
					// Each record with a non-empty filename and filebase64 is written as
					// files/unzip/filename; a record missing either is skipped.
					for (DataRecord actionData : dSet) {
						String fileName = actionData.getValue("filename");
						String fileBlob = actionData.getValue("filebase64");
						if(fileName != null && fileName.length() > 0 && fileBlob != null && fileBlob.length() > 0) {
							String filePath = path + "/unzip/" + fileName;
							File file = new File(filePath);
							// A name such as "../x" resolves outside the unzip folder, so its
							// record is skipped.
							if (!isInsideDirectory(new File(path + "/unzip/"), file)) {
								continue;
							}
							// Creates any subfolders the name contains, such as "img/" in
							// "img/a.png".
							file.getParentFile().mkdirs();
							byte[] data = Base64.decode(fileBlob, Base64.DEFAULT);
							FileOutputStream fos = null;
							try {
								fos = new FileOutputStream(file);
								fos.write(data, 0, data.length);
								fos.flush();
							} catch (IOException ignored) {

							} finally {
								if(fos != null) {
									try {
										fos.close();
									} catch (IOException ignored ) {}
								}
							}
						}
					}
				}

				// Pages load only when both the start and refresh file names are set; the record
				// files above are written either way.
				if(this.architectView != null && this.onStartFile.length() > 0 && this.onRefreshFile.length() > 0 ) {
					if (this.pageLoaded == true) {
						try {
							this.architectView.load("file://" + path + "/unzip/" + this.onRefreshFile);
						} catch (IOException ignored) {
						}
					} else {
						try {
							this.architectView.load("file://" + path + "/unzip/" + this.onStartFile);
						} catch (IOException ignored) {}
						// Set before the delayed refresh is posted, so a second answer that
						// arrives during the welcome timeout loads the refresh page rather than
						// the start page.
						this.pageLoaded = true;
						// runs after the welcome timeout
						architectView.postDelayed(new RefreshRunnable(this, path), this.welcomeTimeout);
					}
				}

			}
		}
	}

	/**
	 * Sends every file of the unzip folder to the server as a form, keyed by the data type, for
	 * the data parent; its answer comes back as records of that type.
	 */
	final void submitFiles() {
		((FNBZone) this.getApplication()).submitForms(this.requestType, new Key(this.formType), new Parent(this.dataParent), this.getUnzippedFiles());
	}

	/**
	 * Location updates for the AR view while the screen shows.
	 */
	abstract static class LocationProvider {
		/**
		 * Stops location updates; called from onPause.
		 */
		abstract void pause();

		abstract void resume();
	}

	/**
	 * Asks the phone's GPS and network for location updates, when location may be read.
	 */
	static final class ArLocationProvider extends LocationProvider {
		private final TemplateArViewActivity activity;
		private final LocationListener listener;

		ArLocationProvider(TemplateArViewActivity activity, LocationListener listener) {
			this.activity = activity;
			this.listener = listener;
		}

		@Override
		void pause() {
			((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
		}

		@Override
		void resume() {
			// Without fine-location permission nothing is requested, and location keeps its last
			// value.
			LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// Every enabled provider reports at most once a second, with no minimum distance
				// between fixes.
				for (String provider : manager.getProviders(true)) {
					manager.requestLocationUpdates(provider, 1000L, 0f, listener);
				}
			}
		}
	}

	/**
	 * Keeps the last location.
	 */
	static final class ArLocationListener implements LocationListener {
		private final TemplateArViewActivity activity;

		ArLocationListener(TemplateArViewActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onLocationChanged(Location location) {
			activity.location = location;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}

	/**
	 * A compass that needs calibrating opens the calibrate template.
	 */
	static final class AccuracyChangeHandler implements SensorAccuracyChangeListener {
		private final TemplateArViewActivity activity;

		AccuracyChangeHandler(TemplateArViewActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCompassAccuracyChanged(int accuracy) {
			// Accuracy below medium means low or unreliable; nothing happens when no calibrate
			// uiid is set.
			if (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM && StringUtils.isNotEmpty(activity.calibrateUiid)) {
				activity.navigate(null, "NAVIGATE", activity.calibrateUiid, activity.dataParent);
			}
		}
	}

	/**
	 * A link the AR world opens (architectsdk://...?uiid=..&parent=..) opens that template.
	 */
	static final class UrlHandler implements ArchitectUrlListener {
		private final TemplateArViewActivity activity;

		UrlHandler(TemplateArViewActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean urlWasInvoked(String url) {
			Uri uri = Uri.parse(url);
			// A query parameter missing from the link is passed on as null; returning true marks
			// the link as handled.
			activity.navigate(null, "NAVIGATE", uri.getQueryParameter("uiid"), uri.getQueryParameter("parent"));
			return true;
		}
	}

	/**
	 * After the welcome page has shown: loads the refresh file and, with dynamic reload on, sends
	 * the files again every dynamic reload value seconds, so the server's newer files are loaded.
	 */
	static final class RefreshRunnable implements Runnable {
		private final TemplateArViewActivity activity;
		private final String path;

		RefreshRunnable(TemplateArViewActivity activity, String path) {
			this.activity = activity;
			this.path = path;
		}

		@Override
		public void run() {
			// The view can be null after a failed creation, and then the runnable stops without
			// posting again.
			if (activity.architectView == null) {
				return;
			}
			try {
				activity.architectView.load("file://" + path + "/unzip/" + activity.onRefreshFile);
			} catch (IOException ignored) {
			}
			// Each resend reads the folder again, including files written by onListUpdated, and
			// its answer loads the refresh page once more.
			if (activity.dynamicReloadEnabled && activity.dynamicReloadValue > 0) {
				activity.submitFiles();
				// The value is in seconds, so 2.5 posts the next run after 2500 ms.
				activity.architectView.postDelayed(this, (long) (activity.dynamicReloadValue * 1000));
			}
		}
	}
}
