/*
 * Lets the user pick a file from another app and uploads it as the template's "upload" element
 * directs. onCreate prepares the media handler and then either requests storage permission (code
 * 3) or opens the picker when there is no saved state. launchFilePicker builds a content-picking
 * intent for the configured media type. onActivityResult turns the pick into a file path, checks
 * its size and passes the file to MediaUploader. A denied permission, a cancelled pick or an
 * unresolvable uri each navigate to the template's "cancel" target.
 */
package za.co.selvevo.connect.ghana.gui.templates;

import android.Manifest;
import android.support.v4.app.ActivityCompat;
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
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.gui.ZoneActivity;
import za.co.selvevo.connect.ghana.net.util.media.MediaFileHelper;
import za.co.selvevo.connect.ghana.net.util.media.MediaPathResolver;
import za.co.selvevo.connect.ghana.net.util.media.MediaType;
import za.co.selvevo.connect.ghana.net.util.media.MediaUploader;
import za.co.selvevo.connect.ghana.util.StringUtils;

public final class TemplatePickerViewActivity extends ZoneActivity {
	
	private static final String TAG = TemplatePickerViewActivity.class.getSimpleName();
	
	private String outputFilePath = null;
	/**
	 * Both fields are set in launchFilePicker and kept across recreation through the instance
	 * state; outputUri is then replaced by the uri the picker returns.
	 */
	private Uri outputUri = null;
	
	@Override
	public final void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 3:
			// Empty results, as with an interrupted request, count as a denial and lead to the
			// cancel target.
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

	private void launchFilePicker() {
		String mediaType = template.getValueOr("upload", "mediatype", "");
		MediaType mediaTypeValue = MediaType.fromString(mediaType);
		
		((FNBZone) this.getApplication()).getMediaHandler().getFileHelper(this);
		// The output file's path only has to be non-empty at the upload step; the upload sends the
		// picked file, not this one.
		File outputFile = MediaFileHelper.createOutputFile();
		outputFilePath = outputFile.getAbsolutePath();
		outputUri = Uri.fromFile(outputFile);
		String type;
		
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// The template's "mediatype" decides the filter: images, videos, both, PDF, or any type
		// for FILE and unknown values.
		switch(mediaTypeValue) {
		case IMAGES:
			type = "image/*";
			break;
		case VIDEOS:
			type = "video/*";
			break;
		case ALL:
			// One type matching any, narrowed by the extra: two types in one string match none.
			type = "*/*";
			intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" });
			break;
		case PDF:
			type = "application/pdf";
			break;
		case FILE:
			type = "*/*";
			break;
		default:
			type = "*/*";
			break;
		}
		intent.setType(type);
		// The resolved type is also passed under the "CONTENT_TYPE" key.
		intent.putExtra("CONTENT_TYPE", type);
		Intent chooser = Intent.createChooser(intent, "Select a File to Upload");
		// Request code 0 is the one onActivityResult handles.
		startActivityForResult(chooser, 0);
	}
	
	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode)
		{
			case 0:
				// Result codes other than RESULT_OK and RESULT_CANCELED are ignored.
				if (resultCode == RESULT_OK) {
					if (intent != null) {
						Uri pickedUri = intent.getData();
						if (pickedUri != null) {
							// Without returned data, outputUri stays the uri of the file created
							// in launchFilePicker.
							outputUri = pickedUri;
						}
					}
					// A null cursor means the uri cannot be queried, and a null path that it lists
					// no file, so the pick is treated as cancelled.
					Cursor cursor = this.getContentResolver().query(outputUri, new String[] {
							MediaStore.Images.ImageColumns.DATA
					}, null, null, null);
					if (cursor == null) {
						sendCancel();
						break;
					}
					// The cursor only shows that the uri can be queried; it is closed at once, and
					// the path comes from MediaPathResolver.
					cursor.close();
					String path = MediaPathResolver.getPath(this, outputUri);
					if (path == null) {
						sendCancel();
						break;
					}
					File file = new File(path);
					
					if (outputUri != null && !StringUtils.isEmpty(outputFilePath)) {
						// For example, "/sdcard/a/photo.jpg" gives "jpg". A path without a dot
						// gives idx 0, so the whole path becomes the extension, and a trailing dot
						// gives "".
						final int idx = path.lastIndexOf('.') + 1;
						String extension = !TextUtils.isEmpty(path) && path.length() > idx ? path.substring(idx) : "";

						// With no "maxsize" there is in effect no limit; a non-numeric value
						// throws NumberFormatException here.
						long maxSize = Long.parseLong(template.getValueOr("upload",
								"maxsize", String.valueOf(Long.MAX_VALUE)));
						String maxSizeUiid = template.getValueOr("upload", "maxsizeuiid", "");
						// An oversized file is neither uploaded nor cancelled; the screen
						// navigates only if "maxsizeuiid" is set.
						if (file.length() > maxSize) {
							if (!StringUtils.isEmpty(maxSizeUiid)) {
								navigate(null, "NAVIGATE", maxSizeUiid, template.getValueOr("upload", "parent", ""));
							}
							break;
						}
						MediaUploader uploader =
								((FNBZone) this.getApplication()).getMediaHandler();
						String accept_uiid = template.getValueOr("accept", "uiid", "");
						String accept_request = template.getValueOr("accept", "parent", "");
						String ip = template.getValueOr("upload", "ip", "");
						String upload_request = template.getValueOr("upload", "parent", "");
						String completed_uiid = template.getValueOr("upload", "completeduiid", "");
						String completed_request = template.getValueOr("upload", "completedrequest", "");
						String error_uiid = template.getValueOr("upload", "erroruiid", "");
						String error_request = template.getValueOr("upload", "errorrequest", "");
						// A missing port becomes -1; a non-numeric value throws.
						int port = Integer.parseInt(template.getValueOr("upload", "port", "-1"));
						// The upload is named from the template key and the extension; for
						// example, key "doc1" and "jpg" give "doc1.jpg".
						uploader.upload(this, file,
								accept_uiid,
								String.format("%s.%s",
										template.getValueOr("upload", "key", ""), extension),
										ip, port, upload_request, accept_request,
										completed_uiid, completed_request,
										error_uiid, error_request, "file", null);
					}
				} else if (resultCode == RESULT_CANCELED) {
					sendCancel();
				}
				break;
			default:
				break;
		}
	}
	
	private void sendCancel() {
		// Missing cancel values fall back to empty strings.
		String cancelParent = template.getValueOr("cancel", "parent", "");
		String cancelUiid = template.getValueOr("cancel", "uiid", "");
		this.navigate(null, "NAVIGATE", cancelUiid, cancelParent);
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((FNBZone) this.getApplication()).getMediaHandler().prepare();
		
		// Without the permission, the picker opens from onPermissionsResult once it is granted.
		// Recreated while the chooser is open (saved state), its result comes to this screen, so
		// no second chooser opens.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
					}, 3);
		} else if (savedInstanceState == null) {
			launchFilePicker();
		}
		
		// The loading dialog shows on both paths, until the picker's result.
		showLoading();
	}
	
	@Override
	protected final void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the values saved in onSaveInstanceState so a result that arrives after
		// recreation can still be checked.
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
		// Null fields are left out, so restore finds no key for them and keeps them null.
		if (outputUri != null) {
			outState.putString("outputUri",
					outputUri.toString());
		}
		if (outputFilePath != null) {
			outState.putString("outputFilePath", outputFilePath);
		}
	}
	
}
