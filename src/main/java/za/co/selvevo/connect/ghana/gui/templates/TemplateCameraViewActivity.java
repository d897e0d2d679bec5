/*
 * Captures a photo or video through the system camera, or a chooser offering both, and hands the
 * result to the app's media uploader, steered by keys in the template's "upload", "accept" and
 * "cancel" sections. onCreate creates the output file and stores its path and file URI in two
 * fields, and the saved-state callbacks carry those fields across recreation so onActivityResult
 * can find them. Request code 0 is the capture result and 1 the crop result. Each image path ends
 * either in uploadMedia, which checks size, copies under the upload key name, makes a thumbnail
 * and uploads, or in cancelUpload, which navigates to the cancel screen.
 */
package za.co.selvevo.connect.ghana.gui.templates;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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

public final class TemplateCameraViewActivity extends ZoneActivity
{
    private static final String TAG = TemplateCameraViewActivity.class.getSimpleName();

    /**
     * Both fields name the same file, since onCreate builds the URI from the output file; they are
     * read in onActivityResult and survive recreation through onSaveInstanceState and
     * onRestoreInstanceState.
     */
    private Uri    outputUri;
    private String outputFilePath;

    @Override
    protected final int getLayoutId()
    {
        return R.layout.zone_template_camera_view;
    }

    @Override
    protected final boolean hasDrawer()
    {
        return false;
    }

    @Override
    protected final boolean hasMenu()
    {
        return false;
    }

    @Override
    protected final ZoneActivity getRootActivity()
    {
        return this;
    }

