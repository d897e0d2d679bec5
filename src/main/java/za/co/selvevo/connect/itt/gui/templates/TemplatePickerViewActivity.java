package za.co.selvevo.connect.itt.gui.templates;

import android.Manifest;
import android.support.v4.content.ContextCompat;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.itt.FNBApp;
import za.co.selvevo.connect.itt.gui.ZoneActivity;
import za.co.selvevo.connect.itt.net.util.media.MediaCache;
import za.co.selvevo.connect.itt.net.util.media.MediaPathResolver;
import za.co.selvevo.connect.itt.net.util.media.MediaTypeParser;
import za.co.selvevo.connect.itt.net.util.media.MediaUploader;
import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * Lets the user pick a file through the system chooser and uploads it using the template's
 * "upload" values. Cancelling navigates to the "cancel" uiid and parent.
 */
public final class TemplatePickerViewActivity extends ZoneActivity {
	
	private static final String TAG = TemplatePickerViewActivity.class.getSimpleName();
	
	private String outputFilePath = null;
	private Uri outputUri = null;
	
	@Override
	protected final void onPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		// Code 3 answers the storage request made in onCreate. Denial shows a toast and navigates
		// to the cancel target.
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				launchFilePicker();
			} else {
				Toast.makeText(this, "You will not be able to pick media without storage permissions", Toast.LENGTH_LONG)
						.show();
				sendCancel();
			}
			break;
		default:
			// Ignore
		}
	}
	
	@Override
	protected final int getLayoutId() {
		return R.layout.zone_template_gallery_view;
	}
	
	@Override
	protected final boolean hasToolbar() {
		return false;
	}
	
	@Override
	protected final ZoneActivity getZoneActivity() {
		return this;
	}

	private void launchFilePicker() {
		String mediaType = template.getValue("upload", "mediatype", "");
		int mediaTypeValue = MediaTypeParser.parse(mediaType);
		
		((FNBApp) this.getApplication()).mediaUploader.attach(this);
		// The output path and uri are kept in instance state so they survive recreation while the
		// chooser is open.
		File outputFile = MediaCache.createOutputFile();
		outputFilePath = outputFile.getAbsolutePath();
		outputUri = Uri.fromFile(outputFile);
		String type;
		
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// The switch map turns the parsed media type into its case number
		switch(MediaTypeSwitchMap.values[mediaTypeValue - 1]) {
		case 1:
			type = "image/*";
			break;
		case 2:
			type = "video/*";
			break;
		case 3:
			type = "image/* video/*";
			break;
		case 4:
			type = "application/pdf";
			break;
		case 5:
			type = "file/*";
			break;
		default:
			// Any unlisted case accepts every type.
			type = "*/*";
			break;
		}
		intent.setType(type);
		intent.putExtra("CONTENT_TYPE", type);
		Intent chooser = Intent.createChooser(intent, "Select a File to Upload");
		// Request code 0 is matched in onActivityResult.
		startActivityForResult(chooser, 0);
	}
	
	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode)
		{
			case 0:
				// -1 is RESULT_OK and 0 is RESULT_CANCELED. Other result codes are ignored.
				if (resultCode == -1) {
					if (intent != null) {
						Uri temp = intent.getData();
						if (temp != null) {
							// A returned uri replaces the prepared output uri. Without one, the
							// uri from launchFilePicker is used.
							outputUri = temp;
						}
					}
					// A null cursor means the uri cannot be queried, so the pick is treated as
					// cancelled.
					Cursor cursor = this.getContentResolver().query(outputUri, new String[] {
							MediaStore.Images.ImageColumns.DATA
					}, null, null, null);
					if (cursor == null) {
						sendCancel();
						break;
					}
					String path = MediaPathResolver.getPath(this, outputUri);
					File file = new File(path);
					
					if (outputUri != null && !StringUtils.isEmpty(outputFilePath)) {
						// For "/a/photo.jpg" the extension is "jpg". For a path ending in "." it
						// is empty.
						final int idx = path.lastIndexOf('.') + 1;
						String extension = !TextUtils.isEmpty(path) && path.length() > idx ? path.substring(idx) : "";

						// With no "maxsize", Long.MAX_VALUE means no limit. An oversized file is
						// never uploaded. It navigates only if "maxsizeuiid" is set.
						long maxSize = Long.parseLong(template.getValue("upload",
								"maxsize", String.valueOf(Long.MAX_VALUE)));
						String maxSizeUiid = template.getValue("upload", "maxsizeuiid", "");
						if (file.length() > maxSize) {
							if (!StringUtils.isEmpty(maxSizeUiid)) {
								navigate(maxSizeUiid, template.getValue("upload", "parent", ""));
							}
							break;
						}
						MediaUploader uploader =
								((FNBApp) this.getApplication()).mediaUploader;
						String accept_uiid = template.getValue("accept", "uiid", "");
						String accept_request = template.getValue("accept", "parent", "");
						String ip = template.getValue("upload", "ip", "");
						String upload_request = template.getValue("upload", "parent", "");
						String completed_uiid = template.getValue("upload", "completeduiid", "");
						String completed_request = template.getValue("upload", "completedrequest", "");
						String error_uiid = template.getValue("upload", "erroruiid", "");
						String error_request = template.getValue("upload", "errorrequest", "");
						String username = template.getValue("upload", "username", "");
						String password = template.getValue("upload", "password", "");
						// With no "port" attribute, the port is -1.
						int port = Integer.parseInt(template.getValue("upload", "port", "-1"));
						// The remote name is the key plus the extension, so "doc" with "jpg"
						// becomes "doc.jpg".
						uploader.upload(this, file,
								accept_uiid,
								String.format("%s.%s",
										template.getValue("upload", "key", ""), extension),
										ip, port, upload_request, accept_request,
										completed_uiid, completed_request,
										error_uiid, error_request, "file", null,
										username, password);
					}
				} else if (resultCode == 0) {
					sendCancel();
				}
				break;
			default:
				break;
		}
	}
	
	private void sendCancel() {
		String cancelParent = template.getValue("cancel", "parent", "");
		String cancelUiid = template.getValue("cancel", "uiid", "");
		this.navigate(cancelUiid, cancelParent);
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((FNBApp) this.getApplication()).mediaUploader.reset();
		
		// Without the permission, the picker opens from onPermissionsResult once it is granted.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermission(3,
					new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
					});
		} else {
			launchFilePicker();
		}
		
		// finishSetup runs on both paths, before any picker result.
		finishSetup();
	}
	
	@Override
	protected final void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey("outputUri")) {
			outputUri =
					Uri.parse(savedInstanceState.getString("outputUri"));
		}
		if (savedInstanceState.containsKey("outputFilePath")) {
			outputFilePath =
					savedInstanceState.getString("outputFilePath");
		}
	}
	
	@Override
	protected final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outputUri != null) {
			outState.putString("outputUri",
					outputUri.toString());
		}
		if (outputFilePath != null) {
			outState.putString("outputFilePath", outputFilePath);
		}
	}
	
}
