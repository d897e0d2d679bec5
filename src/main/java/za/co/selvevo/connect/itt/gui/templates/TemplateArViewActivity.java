package za.co.selvevo.connect.itt.gui.templates;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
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

import fnb.bi.PanelDataSet;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.itt.FNBApp;
import za.co.selvevo.connect.itt.entity.ActionData;
import za.co.selvevo.connect.itt.entity.Form;
import za.co.selvevo.connect.itt.gui.PermissionActivity;
import za.co.selvevo.connect.itt.gui.ZoneActivity;
import za.co.selvevo.connect.ghana.util.StringUtils;

public class TemplateArViewActivity extends ZoneActivity {
	
	private static final String LOG_TAG = TemplateArViewActivity.class.getSimpleName();
	private static final int ARCHITECT_ACTIVITY_CAMERA_REQUEST_CODE = 8;
	private static final int ARCHITECT_ACTIVITY_LOCATION_REQUEST_CODE = 9;
	ArchitectView architectView;
	private SensorAccuracyChangeListener sensorAccuracyListener;
	private ArchitectUrlListener urlListener;
	private LocationProvider sensorHelper;
	private LocationListener locationListener;
	Location location;
	private Boolean pageLoaded = false;
	private String cancelUiid, onStartFile;
	String onRefreshFile;
	private long welcomeTimeout;
	long startTime = System.currentTimeMillis();

	String requestType;
	String dataParent;
	String formType;
	String calibrateUiid;
	Boolean dynamicReloadEnabled;
	float dynamicReloadValue;

	@Override
	protected final ZoneActivity getZoneActivity() {
		return this;
	}
	
	@Override
	protected final int getLayoutId() {
		return R.layout.zone_template_ar_view;
	}

	@Override
	protected final boolean hasHeader() {
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without zoneConfig, formType stays null, so onResults never matches a key and nothing is
		// loaded.
		if(this.zoneConfig != null) {
			cancelUiid = this.zoneConfig.getValue("cancel", "canceluiid", "");
			this.dataParent = this.zoneConfig.getValue("data", "parent", "");
			this.requestType = this.zoneConfig.getValue("data", "requesttype", "");
			this.formType = this.zoneConfig.getValue("data", "type", "");
			this.onRefreshFile = this.zoneConfig.getValue("dynamicreload", "onrefreshfile", "");
			this.dynamicReloadEnabled = Boolean.valueOf(this.zoneConfig.getValue("dynamicreload", "enabled", "false"));
			// A non-numeric config value makes parseFloat or valueOf throw, which fails onCreate.
			this.dynamicReloadValue = Float.parseFloat(this.zoneConfig.getValue("dynamicreload", "value", "0.0"));
			this.onStartFile = this.zoneConfig.getValue("dynamicreload", "onstartfile", "");
			// Used as a postDelayed delay in milliseconds. The default of 5000 is five seconds.
			this.welcomeTimeout = Long.valueOf(this.zoneConfig.getValue("dynamicreload", "welcometimeout", "5000"));
			this.calibrateUiid = this.zoneConfig.getValue("dynamicreload", "calibrateuiid", "");

			// Every file under the unzip directory is submitted, keyed by its path relative to
			// that directory.
			Form[] forms = this.getUnzippedFiles();
			FNBApp app = (FNBApp)this.getApplication();
			app.dataManager.submitForms(this.formType, this.dataParent, this.requestType, forms);
		}
		
		// The view is created whether or not permissions are granted yet. onPermissionResult
		// creates and configures it again once they are.
		this.requestPermissions();
		
		// Create ARchitect View
		this.createArchitectView();
		
		this.sensorAccuracyListener = new AccuracyChangeHandler(this);

		urlListener = new UrlHandler(this);
		if (this.architectView != null) {
			this.architectView.registerUrlListener(urlListener);
		}
		locationListener = new ArLocationListener(this);
		sensorHelper = new ArLocationProvider(this, locationListener);
	}
	
