package za.co.selvevo.connect.ghana.gui.templates;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.gui.ZoneActivity;
import za.co.selvevo.connect.ghana.gui.util.cropimage.CropImageActivity;
import za.co.selvevo.connect.ghana.net.util.media.BitmapUtils;
import za.co.selvevo.connect.ghana.net.util.media.MediaFileHelper;
import za.co.selvevo.connect.ghana.net.util.media.MediaType;
import za.co.selvevo.connect.ghana.net.util.media.MediaUploader;
import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * Lets the user pick an image or video from the gallery, optionally crops it, compresses images
 * into a private output file, and uploads the result using the "upload" section of the config.
 */
public final class TemplateGalleryViewActivity extends ZoneActivity {

	private static final String TAG = TemplateGalleryViewActivity.class.getSimpleName();
	private Uri outputUri;
	private String outputFilePath;

	@Override
	protected final int getLayoutId() {
		return R.layout.zone_template_gallery_view;
	}

	@Override
	protected final boolean hasDrawer() {
		return true;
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
	 * Upload a file to the server
	 * 
	 * @param file
	 *            The file to upload
	 * @param mediaType
	 *            "image" or "video"
	 * @param fileExtension
	 *            The extension appended to the upload key
	 */
	void uploadFile(final File file, final String mediaType, final String fileExtension) {
		// get the max upload file size as specified in the config, if not
		// specified use the max long value
		long maxUploadFileSize = Long.parseLong(template.getValueOr("upload", "maxsize", String.valueOf(Long.MAX_VALUE)));
		// An empty value here means an oversized file is dropped without showing any screen.
		String fileTooBigForUploadUiid = template.getValueOr("upload", "maxsizeuiid", "");
		// check to see if the file is not larger then the maximum upload file
		// size
		if (file.length() > maxUploadFileSize) {
			// file too big for upload, if there is a screen to navigate to
			// then navigate
			if (!StringUtils.isEmpty(fileTooBigForUploadUiid)) {
				String fileTooBigForUploadParent = template.getValueOr("upload", "parent", "");
				navigate(null, "NAVIGATE", fileTooBigForUploadUiid, fileTooBigForUploadParent);
			}
		} else {
			// get the file uploader
			MediaUploader fileUploader = ((FNBZone) getApplication()).getMediaHandler();

			String formKey = template.getValueOr("upload", "key", "");
			String successUiid = template.getValueOr("accept", "uiid", "");
			String successParent = template.getValueOr("accept", "parent", "");
			String uploadIp = template.getValueOr("upload", "ip", "");
			// A missing port is passed on as -1. A non-numeric value makes parseInt throw
			// NumberFormatException.
			int portNumber = Integer.parseInt(template.getValueOr("upload", "port", "-1"));
			String bgUploadParent = template.getValueOr("upload", "parent", "");
			String bgUploadCompletedUiid = template.getValueOr("upload", "completeduiid", "");
			String bgUploadCompletedRequest = template.getValueOr("upload", "completedrequest", "");
			String bgUploadErrorUiid = template.getValueOr("upload", "erroruiid", "");
			String bgUploadErrorRequest = template.getValueOr("upload", "errorrequest", "");

			// The upload name is the config key plus the extension. For example, "profile" +
			// ".jpg" gives "profile.jpg".
			String fileName = formKey + fileExtension;
			// copy the file under the upload key name
			MediaFileHelper fileHelper = fileUploader.getFileHelper(this);
			// The source file is copied before preparation, so prepareImage or prepareVideo only
			// ever touch the copy.
			fileHelper.copyFile(file, fileName);
			// get the copied file so that we can get the file path
			File imageFile = fileHelper.getFile(fileName);
			// prepare the copied media for upload
			if ("image".equals(mediaType)) {
				// Any mediaType other than "image" or "video" skips preparation but is still
				// uploaded.
				fileHelper.saveImageThumbnail(this, imageFile, fileName);
			} else if ("video".equals(mediaType)) {
				fileHelper.saveVideoThumbnail(this, imageFile, fileName);
			}
			// start the upload
			fileUploader.upload(this, imageFile, successUiid, fileName, uploadIp, portNumber, bgUploadParent, successParent,
					bgUploadCompletedUiid, bgUploadCompletedRequest, bgUploadErrorUiid, bgUploadErrorRequest, mediaType, null);
		}
	}

	private void cancelUpload() {
		// navigate to the cancel page
		String cancelParent = template.getValueOr("cancel", "parent", "");
		String cancelUiid = template.getValueOr("cancel", "uiid", "");
		navigate(null, "NAVIGATE", cancelUiid, cancelParent);
	}

	/**
	 * Handle the results of the gallery picker and the crop editor
	 */
	@Override
	protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// outputFilePath is set in onCreate and restored in onRestoreInstanceState. It must be
		// non-null before any result arrives, or new File throws NullPointerException.
		File imageFile = new File(outputFilePath);
		// The defaults are 1024x768 and a 0.5 compression ratio. Malformed config values throw
		// NumberFormatException.
		int maxWidth = Integer.parseInt(template.getValueOr("upload", "maxwidth", "1024"));
		int maxHeight = Integer.parseInt(template.getValueOr("upload", "maxheight", "768"));
		double compressionRatio = Double.parseDouble(template.getValueOr("upload", "compressionratio", "0.5"));
		// Request code 0 is the gallery picker started in onCreate, and 1 is the crop editor. Any
		// other code is ignored.
		switch (requestCode) {
		/*
		 * after the user has selected a file from the gallery
		 */
		case 0:
			/*
			 * the user did not cancel
			 */
			if (resultCode == RESULT_OK) {
				// get the filepath from the media store if possible
				if (null != data) {
					// check to see if a different Uri has been selected
					Uri newUri = data.getData();
					if (null != newUri) {
						// Without a returned Uri, outputUri keeps the EXTRA_OUTPUT file Uri set in
						// onCreate.
						outputUri = newUri;
					}
				}

				// get all the details of the file
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				// Only the DATA column is read, to turn the Uri into a filesystem path.
				Cursor cursor = getContentResolver().query(outputUri, filePathColumn, null, null, null);
				if (null == cursor) {
					// something went wrong, cancel and navigate to the activity
					cancelUpload();
				} else {
					// get the file path that was selected, none when the provider lists no row or no
					// path for it
					int columnIndex = cursor.moveToFirst() ? cursor.getColumnIndex(MediaStore.Images.Media.DATA) : -1;
					String originalFilePath = columnIndex < 0 ? null : cursor.getString(columnIndex);
					cursor.close();
					if (null == originalFilePath) {
						// nothing to read, cancel and navigate to the activity
						cancelUpload();
						break;
					}

					/*
					 * check to see if the file is an image or video
					 */
					boolean isImage = true;
					// A known mime type wins. The file path is inspected only when the Uri gives
					// none. A mime type naming neither image nor video keeps the image default.
					String mimeType = BitmapUtils.getMimeType(this, outputUri);
					if (mimeType == null) {
						isImage = BitmapUtils.isImage(this, originalFilePath);
					} else if (mimeType.contains("image")) {
						isImage = true;
					} else if (mimeType.contains("video")) {
						isImage = false;
					}
					// if the file is an image
					if (isImage) {
						// Cropping happens only when the config value is exactly "true".
						if ("true".equals(template.getValueOr("upload", "crop", ""))) {
							Intent cropIntent = new Intent(this, CropImageActivity.class);
							// The crop editor writes a square (1:1) result to the output file, and
							// its result comes back with request code 1.
							cropIntent.putExtra("output", imageFile.getAbsolutePath());
							cropIntent.putExtra("image-path", originalFilePath);
							cropIntent.putExtra("scale", true);
							cropIntent.putExtra("aspectX", 1);
							cropIntent.putExtra("aspectY", 1);
							// start the crop editor
							startActivityForResult(cropIntent, 1);
						} else {
							Bitmap bitmap = BitmapUtils.decodeBitmap(this, originalFilePath);
							// If the image cannot be decoded, nothing is uploaded.
							if (null != bitmap) {
								// compress the bitmap into the output file
								BitmapUtils.compressToFile(bitmap, imageFile, compressionRatio, maxWidth, maxHeight);
								uploadFile(imageFile, "image", ".jpg");
							}
						}
					} else {
						// Videos are handed to ImageCompressTask with the original path and the
						// output file.
						new ImageCompressTask(this, originalFilePath, imageFile).execute();
					}
				}
			} else if (resultCode == RESULT_CANCELED) {
				// Only RESULT_CANCELED navigates away. Other result codes do nothing.
				cancelUpload();
			}
			break;
		case 1:
			if (resultCode == RESULT_OK) {
				// The crop editor returns the cropped image location in the intent action, not in
				// the data Uri.
				String croppedImagePath = data.getAction();
				Uri croppedImageUri = Uri.parse(croppedImagePath);
				try {
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), croppedImageUri);
					if (null != bitmap) {
						// compress the bitmap into the output file
						BitmapUtils.compressToFile(bitmap, imageFile, compressionRatio, maxWidth, maxHeight);
						uploadFile(imageFile, "image", ".jpg");
					}
				} catch (FileNotFoundException e) {
					// the cropped image could not be found: nothing is uploaded, cancel
					cancelUpload();
				} catch (IOException e) {
					// the cropped image could not be read: nothing is uploaded, cancel
					cancelUpload();
				}
			} else if (resultCode == RESULT_CANCELED) {
				cancelUpload();
			}
			break;
		}
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((FNBZone) getApplication()).getMediaHandler().prepare();
		// Recreated while the picker is open (saved state): its result comes to this screen, so no
		// second picker is started.
		if (null != savedInstanceState) {
			showLoading();
			return;
		}
		String type = template.getValueOr("upload", "mediatype", "");
		MediaType mediaType = MediaType.fromString(type);
		Intent intent = new Intent(Intent.ACTION_PICK);
		// EXTRA_LOCAL_ONLY is only set from API 11 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		}
		switch (mediaType) {
		case IMAGES:
			intent.setType("image/*");
			break;
		case VIDEOS:
			intent.setType("video/*");
			break;
		default:
			// Any other configured type offers both images and videos: one type matching any,
			// narrowed by the extra (two types in one string match none).
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" });
			break;
		}
		((FNBZone) getApplication()).getMediaHandler().getFileHelper(this);
		File outputFile = MediaFileHelper.createOutputFile();
		outputFilePath = outputFile.getAbsolutePath();
		// outputUri is both the picker's EXTRA_OUTPUT and the fallback source when the picker
		// returns no Uri. It and the path are saved in onSaveInstanceState so they survive
		// recreation while the picker is open.
		outputUri = Uri.fromFile(outputFile);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
		// clear the top of the stack and reuse the main activity
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 must match the first case in onActivityResult.
		startActivityForResult(intent, 0);
		showLoading();
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected final void onPause() {
		super.onPause();
	}

	/**
	 * Restore activity state
	 * 
	 * @param savedInstanceState
	 *            The saved state
	 */
	@Override
	protected final void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// restore the output file uri
		if (savedInstanceState.containsKey("outputUri")) {
			// The keys must match those written in onSaveInstanceState.
			outputUri = Uri.parse(savedInstanceState.getString("outputUri"));
		}
		// restore the output file path
		if (savedInstanceState.containsKey("outputFilePath")) {
			outputFilePath = savedInstanceState.getString("outputFilePath");
		}
	}

	@Override
	protected final void onResume() {
		super.onResume();
	}

	/**
	 * Save the activity state in case that we get killed by the OS and restore
	 * afterwards
	 * 
	 * @param savedInstanceState
	 *            The state to save into
	 */
	@Override
	protected final void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// persist the output uri
		if (null != outputUri) {
			// The Uri is stored as a string and turned back into a Uri with Uri.parse on restore.
			savedInstanceState.putString("outputUri", outputUri.toString());
		}
		// persist the output file path
		if (null != outputFilePath) {
			savedInstanceState.putString("outputFilePath", outputFilePath);
		}
	}

}
