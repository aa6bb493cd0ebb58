/*
 * Runs the main editing screen, where the user picks a photo from the gallery or the camera,
 * places labels on it on a LabelBoardSurfaceView, and then saves or uploads the result as a JPEG.
 * onCreate connects the views, listeners, accelerometer, clear-confirmation dialog and billing
 * service. onActivityResult decodes and rotates the chosen image, hands it to the board and only
 * then enables save and upload. A shake seen in onSensorChanged offers to clear the labels, and
 * the bottom drawer lists label templates, locking paid ones until the purchase observer records a
 * purchase. Saving runs saveImage on an AsyncTask, which scales the bitmap, draws the labels and
 * writes the file before onPostExecute registers or uploads it.
 */
package com.rallenia.labelbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.rallenia.labelbox.iab.BillingService;
import com.rallenia.labelbox.iab.Consts;
import com.rallenia.labelbox.iab.PurchaseObserver;
import com.rallenia.labelbox.iab.ResponseHandler;
import com.rallenia.labelbox.model.Label;
import com.rallenia.labelbox.model.LabelManager;
import com.rallenia.labelbox.model.LabelTemplate;
import com.rallenia.labelbox.util.BitmapHelper;
import com.rallenia.labelbox.util.FileHelper;
import com.rallenia.labelbox.util.ImageHelper;
import com.rallenia.labelbox.util.LabelBoxHelper;
import com.rallenia.labelbox.util.ViewHelper;
import com.rallenia.labelbox.view.DummyEditText;
import com.rallenia.labelbox.view.HorizontalListView;
import com.rallenia.labelbox.view.LabelBoardSurfaceView;
import com.rallenia.labelbox.view.LabelTemplateView;
import com.rallenia.steply.Steply;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own accelerometer and drawer listener, so registering this in onResume and
 * setListener routes sensor readings and drawer open and close events to the methods below.
 */