	/**
	 * Files that already exist are not rewritten, so content written later by onResults survives a
	 * repeat extraction.
	 */
	private static void unzip(InputStream is, String path) {
		int size;
        byte[] buffer = new byte[10 * 1024];

        String dirName = "";
        ZipInputStream zis;
		ensureDirectory(path, dirName);
		try {
			zis = new ZipInputStream(is);
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				String filename = ze.getName();
				String fullPath = path + dirName;
				fullPath += filename;
		        if (!ze.isDirectory()) {
					File fileOut = new File(fullPath);
		        	if (!fileOut.exists()) {
		        		FileOutputStream fout = new FileOutputStream(fullPath);
		                while ((size = zis.read(buffer)) != -1) {
		            		fout.write(buffer, 0, size);
		                }
		        		zis.closeEntry();
		                fout.close();
		        	}
		        } else {
					ensureDirectory(path, filename);
		        }
			}
			zis.close();
		} catch (Exception e) {
		}

	}

	private static boolean isInsideDirectory(File dir, File file) {
		try {
			// The trailing separator stops a sibling sharing the prefix from counting as inside.
			// For example, "/files/unzipped/a" does not start with "/files/unzip/". Canonical
			// paths also resolve "..". An IOException counts as outside.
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

	private List<Form> collectForms(File dir, String baseDir, List<Form> list) {
		
		// Recurses through the tree. Each file's path is made relative by stripping baseDir, so
		// "/files/unzip/world/index.html" becomes "world/index.html". Files whose content reads as
		// null are left out.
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
				path = path.substring(baseDir.length(), path.length());
			}
			String content = StringUtils.readFile(dir);
			if (content != null) {
				list.add(new Form(path, content));
			}
		}

		return list;
	}

	final Form[] getUnzippedFiles() {
		Form[] forms = new Form[0];

		String unzippedFilesDirectoryPath = this.getFilesDir().getAbsolutePath();
		File unzippedFilesDirectory = new File(unzippedFilesDirectoryPath + "/unzip/");

		// Extraction from assets happens only when no unzip directory exists. After that, only
		// onResults changes its files. The delete clears a plain file that may occupy that path.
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
	
	private void deleteRecursively(File f) {
		if (!f.exists())
			return;
		
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			if (files != null) {
				for(File f1: files) {
					this.deleteRecursively(f1);
				}
			}
		}
		
		f.delete();
	
	}

	/* Requests the first missing permission; returns true only when all are granted. */
	private boolean requestPermissions() {
		// Camera is requested before location. Location is asked for only once camera is granted,
		// through the recheck in onPermissionResult.
		int permissionCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
		int permissionFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

		if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
			this.requestPermission(ARCHITECT_ACTIVITY_CAMERA_REQUEST_CODE,
					new String[]{Manifest.permission.CAMERA});
		} else if (permissionFineLocation != PackageManager.PERMISSION_GRANTED) {
			this.requestPermission(ARCHITECT_ACTIVITY_LOCATION_REQUEST_CODE,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
		} else {
			return true;
		}
		return false;
	}

	private void openPermissionActivity(String type) {
		Intent i = new Intent(this, PermissionActivity.class);
		// Only "camera" and "location" add an extra. cancelUiid is passed only when it is
		// non-empty.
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
	protected final void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case ARCHITECT_ACTIVITY_CAMERA_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// After camera is granted, this either requests location or, if location is
					// already granted, builds the view.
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
					// Camera was granted before location was requested, so the view is built
					// without checking camera again.
					this.createArchitectView();
					this.configureArchitectView();
				} else {
					this.openPermissionActivity("location");
				}
				break;
		}
	}

	private void configureArchitectView() {
		if(this.architectView!=null) {
			architectView.onPostCreate();
			architectView.setCullingDistance(50000f);
		}
	}

	private void createArchitectView() {
		this.architectView = (ArchitectView)this.findViewById(R.id.architect_view);
		final StartupConfiguration config = new StartupConfiguration(this.getString(R.string.wikitude_sdk_license_key), 1, StartupConfiguration.CameraPosition.DEFAULT);

		try {
			this.architectView.onCreate(config);

		} catch (RuntimeException e) {
			// A null view is tolerated. Every lifecycle method here checks for it, so the activity
			// keeps running without AR content.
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
		super.onPause();
		if (this.architectView != null) {
			this.architectView.onPause();
			if (this.sensorAccuracyListener != null) {
				this.architectView.unregisterSensorAccuracyChangeListener(this.sensorAccuracyListener);
			}
		}
		if (this.sensorHelper != null) {
			this.sensorHelper.pause();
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
		if (this.sensorHelper != null) {
			this.sensorHelper.resume();
		}
	}

	@Override
	protected final void onResults(String[] keys, String[] values) {
		for (int x = 0; x < keys.length; x++) {
			// Only a result whose key equals formType and whose value equals dataParent is
			// handled.
			if (keys[x].equals(this.formType) && values[x].equals(this.dataParent)) {
				PanelDataSet dSet = ((FNBApp)this.getApplication()).dataManager.getDataSet(keys[x]);

				String path = this.getFilesDir().getAbsolutePath();
				if(dSet != null) {
					dSet.getRows();

					for (ActionData actionData : dSet.getRows()) {
						String fileName = actionData.get("filename");
						String fileBlob = actionData.get("filebase64");
						if(fileName != null && fileName.length() > 0 && fileBlob != null && fileBlob.length() > 0) {
							String filePath = path + "/unzip/" + fileName;
							File file = new File(filePath);
							// Names that resolve outside the unzip directory, such as "../x", are
							// skipped.
							if (!isInsideDirectory(new File(path + "/unzip/"), file)) {
								continue;
							}
							// Creates parent folders, so names with subfolders like "img/a.png"
							// can be written.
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

				// A load needs both the start file and the refresh file to be configured.
				if(this.architectView != null && this.onStartFile.length() > 0 && this.onRefreshFile.length() > 0 ) {
					// The first handled result loads the start file and schedules RefreshRunnable
					// after welcomeTimeout. Later results load the refresh file.
					if (this.pageLoaded == true) {
						try {
							this.architectView.load("file://" + path + "/unzip/" + this.onRefreshFile);
						} catch (IOException ignored) {
						}
					} else {
						try {
							this.architectView.load("file://" + path + "/unzip/" + this.onStartFile);
						} catch (IOException ignored) {}
						// Set even when the load threw, so the start file is never tried a second
						// time.
						this.pageLoaded = true;
						// runs after the welcome timeout
						architectView.postDelayed(new RefreshRunnable(this, path), this.welcomeTimeout);
					}
				}

			}
		}
	}
}