    @Override
    public final void onActivityResult(int requestCode,
                                       int resultCode,
                                       Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Built before the request code is checked, so onCreate or onRestoreInstanceState must
        // already have set outputFilePath.
        File outputFile = new File(outputFilePath);

        // get max dimensions and compression ratio
        int maxWidth = Integer.parseInt(template.getValueOr(
                "upload",
                "maxwidth",
                "1024"));
        // The defaults apply only when the key is absent; a value that is present must parse as a
        // number. With no config, images are limited to 1024 by 768 with ratio 0.5.
        int maxHeight = Integer.parseInt(template.getValueOr(
                "upload",
                "maxheight",
                "768"));
        double compressionRatio = Double.parseDouble(template.getValueOr(
                "upload",
                "compressionratio",
                "0.5"));

        // Code 0 comes from the capture started in onCreate and code 1 from the crop started
        // below; any other code is ignored.
        switch (requestCode)
        {
            case 0:
                // A result code other than OK or CANCELED does nothing here.
                if (resultCode == RESULT_OK)
                {
                    // check if crop option enabled in config
                    String cropEnabled = template.getValueOr(
                            "upload",
                            "crop",
                            "");

                    // check if image from camera
                    if (BitmapUtils.isImage(
                            this,
                            outputUri.getPath()) || MediaType.fromString(
                            template.getValueOr(
                                    "upload",
                                    "mediatype",
                                    "")) == MediaType.IMAGES)
                    {
                        // select image that was chosen
                        Uri selectedImage;

                        // if legacy use selected image
                        if (isLegacySamsungDevice())
                        {
                            // On the legacy device no EXTRA_OUTPUT was given, so the camera
                            // returns the picture as a URI in the data. Copying it into outputFile
                            // means outputUri, which names that same file, now holds the picture
                            // for the crop or decode below.
                            if (data != null && data.getData() != null)
                            {
                                selectedImage = data.getData();
                                // A copy that fails leaves nothing to upload: cancel.
                                if (!copyUriToFile(outputFile, selectedImage))
                                {
                                    cancelUpload();
                                    // Leaves the switch, so neither crop nor upload runs.
                                    break;
                                }
                            }
                        }

                        // Only the exact string "true" turns cropping on; an absent key or any
                        // other value uploads straight away.
                        if ("true".equals(cropEnabled))
                        {
                            Intent cropIntent = new Intent(this,
                                                           CropImageActivity.class);
                            // Output and source name the same file here, so the crop overwrites
                            // the captured picture.
                            cropIntent.putExtra("output",
                                                outputFile.getAbsolutePath());
                            cropIntent.putExtra("image-path",
                                                outputUri.getPath());
                            cropIntent.putExtra("scale",
                                                true);

                            // A 1 to 1 aspect requests a square crop.
                            cropIntent.putExtra("aspectX",
                                                1);
                            cropIntent.putExtra("aspectY",
                                                1);

                            // The result arrives as request code 1, handled below.
                            startActivityForResult(cropIntent,
                                                   1);
                        }
                        else
                        {
                            // If decoding returns null, nothing is uploaded and no cancel
                            // navigation happens.
                            Bitmap imageToSaveBitmap = BitmapUtils.decodeBitmap(
                                    this, outputUri
                                            .getPath());
                            if (imageToSaveBitmap != null)
                            {
                                // Writes the compressed bitmap into outputFile using the
                                // configured limits, so the upload sends the compressed version.
                                BitmapUtils.compressToFile(imageToSaveBitmap,
                                                       outputFile,
                                                       compressionRatio,
                                                       maxWidth,
                                                       maxHeight);

                                uploadMedia(outputFile,
                                            "image",
                                            ".jpg");
                            }
                        }
                    }
                    else
                    {
                        // get camera data
                        if (data != null && data.getData() != null)
                        {
                            // Non-image results hand the copy of the returned video URI into
                            // outputFile to UriCopyTask; when the data or its URI is null nothing
                            // happens.
                            Uri selectedVideo = data.getData();
                            new UriCopyTask(this,
                                            selectedVideo,
                                            outputFile)
                                    .execute();
                        }
                    }
                }
                else if (resultCode == RESULT_CANCELED)
                {
                    cancelUpload();
                }
                break;
            case 1:
                if (resultCode == RESULT_OK)
                {
                    // The crop screen reports its result as a URI string in the intent action,
                    // which is parsed back into a Uri.
                    Uri selectedImage = Uri.parse(data.getAction());

                    Bitmap imageToSaveBitmap;
                    try
                    {

                        // Loading through the content resolver can throw FileNotFoundException or
                        // IOException; both end in cancelUpload below.
                        imageToSaveBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
                                                                              selectedImage);

                        if (imageToSaveBitmap != null)
                        {
                            // Same limits and upload as the uncropped path, applied to the cropped
                            // bitmap.
                            BitmapUtils.compressToFile(imageToSaveBitmap,
                                                   outputFile,
                                                   compressionRatio,
                                                   maxWidth,
                                                   maxHeight);

                            uploadMedia(outputFile,
                                        "image",
                                        ".jpg");
                        }
                    }
                    catch (FileNotFoundException e)
                    {
                        // the cropped image could not be found: nothing is uploaded, cancel
                        cancelUpload();
                    }
                    catch (IOException e)
                    {
                        // the cropped image could not be read: nothing is uploaded, cancel
                        cancelUpload();
                    }
                }
                else if (resultCode == RESULT_CANCELED)
                {
                    cancelUpload();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected final void onCreate(Bundle state)
    {
        super.onCreate(state);

        // Recreated while the capture is in front (saved state): its result comes to this screen,
        // so no second capture is started.
        if (state != null)
        {
            // Only the loading state is shown; the fields are restored by onRestoreInstanceState.
            showLoading();
            return;
        }

        // IMAGES and VIDEOS start a single capture; any other value reaches the default branch and
        // its chooser.
        MediaType mediaType = MediaType.fromString(template.getValueOr(
                "upload",
                "mediatype",
                ""));

        switch (mediaType)
        {
            case IMAGES:
                Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                FNBZone imageZone = (FNBZone) getApplication();
                MediaUploader imageUploader = imageZone.getMediaHandler();
                imageUploader.getFileHelper(this);
                // The output file is created before launching so its path and URI are ready for
                // the result handler.
                File outputFile = MediaFileHelper.createOutputFile();
                outputFilePath = outputFile.getAbsolutePath();
                outputUri = Uri.fromFile(outputFile);
                // The legacy device gets no EXTRA_OUTPUT and returns the picture in the result
                // data instead, which onActivityResult copies.
                if (!isLegacySamsungDevice())
                {
                    imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                                outputUri);
                }
                imageCaptureIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(imageCaptureIntent,
                                       0);
                break;
            case VIDEOS:
                Intent videoCaptureIntent = new Intent(
                        MediaStore.ACTION_VIDEO_CAPTURE);
                FNBZone videoZone = (FNBZone) getApplication();
                MediaUploader videoUploader = videoZone.getMediaHandler();
                videoUploader.getFileHelper(this);
                File outputFile2 = MediaFileHelper.createOutputFile();
                outputFilePath = outputFile2.getAbsolutePath();
                outputUri = Uri.fromFile(outputFile2);
                videoCaptureIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Video capture gets no EXTRA_OUTPUT; the result handler takes the video from the
                // returned data URI.
                startActivityForResult(videoCaptureIntent,
                                       0);
                break;
            default:
                FNBZone zone = (FNBZone) getApplication();
                MediaUploader uploader = zone.getMediaHandler();
                uploader.getFileHelper(this);
                File outputFile3 = MediaFileHelper.createOutputFile();
                outputFilePath = outputFile3.getAbsolutePath();
                outputUri = Uri.fromFile(outputFile3);
                Intent captureImageIntent =
                        new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Intent captureVideoIntent =
                        new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // Only the image intent is told to write to outputUri; the video choice returns
                // its URI in the data.
                captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                            outputUri);
                captureImageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                captureVideoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Intent chooserIntent = Intent
                        .createChooser(captureImageIntent,
                                       "Complete action using");

                // The video intent is added as an extra choice beside the image one, and both
                // report back under request code 0.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                                       new Intent[]{captureVideoIntent});
                chooserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivityForResult(chooserIntent,
                                       0);
        }

        // Shown after every branch while the capture screen is in front.
        showLoading();
    }