public class LabelboxActivity extends Activity implements
        SensorEventListener, SlidingDrawer.OnDrawerCloseListener, SlidingDrawer.OnDrawerOpenListener {
    /**
     * Passed to FlurryAgent.onStartSession each time the activity starts.
     */
    private static final String FLURRY_API = "YOUR_FLURRY_API_KEY";
    private static final String TAG = "Labelbox";
    /**
     * Request codes that let onActivityResult tell where the image Uri comes from: the returned
     * Intent for the library, the stored imageUri for the camera.
     */
    private static final int SELECT_LIBRARY = 1;
    private static final int SELECT_CAMERA = 2;
    /**
     * Relative to the external storage root; saveImage calls mkdirs on it before every write.
     */
    private static final String LABELBOX_FOLDER_NAME = "DCIM/Labelbox";
    /**
     * Bounds handed to BitmapHelper.scaleBitmap before the labels are drawn, so a saved image is
     * limited to about 1280 pixels on a side.
     */
    private static final int MAX_WIDTH = 1280;
    private static final int MAX_HEIGHT = 1280;
    /**
     * Compared with the shake speed in onSensorChanged; for example, a summed axis change of 20
     * over 110 ms gives 20 / 110 * 10000, about 1818, which exceeds it and triggers the clear
     * dialog.
     */
    private static final int FORCE_THRESHOLD = 1800;
    /**
     * Ids for showDialog; onCreateDialog builds the matching dialog for each one.
     */
    private static final int DIALOG_CANNOT_CONNECT = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED = 2;
    private static final int DIALOG_MARKET_VERSION_TOO_LOW = 3;
    private static final int DIALOG_MARKET_NOT_INSTALLED = 4;
    private static final int SAVING_DIALOG = 5;
    /**
     * Static and filled in onCreate, so it holds the metrics measured by the most recently created
     * instance.
     */
    public static final DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Built once in onCreate and reused; onSensorChanged checks isShowing so repeated shakes do
     * not stack it.
     */
    private AlertDialog clearConfirmationDialog;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor sharedPreferencesEditor;
    private SensorManager sensorManager;
    /**
     * These listener instances exist from construction but read fields that are only set in
     * onCreate, so they rely on events arriving after onCreate has finished.
     */
    private ClearConfirmationDialogOnClickListener dialogListener = new ClearConfirmationDialogOnClickListener();
    private MenuButtonOnClickListener onClickListener = new MenuButtonOnClickListener();
    private View.OnTouchListener onTouchListener = new LabelboardOnTouchListener();
    private Sensor accelerometer;
    private LabelBoardSurfaceView labelBoard;
    private HorizontalListView labelListView;
    private LabelManager labelManager;
    /**
     * Handed to the board in onCreate and to LabelBoxHelper.createOutputImage when saving.
     */
    private ArrayList<Label> labels;
    private SlidingDrawer drawer;
    private ImageView cameraButton, steplyButton, saveButton, uploadButton,
            tutorialImageView;
    private ImageView handle;
    /**
     * Starts at -1 so the first sensor event always passes the 100 ms gate; that first interval is
     * the whole current time in milliseconds, so the computed speed is tiny and cannot trigger a
     * clear.
     */
    private long lastUpdateTimestamp = -1;
    /**
     * Decoded and rotated image currently shown. The activity recycles it when a new image
     * replaces it, and saving only reads it.
     */
    private Bitmap selectedImageBitmap;
    /**
     * Previous accelerometer reading, used to measure change between gated updates; all zero
     * before the first event.
     */
    private float lastX, lastY, lastZ;

    public static Display display;
    private LabelboxPurchaseObserver mLabelboxPurchaseObserver;
    private Handler handler;
    private BillingService mBillingService;
    /**
     * Content Uri created for the camera to write into. It is carried through onSaveInstanceState
     * so a recreated activity can still read the SELECT_CAMERA result.
     */
    private Uri imageUri;

    /**
     * Order matters here: findView must run before anything touches labelBoard or the buttons, and
     * mBillingService must exist before performFirstLaunchOperations calls it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main2);
        sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        sharedPreferencesEditor = sharedPreferences.edit();

        findView();

        // bind the keyboard input to the label board
        DummyEditText dummyEditText = (DummyEditText) findViewById(R.id.e);
        // Key input typed into the hidden DummyEditText is sent to the board through this binder.
        dummyEditText.setBinder(labelBoard);

        labelManager = new LabelManager(this);
        labels = new ArrayList<Label>();
        labelBoard.setLabels(labels);
        setListener();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Both buttons share dialogListener, which acts only on the positive one; the negative
        // button just closes the dialog.
        clearConfirmationDialog = new AlertDialog.Builder(this).create();
        clearConfirmationDialog.setMessage(getResources().getString(
                R.string.confirmation_dialog_message));
        clearConfirmationDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getResources().getString(
                        R.string.confirmation_dialog_button_positive),
                dialogListener);
        clearConfirmationDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                getResources().getString(
                        R.string.confirmation_dialog_button_negative),
                dialogListener);

        // Fills the shared static metrics before any view needs screen sizes.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        display = getWindowManager().getDefaultDisplay();

        handler = new Handler();
        mLabelboxPurchaseObserver = new LabelboxPurchaseObserver(handler);

        mBillingService = new BillingService();
        // The service gets its context first, and the observer is registered before any billing
        // request so responses from restoreTransactions can reach it.
        mBillingService.setContext(this);
        ResponseHandler.register(mLabelboxPurchaseObserver);

        performFirstLaunchOperations();

        // Default backdrop shown until the user picks a photo.
        labelBoard.setBackgroundBitmap(BitmapFactory.decodeResource(
                getResources(), R.drawable.background));
        updateDrawerbackground();
    }

    /**
     * Gives the drawer content a tiled background, repeated across and mirrored down; when the
     * layout has no contentLayout view, nothing is changed.
     */
    private void updateDrawerbackground() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentLayout);
        if (ll != null) {
            BitmapDrawable tile = new BitmapDrawable(getResources(),
                    BitmapFactory.decodeResource(getResources(),
                            R.drawable.drawer_background));
            tile.setTileModeX(Shader.TileMode.REPEAT);
            tile.setTileModeY(Shader.TileMode.MIRROR);
            ll.setBackgroundDrawable(tile);
        }
    }

    /**
     * Save and upload start disabled because there is no image yet; onActivityResult enables them.
     * A template tap selects the template when it is free or already bought and otherwise opens
     * the buy dialog, and the drawer closes in both cases.
     */
    private void setListener() {
        disableSaveAndUploadButton();
        cameraButton.setOnClickListener(onClickListener);
        steplyButton.setOnClickListener(onClickListener);
        saveButton.setOnClickListener(onClickListener);
        uploadButton.setOnClickListener(onClickListener);
        labelListView.setAdapter(mAdapter);
        drawer.setOnDrawerCloseListener(this);
        drawer.setOnDrawerOpenListener(this);
        labelBoard.setOnTouchListener(onTouchListener);
        labelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LabelTemplate labelTemplate = labelManager
                        .getLabelTemplates().get(position);
                // Same unlock rule that mAdapter uses to hide or show the lock icon, so a template
                // that shows no lock is always selectable.
                if (labelTemplate.isFree()
                        || LabelManager.hasBoughtLabelTemplate(
                                LabelboxActivity.this, labelTemplate)) {
                    labelBoard
                            .setSelectedLabelTemplate(labelManager
                                    .getLabelTemplates().get(
                                            position));
                } else {
                    showBuyDialog();
                }
                drawer.animateClose();
            }
        });
    }

    /**
     * Alpha 127 renders the buttons at about half opacity as a disabled look, and
     * setEnabled(false) stops their clicks.
     */
    private void disableSaveAndUploadButton() {
        saveButton.setAlpha(127);
        uploadButton.setAlpha(127);
        saveButton.setEnabled(false);
        uploadButton.setEnabled(false);
    }

    /**
     * "first_launch" defaults to true, and the flag is written false whether or not billing was
     * supported, so this block runs only on the very first launch. Restoring transactions there
     * brings back earlier purchases through the observer.
     */
    private void performFirstLaunchOperations() {
        if (sharedPreferences.getBoolean("first_launch", true)) {
            if (!mBillingService.checkBillingSupported()) {
                showDialog(DIALOG_CANNOT_CONNECT);
            } else {
                Log.d(TAG, "Restore Transactions");
                mBillingService.restoreTransactions();
            }

            sharedPreferencesEditor.putBoolean("first_launch", false);
            sharedPreferencesEditor.commit();
        }
    }

    /**
     * Caches the views the rest of the activity uses; the drawer handle is looked up inside the
     * drawer itself.
     */
    private void findView() {
        labelBoard = (LabelBoardSurfaceView) findViewById(R.id.imageView);
        cameraButton = (ImageView) findViewById(R.id.cameraButton);
        saveButton = (ImageView) findViewById(R.id.saveButton);
        uploadButton = (ImageView) findViewById(R.id.uploadButton);
        steplyButton = (ImageView) findViewById(R.id.steplyButton);
        labelListView = (HorizontalListView) findViewById(R.id.horizontal_list_view);
        drawer = (SlidingDrawer) findViewById(R.id.bottomPanel);
        handle = (ImageView) drawer.findViewById(R.id.arrow);
        tutorialImageView = (ImageView) findViewById(R.id.tutorial);
    }

    /**
     * Registered here and removed in onPause, so shake detection only runs while the activity is
     * in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        sensorManager.registerListener(this, accelerometer,
                SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause() {
        sensorManager.unregisterListener(this);
        super.onPause();
    }

    /**
     * The Flurry session is opened here and closed in onStop, so each one covers the visible
     * period.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // start Flurry
        FlurryAgent.onStartSession(this, FLURRY_API);
    }

    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    /**
     * Releases the billing service connection created in onCreate.
     */
    @Override
    protected void onDestroy() {
        mBillingService.unbind();
        super.onDestroy();
    }

    /**
     * Uri is not parcelled directly, so it is stored as a string and parsed back on restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (imageUri != null) {
            outState.putString("imageUri", imageUri.toString());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A Uri already set on the live instance takes priority over the saved one.
        if (imageUri == null && savedInstanceState.getString("imageUri") != null) {
            imageUri = Uri.parse(savedInstanceState.getString("imageUri"));
        }
    }

    /**
     * helper to retrieve the path of an image URI
     */
    private String getPath(Uri uri) {
        // try to retrieve the image path from the media store
        String[] projection = { MediaStore.Images.Media.DATA };
        // Returns null when the query yields no cursor, no DATA column or no rows;
        // onActivityResult then uses the Uri's own path.
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        String path = null;
        if (cursor != null) {
            // no row or no path column leaves path null: the caller reads the Uri's own path
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index != -1 && cursor.moveToFirst()) {
                path = cursor.getString(column_index);
            }
            cursor.close();
        }
        // The cursor is closed by hand above, so the activity is told to stop managing it.
        stopManagingCursor(cursor);
        return path;
    }

    /**
     * Only RESULT_OK results are handled, so a cancelled picker or camera leaves the current image
     * and labels untouched. On success the old labels are cleared, because they were placed on the
     * previous image.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            Uri originalUri = null;
            switch (requestCode) {
            case SELECT_LIBRARY:
                originalUri = data.getData();
                break;

            case SELECT_CAMERA:
                originalUri = imageUri;
                break;
            }
            // decode to Bitmap
            String filemanagerPath = originalUri.getPath();
            String selectedImagePath = getPath(originalUri);

            Bitmap bitmap = null;
            try {
                // A media store path is preferred; file Uris from file managers have no DATA row,
                // so their own path is used instead.
                String path = selectedImagePath != null ? selectedImagePath
                        : filemanagerPath;
                bitmap = BitmapHelper.getBitmapImageFromPath(path);
                // the file could not be decoded if bitmap is null
                if (bitmap != null) {
                    // correct the orientation of the image; the old one is recycled only once
                    // this has not run out of memory
                    Bitmap upright = BitmapHelper.rotateBitmapToPortrait(bitmap);
                    if (selectedImageBitmap != null) {
                        selectedImageBitmap.recycle();
                        System.gc();
                    }
                    selectedImageBitmap = upright;
                } else {
                    Toast.makeText(this, "This file is not supported",
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (OutOfMemoryError e) {
                Log.e(TAG, e.getLocalizedMessage());
                Toast.makeText(this, R.string.out_of_memory, Toast.LENGTH_LONG)
                        .show();
                return;
            } finally {
                // Recycles the unrotated decode when rotation produced a separate bitmap. If
                // rotation returned the same instance, it is now selectedImageBitmap and is kept.
                // After an OutOfMemoryError during rotation, the decode is recycled and the
                // previous image stays selected.
                if (bitmap != null && bitmap != selectedImageBitmap) {
                    bitmap.recycle();
                    System.gc();
                }
            }
            // The board's static screen size is refreshed before setImage so the new image is laid
            // out against the current display.
            LabelBoardSurfaceView.SCREEN_WIDTH = getWindowManager()
                    .getDefaultDisplay().getWidth();
            LabelBoardSurfaceView.SCREEN_HEIGHT = getWindowManager()
                    .getDefaultDisplay().getHeight();

            // set the selected image for display
            labelBoard.setImage(selectedImageBitmap);
            labelBoard.clearLabels();
            // The tutorial image is hidden and the board shown only once a usable image exists.
            tutorialImageView.setVisibility(View.GONE);
            labelBoard.setVisibility(View.VISIBLE);
            labelBoard.forceLayout();
            System.gc();
            enableSaveAndUploadButton();
        }
    }

    private void enableSaveAndUploadButton() {
        saveButton.setAlpha(255);
        uploadButton.setAlpha(255);
        saveButton.setEnabled(true);
        uploadButton.setEnabled(true);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Treats a large change in the summed acceleration axes as a shake and offers to clear the
     * labels, but only while an image is selected.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Ignores other sensor types and events too short to hold x, y and z.
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER
                || event.values.length < 3) {
            return;
        }

        long currentTimestamp = System.currentTimeMillis();
        // only allow one update every 100ms
        if ((currentTimestamp - lastUpdateTimestamp) > 100) {
            long diffTime = (currentTimestamp - lastUpdateTimestamp);
            lastUpdateTimestamp = currentTimestamp;
            float currentX = event.values[0], currentY = event.values[1], currentZ = event.values[2];

            // Change in the sum of the three axes per millisecond, scaled by 10000; diffTime is
            // always over 100 here, so the division cannot be by zero.
            float speed = Math.abs(currentX + currentY + currentZ - lastX
                    - lastY - lastZ)
                    / diffTime * 10000;

            if (speed > FORCE_THRESHOLD) {
                // finishInput ends any label text entry before the modal dialog takes focus.
                if (!clearConfirmationDialog.isShowing()
                        && labelBoard.isSelectedImage()) {
                    labelBoard.finishInput();
                    clearConfirmationDialog.show();
                }
            }
            // Stored only inside the gate, so each comparison spans at least 100 ms of movement.
            lastX = currentX;
            lastY = currentY;
            lastZ = currentZ;
        }
    }

    /**
     * Full-screen, untitled dialog from R.layout.iab; Buy starts the purchase and closes the
     * dialog, and the result arrives later through LabelboxPurchaseObserver.
     */
    public void showBuyDialog() {
        final Dialog dialog = new Dialog(LabelboxActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.iab);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        Button buy = (Button) dialog.findViewById(R.id.buy);
        buy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                initiatePurchase();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Looks up the package com.android.vending. If it is missing, a NameNotFoundException leads to
     * the not-installed dialog. A versionCode below 4002304 shows the too-low dialog. A
     * requestPurchase that returns false shows billing-not-supported. The product id must match
     * the "cloth_labels" check in onPurchaseStateChange.
     */
    public void initiatePurchase() {
        try {
            PackageInfo packageInfo = LabelboxActivity.this
                    .getPackageManager().getPackageInfo("com.android.vending",
                            0);
            Log.d(TAG, Integer.toString(packageInfo.versionCode));
            if (packageInfo.versionCode >= 4002304) {
                Log.d(TAG, "Buying Cloth Labels");
                if (!mBillingService.requestPurchase("cloth_labels", null)) {
                    showDialog(DIALOG_BILLING_NOT_SUPPORTED);
                }
            } else {
                showDialog(DIALOG_MARKET_VERSION_TOO_LOW);
            }
        } catch (PackageManager.NameNotFoundException e) {
            showDialog(DIALOG_MARKET_NOT_INSTALLED);
            e.printStackTrace();
        }
    }

    /**
     * Writes the labelled image under DCIM/Labelbox, replacing any file with the same name. It
     * returns the file, or null after an OutOfMemoryError or IOException, each already reported by
     * a toast. A FileNotFoundException from opening the stream is left for the caller.
     */
    public File saveImage(final String name) throws FileNotFoundException {
        File dir = new File(Environment.getExternalStorageDirectory(),
                LABELBOX_FOLDER_NAME);
        dir.mkdirs();
        File file = new File(dir, name);
        if (file.exists()) {
            Log.i(TAG, "Deleting file " + file.toString());
            file.delete();
        }

        try {
            // scale the image down before drawing the labels on it
            Bitmap scaledBitmap = BitmapHelper.scaleBitmap(selectedImageBitmap,
                    MAX_WIDTH, MAX_HEIGHT);

            // draw the labels in the images
            Bitmap outputImage = LabelBoxHelper.createOutputImage(this,
                    scaledBitmap, labels, (float) scaledBitmap.getHeight()
                            / selectedImageBitmap.getHeight()
                            * labelBoard.getScale());

            // write the output image; compress reports a failed write by returning false
            FileOutputStream out = new FileOutputStream(file);
            boolean written = outputImage.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            if (!written) {
                throw new IOException("cannot write " + file);
            }

            // Each helper may return its input unchanged, so a bitmap is recycled only when it is
            // a distinct instance. selectedImageBitmap itself stays alive for later saves.
            if (scaledBitmap != selectedImageBitmap) {
                scaledBitmap.recycle();
            }

            if (outputImage != scaledBitmap) {
                outputImage.recycle();
                System.gc();
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, e.getLocalizedMessage());
            toastOnUiThread(R.string.out_of_memory);
            file = null;
        } catch (IOException e) {
            e.printStackTrace();
            toastOnUiThread(R.string.save_failure_message);
            file = null;
        }
        return file;
    }

    // saveImage runs on the AsyncTask's thread, where a Toast cannot be made
    private void toastOnUiThread(final int resId) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(LabelboxActivity.this, resId, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows the saving dialog, runs saveImage off the UI thread and then, on success, either
     * registers the file as a media entry or uploads it through Steply. NewApi is suppressed
     * because executeOnExecutor is only called behind the SDK check.
     */
    @SuppressLint("NewApi")
    public void saveImageWithAsync(final String fileName,
            final boolean upload) {

        AsyncTask<String, Void, File> task = new AsyncTask<String, Void, File>() {
            @Override
            protected File doInBackground(String... params) {
                File fileOutput = null;
                try {
                    // params[0] is the fileName passed to execute.
                    fileOutput = saveImage(params[0]);
                } catch (FileNotFoundException e) {
                    toastOnUiThread(R.string.save_failure_message);
                    e.printStackTrace();
                }
                return fileOutput;
            }

            @Override
            protected void onPostExecute(File file) {
                // Runs even when saving failed, so the progress dialog never stays open.
                dismissDialog(SAVING_DIALOG);
                if (file != null) {
                    Toast.makeText(LabelboxActivity.this,
                            R.string.save_success_message, Toast.LENGTH_LONG)
                            .show();
                    if (!upload) {
                        ImageHelper.saveMediaEntry(LabelboxActivity.this,
                                file, fileName, fileName,
                                System.currentTimeMillis(), null);
                    } else {
                        Steply.uploadPhoto(file.getAbsolutePath());
                    }
                    labelBoard.requestLayout();
                }
            }

            @Override
            protected void onPreExecute() {
                showDialog(SAVING_DIALOG);
            };

        };

        // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool is
        // requested explicitly; older versions already run execute on a pool.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[] { fileName });
        } else {
            task.execute(new String[] { fileName });
        }

    }

    /**
     * Only the positive button acts: it clears the labels and the board buffer, then vibrates for
     * 1000 ms as feedback.
     */
    class ClearConfirmationDialogOnClickListener implements
            DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                labelBoard.clearLabels();
                labelBoard.resetBuffer();
                // vibrate upon clearing
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(1000);
                break;
            }

        }
    }

    /**
     * Consumes a touch only to close an open drawer; returning false otherwise lets the board
     * handle the touch itself.
     */
    class LabelboardOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean handled = false;
            if (drawer.isOpened()) {
                drawer.animateClose();
                handled = true;
            }
            return handled;
        }
    }

    /**
     * Closes the drawer without animation before any action. Save and upload do nothing until an
     * image is selected, and both name the file with FileHelper.getDateFileName("labelbox").
     */
    class MenuButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            drawer.close();

            switch (view.getId()) {
            case R.id.cameraButton:
                onCameraButtonClick();
                break;
            case R.id.saveButton:
                if (labelBoard.isSelectedImage()) {
                    String fileName = FileHelper
                            .getDateFileName("labelbox");
                    saveImageWithAsync(fileName, false);
                }
                break;

            case R.id.uploadButton:
                if (labelBoard.isSelectedImage()) {
                    String fileName = FileHelper
                            .getDateFileName("labelbox");
                    saveImageWithAsync(fileName, true);
                }
                break;
            case R.id.steplyButton:
                Steply.launch();
                break;
            }
        }

        /**
         * Index 0 of the chooser opens a content picker for images. Index 1 inserts an empty media
         * store row and passes its Uri as EXTRA_OUTPUT so the camera writes the full photo there,
         * which onActivityResult then reads back through imageUri. When storage is not writable,
         * it only logs and no camera is started.
         */
        private void onCameraButtonClick() {
            // setup the alert builder
            final String items[] = { "Library", "Camera" };
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    LabelboxActivity.this);
            builder.setTitle(R.string.camera_button_title);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                    case 0:
                        Intent intent = new Intent(
                                Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        startActivityForResult(Intent.createChooser(
                                intent, "Select Image"), SELECT_LIBRARY);
                        break;
                    case 1:
                        if (!FileHelper
                                .checkStorage(LabelboxActivity.this)) {
                            Log.i(TAG,
                                    "The media is not mounted/writable");
                            break;
                        }
                        String fileName = FileHelper
                                .getDateFileName("labelbox");
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE,
                                fileName);
                        values.put(MediaStore.Images.Media.DESCRIPTION,
                                "Labelbox Image");
                        imageUri = getContentResolver()
                                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        values);
                        Intent cameraIntent = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                imageUri);
                        cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                        startActivityForResult(cameraIntent, SELECT_CAMERA);
                        break;
                    }
                }
            });

            // An empty listener is enough here, because the dialog closes itself on any button.
            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {
                        }
                    });

            // show the popup
            AlertDialog alertDialog = builder.create();

            alertDialog.show();
        }
    }

    /**
     * Feeds label templates to the drawer's horizontal list and reports zero items while the
     * manager has no template list. Rows are reused through convertView, with a ViewHolder kept in
     * the tag so findViewById runs once per row view.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return labelManager.getLabelTemplates() == null ? 0
                    : labelManager.getLabelTemplates().size();
        }

        @Override
        public Label getItem(int position) {
            return labelManager.getLabelTemplates().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView,
                ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(
                        parent.getContext()).inflate(
                        R.layout.label_template, null);
            }

            ViewHolder viewholder = (ViewHolder) convertView.getTag();
            if (viewholder == null) {
                viewholder = new ViewHolder();
                viewholder.templateView = (LabelTemplateView) convertView
                        .findViewById(R.id.label);
                viewholder.lock = (ImageView) convertView
                        .findViewById(R.id.lock);
                convertView.setTag(viewholder);
            }
            LabelTemplate labelTemplate = labelManager
                    .getLabelTemplates().get(position);
            viewholder.templateView.setLabel(labelTemplate);

            // Locked means neither free nor bought, the same rule the item click uses to choose
            // between selecting and buying.
            if (!labelTemplate.isFree()
                    && !LabelManager.hasBoughtLabelTemplate(
                            LabelboxActivity.this, labelTemplate)) {
                viewholder.lock.setVisibility(View.VISIBLE);
            } else {
                viewholder.lock.setVisibility(View.GONE);
            }
            return convertView;
        }

        class ViewHolder {
            LabelTemplateView templateView;
            ImageView lock;
        }

    };

    /**
     * Registered with ResponseHandler in onCreate and built with the UI-thread handler. Only
     * onPurchaseStateChange changes app state; the other callbacks only log or show a dialog.
     */
    private class LabelboxPurchaseObserver extends PurchaseObserver {
        public LabelboxPurchaseObserver(Handler handler) {
            super(LabelboxActivity.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            Log.i(TAG, "supported: " + supported);
            if (!supported) {
                showDialog(DIALOG_BILLING_NOT_SUPPORTED);
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
                String itemId, int quantity, long purchaseTime,
                String developerPayload) {
            Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " "
                    + purchaseState);

            if (developerPayload != null) {
                Log.i(TAG, itemId + purchaseState + ": " + developerPayload);
            }

            // On a completed "cloth_labels" purchase it stores "isPurchased" and refreshes the
            // adapter, so getView re-evaluates every lock icon.
            if (purchaseState == Consts.PurchaseState.PURCHASED
                    && "cloth_labels".equals(itemId)) {
                sharedPreferencesEditor.putBoolean("isPurchased", true);
                sharedPreferencesEditor.commit();
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
            Log.d(TAG, request.mProductId + ": " + responseCode);
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.i(TAG, "purchase was successfully sent to server");
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                Log.i(TAG, "user canceled purchase");
            } else {
                Log.i(TAG, "purchase failed");
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.d(TAG, "completed RestoreTransactions request");

            } else {
                Log.d(TAG, "RestoreTransactions error: " + responseCode);
            }
        }
    };

    /**
     * Opens the Settings activity each time the menu is about to be shown, instead of building
     * menu items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Intent settingsActivity = new Intent(this,
                Settings.class);
        startActivity(settingsActivity);
        return true;
    }

    /**
     * The activity creates each dialog the first time its id is passed to showDialog and reuses it
     * afterwards; an unknown id yields null. SAVING_DIALOG is closed again by dismissDialog in
     * onPostExecute.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_CANNOT_CONNECT:
            dialog = ViewHelper.createDialog(this,
                    R.string.cannot_connect_title,
                    R.string.cannot_connect_message);
            break;
        case DIALOG_BILLING_NOT_SUPPORTED:
            dialog = ViewHelper.createDialog(this,
                    R.string.billing_not_supported_title,
                    R.string.billing_not_supported_message);
            break;
        case DIALOG_MARKET_VERSION_TOO_LOW:
            dialog = ViewHelper.createDialog(this,
                    R.string.billing_not_supported_title,
                    R.string.market_version_too_low_message);
            break;
        case DIALOG_MARKET_NOT_INSTALLED:
            dialog = ViewHelper.createDialog(this,
                    R.string.billing_not_supported_title,
                    R.string.market_not_installed_message);
            break;
        case SAVING_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog
                    .setMessage(getResources().getString(
                            R.string.saving_image));
            break;
        }
        return dialog;
    }

    /**
     * Drawing on the board is allowed only while the drawer is closed, and the handle icon is
     * swapped to match the drawer state.
     */
    @Override
    public void onDrawerClosed() {
        labelBoard.requestLayout();
        handle.setImageResource(R.drawable.pen_open_btn);
        labelBoard.setAllowDraw(true);
    }

    @Override
    public void onDrawerOpened() {
        handle.setImageResource(R.drawable.pen_close_btn);
        labelBoard.setAllowDraw(false);
    }

}
