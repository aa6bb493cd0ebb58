/*
 * A NativeBrowser screen that resolves an image to a file path and reads its EXIF rotation, then
 * either defers to login or shows the bundled upload page. initActivity takes the path from the
 * IMAGE_URI extra through a media query, or directly from the IMAGE_PATH extra, and turns the EXIF
 * orientation into a degree string. When no user is logged in, it re-submits the path through
 * Steply.uploadPhoto, which waits for login, and closes. Otherwise the upload page calls back
 * through UploadPhotoJavascriptInterface, and uploadPhoto hands everything to UploadPhotoService
 * and closes the screen.
 */
package com.rallenia.steply;

import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.Log;
import android.widget.Toast;

import com.rallenia.steply.service.UploadPhotoService;
import com.rallenia.steply.widget.NativeWebView;

import java.io.IOException;

/**
 * Collects the details of an image and hands it to the upload service.
 *
 */
public class UploadPhoto extends NativeBrowser {
    private final static String TAG = "SteplyUpload";
    /**
     * Extra keys: IMAGE_URI is checked first, so it wins when both are present.
     */
    public final static String IMAGE_URI = "imageUri";
    public final static String IMAGE_PATH = "imagePath";

    String mImagePath;
    /**
     * Always one of "0", "90", "180" or "270" once initActivity has passed the orientation step.
     */
    String mImageOrientation;

    @Override
    protected void initActivity() {
        Intent intent = getIntent();

        String imageStringUri = intent.getStringExtra(IMAGE_URI);
        if (imageStringUri != null) {
            Uri imageUri = Uri.parse(imageStringUri);

            // The orientation column is requested, but only the DATA column is read; rotation
            // comes from EXIF instead.
            String[] projection = { Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION };
            Cursor imageCursor = managedQuery(imageUri, projection, "", null, null);

            if (imageCursor != null) {
                // An empty result (moveToFirst false) or a missing DATA column (index -1) leaves
                // mImagePath null, which ends the screen with a toast.
                if (imageCursor.moveToFirst()
                        && imageCursor.getColumnIndex(Images.Media.DATA) != -1) {
                    mImagePath = imageCursor.getString(imageCursor
                            .getColumnIndex(Images.Media.DATA));
                }

                imageCursor.close();
            }

            stopManagingCursor(imageCursor);

            if (mImagePath == null) {
                Toast.makeText(this, getString(R.string.steply_cannot_load_image), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } else {
            mImagePath = intent.getStringExtra(IMAGE_PATH);
        }

        Log.d(TAG, "Image Path Got: " + mImagePath);
        try {
            ExifInterface exif = new ExifInterface(mImagePath);
            // When the tag is absent, getAttribute returns null and Integer.parseInt(null) throws
            // NumberFormatException, which is handled below.
            int orientation = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
            // For example, an EXIF value of 6 (ORIENTATION_ROTATE_90) gives "90"; normal, flipped
            // and transposed values all fall to "0".
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                mImageOrientation = "90";
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                mImageOrientation = "180";
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                mImageOrientation = "270";
                break;
            default:
                mImageOrientation = "0";
                break;
            }
        } catch (IOException e) {
            e.printStackTrace();

            mImageOrientation = "0";
        } catch (NumberFormatException e) {
            // No orientation tag in the image
            mImageOrientation = "0";
        }

        Log.d(TAG, "Image Orientation: " + mImageOrientation);

        // Check for login
        if (!Steply.isUserLoggedIn()) {
            Steply.uploadPhoto(mImagePath);
            finish();
        } else {
            setContentView(R.layout.steply_native_browser);

            mWebView = (NativeWebView) findViewById(R.id.native_web_view);
            mWebView.init();

            // The page reaches this activity through the object registered as AndroidNative.
            mWebView.addJavascriptInterface(new UploadPhotoJavascriptInterface(this),"AndroidNative");
            mWebView.loadUrl("file:///android_asset/steply/upload.html");

            initActionbar(null);
            selectOptionsMenuItems(null);
        }

    }

    /**
     * Called from the page; the service receives the path, rotation, description and share
     * options, and the screen closes at once while the upload continues in the service.
     */
    public void uploadPhoto(String postDescription, String shareOptions) {
        Intent service = new Intent(this, UploadPhotoService.class);
        service.putExtra(UploadPhotoService.IMAGE_PATH, mImagePath);
        service.putExtra(UploadPhotoService.IMAGE_ORIENTATION, mImageOrientation);
        service.putExtra(UploadPhotoService.DESCRIPTION, postDescription);
        service.putExtra(UploadPhotoService.SHARE_OPTIONS, shareOptions);

        startService(service);

        Toast.makeText(this, "Uploading photos to Steply...", Toast.LENGTH_LONG).show();

        finish();
    }

    public static class UploadPhotoJavascriptInterface extends AndroidJavascriptInterface {
        private static final String TAG = "UploadPhotoJavascriptInterface";

        public UploadPhotoJavascriptInterface(UploadPhoto act) {
            super(act);
        }

        /**
         * The cast relies on mBrowser being the UploadPhoto passed to the constructor.
         */
        public void uploadPhoto(String postDescription, String shareOptions) {
            ((UploadPhoto) mBrowser).uploadPhoto(postDescription, shareOptions);
        }

        /**
         * Reads the activity's fields directly, so the page sees whatever initActivity resolved.
         */
        public String getUploadImagePath() {
            return ((UploadPhoto) mBrowser).mImagePath;
        }

        public String getUploadImageOrientation() {
            return ((UploadPhoto) mBrowser).mImageOrientation;
        }
    }
}