    @Override
    protected final void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected final void onPause()
    {
        super.onPause();
    }

    @Override
    protected final void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Keys are checked because onSaveInstanceState writes them only when non-null; a missing
        // key leaves the field as it is.
        if (savedInstanceState.containsKey("outputUri"))
        {
            outputUri = Uri.parse(savedInstanceState.getString("outputUri"));
        }
        if (savedInstanceState.containsKey("outputFilePath"))
        {
            outputFilePath =
                    savedInstanceState.getString("outputFilePath");
        }
    }

    @Override
    protected final void onResume()
    {
        super.onResume();
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (outputUri != null)
        {
            // Stored as a string and parsed back with Uri.parse on restore.
            outState.putString("outputUri",
                               outputUri.toString());
        }
        if (outputFilePath != null)
        {
            outState.putString("outputFilePath",
                               outputFilePath);
        }
    }

    /**
     * Uploads a file only if it is within the configured size limit; it copies the file under the
     * upload key name, makes a thumbnail by type and passes the whole upload configuration to the
     * media uploader.
     */
    void uploadMedia(final File file,
                             final String fileType,
                             final String fileExtension)
    {
        // check max file size allowed and max file size message
        long maxFileSize = Long.parseLong(template.getValueOr(
                "upload",
                "maxsize",
                String.valueOf(Long.MAX_VALUE)));
        String maxFileSizeUiid = template.getValueOr("upload",
                                                       "maxsizeuiid",
                                                       "");

        // if file being accepted is larger than max file size ...
        if (file.length() > maxFileSize)
        {
            // check that max file size uiid present
            if (!StringUtils.isEmpty(maxFileSizeUiid))
            {
                // redirect to uiid specified in upload tab
                String maxFileSizeUiidParent = template.getValueOr(
                        "upload",
                        "parent",
                        "");
                // When the file is too large and no maxsizeuiid is set, the method returns without
                // uploading or navigating.
                navigate(null, "NAVIGATE",
                        maxFileSizeUiid,
                        maxFileSizeUiidParent);
            }
        }
        else
        {
            FNBZone zone = (FNBZone) getApplication();
            MediaUploader uploader = zone.getMediaHandler();
            final String transactionId = template.getValueOr(
                    "upload",
                    "key",
                    "");
            final String ack = template.getValueOr(
                    "accept",
                    "uiid",
                    "");
            String parent = template.getValueOr(
                    "accept",
                    "parent",
                    "");
            final String ip = template.getValueOr(
                    "upload",
                    "ip",
                    "");
            // An absent port becomes -1.
            final int port = Integer.parseInt(template.getValueOr(
                    "upload",
                    "port",
                    "-1"));
            String uploadParent = template
                    .getValueOr("upload",
                              "parent",
                              "");
            String completedUiid = template.getValueOr(
                    "upload",
                    "completeduiid",
                    "");
            String completedRequest = template.getValueOr(
                    "upload",
                    "completedrequest",
                    "");
            String errorUiid = template.getValueOr(
                    "upload",
                    "erroruiid",
                    "");
            String errorRequest = template.getValueOr(
                    "upload",
                    "errorrequest",
                    "");

            // The upload key plus the extension, for example key "tx42" with ".jpg" gives
            // "tx42.jpg"; this name is used for the copy, the thumbnail and the upload.
            final String toSend = transactionId + fileExtension;

            MediaFileHelper fileHelper = uploader.getFileHelper(this);
            // The copy fetched back by that name, not the original file, is what gets a thumbnail
            // and is uploaded.
            fileHelper.copyFile(file,
                                 toSend);
            File mediaFile = fileHelper.getFile(toSend);

            // Only "image" and "video" get a thumbnail; any other type is uploaded without one.
            if ("image".equals(fileType))
            {
                fileHelper.saveImageThumbnail(this,
                                     mediaFile,
                                     toSend);
            }
            else if ("video".equals(fileType))
            {
                fileHelper.saveVideoThumbnail(this,
                                     mediaFile,
                                     toSend);
            }

            // Accept, completed and error targets let the uploader decide where to navigate
            // afterwards; the last argument is passed as null.
            uploader.upload(this,
                            mediaFile,
                            ack,
                            toSend,
                            ip,
                            port,
                            uploadParent,
                            parent,
                            completedUiid,
                            completedRequest,
                            errorUiid,
                            errorRequest,
                            fileType,
                            null);
        }
    }

    /**
     * Copies the content behind the URI into dst in 1024-byte chunks and returns true only if the
     * whole loop finishes; any IOException yields false, and dst may then hold part of the data.
     */
    boolean copyUriToFile(File dst,
                                  Uri selectedVideo)
    {
        boolean copied = false;
        // The descriptor and both streams are closed however the copy ends.
        try (AssetFileDescriptor videoAsset =
                     getContentResolver().openAssetFileDescriptor(selectedVideo,
                                                                  "r");
             FileInputStream in = videoAsset.createInputStream();
             FileOutputStream out = new FileOutputStream(dst))
        {
            byte[] buf = new byte[1024];

            int len;

            // read returns -1 at the end of the stream, which ends the loop.
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf,
                          0,
                          len);
            }

            copied = true;
        }
        catch (IOException e)
        {

        }

        return copied;
    }

    /**
     * Navigates to the template's cancel uiid and parent; both the capture and crop paths use it
     * when there is nothing to upload.
     */
    private void cancelUpload()
    {
        String parent = template.getValueOr(
                "cancel",
                "parent",
                "");
        String uiid = template.getValueOr(
                "cancel",
                "uiid",
                "");

        navigate(null, "NAVIGATE", uiid,
                 parent);
    }

    private static boolean isLegacySamsungDevice()
    {
        // True only for one exact manufacturer, model and release string combination; the
        // comparisons are case-sensitive.
        return Build.MANUFACTURER.equals("samsung") && Build.MODEL.equals(
                "GT-I8190") && Build.VERSION.RELEASE.equals("4.1.1");
    }
}
