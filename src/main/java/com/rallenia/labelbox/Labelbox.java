/*
 * Runs a photo-labelling screen: the user loads a photo from the gallery or camera, places
 * decorative label tapes on it through LabelboxImageView, and saves or uploads the composited
 * result. onCreate builds one tappable tape preview per entry of the parallel style arrays, wires
 * the buttons and the accelerometer, and starts the billing service. onActivityResult decodes a
 * downsampled bitmap, rotates it to portrait and records in isRotated whether saveImage must turn
 * it back. A sharp shake opens a dialog that clears all tapes. A purchase recorded by the observer
 * sets the "isPurchased" preference and rebuilds the previews, so the locked styles become
 * selectable.
 */
package com.rallenia.labelbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rallenia.labelbox.iab.BillingService;
import com.rallenia.labelbox.iab.Consts;
import com.rallenia.labelbox.iab.PurchaseObserver;
import com.rallenia.labelbox.iab.ResponseHandler;
import com.rallenia.labelbox.Settings;
import com.rallenia.labelbox.model.ShadowInfo;
import com.rallenia.labelbox.util.ViewHelper;
import com.rallenia.labelbox.view.LabelboxImageView;
import com.rallenia.labelbox.view.DummyEditText;
import com.rallenia.labelbox.widget.Panel;
import com.rallenia.steply.Steply;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The activity also acts as accelerometer listener and as listener of the sliding bottom panel
 * that holds the tape previews.
 */
public class Labelbox extends Activity implements SensorEventListener,
		Panel.OnPanelListener {
	protected static final String TAG = "Labelbox";

	// Labelbox specific variables
	private static final String LABELBOX_FOLDER_NAME = "DCIM/Labelbox";

	/**
	 * Compared against the speed value computed in onSensorChanged; a larger value needs a harder
	 * shake before the clear dialog appears.
	 */
	private static final int FORCE_THRESHOLD = 1800;

	/**
	 * Request codes passed to startActivityForResult, which onActivityResult uses to pick where
	 * the chosen image Uri comes from.
	 */
	private static final int SELECT_LIBRARY = 1;
	private static final int SELECT_CAMERA = 2;

	/**
	 * Unit kinds for getScaledUnit: DIP multiplies by the display density, SIP by the scaled
	 * (font) density.
	 */
	private static final int DIP = 1;
	private static final int SIP = 2;

	/**
	 * Resource names are built as STRIPE_PATH + lower-cased style name with spaces turned into
	 * underscores + suffix, so "Masking it" with BODY resolves "drawable/masking_it_body".
	 */
	public static final String STRIPE_PATH = "drawable/";
	public static final String HEAD = "_head";
	public static final String BODY = "_body";
	public static final String TAIL = "_tail";

	/**
	 * Degrees applied to the loaded photo; static and reset on every successful pick in
	 * onActivityResult.
	 */
	private static int img_orient = 0;
	/**
	 * True when the displayed photo was turned a quarter turn to portrait, which tells saveImage
	 * to rotate the crop back by -90 degrees.
	 */
	private static Boolean isRotated = false;

	/**
	 * A style's position is its id everywhere: the preview view id, and the index into every
	 * parallel array below and into R.array.fontSize, so all of them must keep the same length and
	 * order. The name is also the text drawn on the tape and the base of its drawable names.
	 */
	public static final String[] stripesName = { 
		"Tricolor", 
		"Blossom", 
		"Steply Blue",
		"LABEL", 
		"Masking it", 
		"Stamp", 
		"Plastic",
		"Rainbow",
		"Candy",
		"Floral",
		"Polka Dots",
		"Camouflage",
		"Fabric"
	};
	
	/**
	 * Red, green and blue components passed to Color.rgb for the text painted on each tape.
	 */
	public static final int[][] stripesTextColor = {
		{ 235, 224, 199 },	// Tricolor
		{ 48, 25, 16 },		// Blossom
		{ 225, 255, 255 },	// Steply Blue
		{ 255, 255, 255 },	// LABEL
		{ 41, 36, 31 },		// Masking it
		{ 0, 0, 0 },		// Stamp
		{ 0, 51, 102 },		// Plastic
		{ 0, 0, 0 },		// Rainbow
		{ 229, 229, 229 },	// Candy
		{ 72, 7, 4 },		// Floral
		{ 239, 75, 129 },	// Polka Dots
		{ 255, 255, 255 },	// Camouflage
		{ 255, 255, 255 },	// Fabric
	};
	
	/**
	 * Asset file names loaded with Typeface.createFromAsset for each tape's text.
	 */
	public static final String[] stripesFont = {
		"Corben-Bold.ttf",				// Tricolor
		"MarketingScript.ttf",			// Blossom
		"TimesI.ttf",					// Steply Blue
		"ImpactLabelReversed.ttf", 		// LABEL
		"PermanentMarker.ttf",			// Masking it
		"Corben-Bold.ttf", 				// Stamp
		"Schoolbell.ttf",				// Plastic
		"MarketingScript.ttf",			// Rainbow
		"Schoolbell.ttf",				// Candy
		"DancingScript-Regular.ttf",	// Floral
		"Copse-Regular.ttf",			// Polka Dots
		"ArialBI.ttf",					// Camouflage
		"Corben-Bold.ttf",				// Fabric
	};
	
	/**
	 * Shadow under each tape body; addStripe adds 10 to the radius, and a null entry draws the
	 * body without a shadow.
	 */
	public static final ShadowInfo[] stripesShadowInfo = {
		new ShadowInfo(1, 0, 0, 0xCC000000),
		new ShadowInfo(1, 0, 0, 0xCC000000),
		new ShadowInfo(1, 0, 0, 0xCC000000),
		new ShadowInfo(1, 0, 0, 0xCC000000),
		null,
		new ShadowInfo(1, 0, 0, 0xCC000000),
		null,
		new ShadowInfo(1, 0, 0, 0xCC000000),
		new ShadowInfo(1, 0, 0, 0xCC000000),
		new ShadowInfo(1, 0, 0, 0xCC000000),
		new ShadowInfo(1, 0, 0, 0xCC000000),
		new ShadowInfo(1, 0, 0, 0xCC000000),
		new ShadowInfo(1, 0, 0, 0xCC000000),
	};
	
	/**
	 * Shadow layer for the tape text; null entries draw the text without a shadow.
	 */
	public static final ShadowInfo[] textShadowInfo = {
		null,
		new ShadowInfo(1, 1, 1, 0x80000000),	// Blossom
		null,
		null,
		null,
		null,
		null,
		new ShadowInfo(1, 0, 0, 0xFFF2E852),
		null,
		null,
		new ShadowInfo(2, 0, 0, 0xFF000000),
		new ShadowInfo(2, 0, 0, 0xFF000000),
		new ShadowInfo(2, 0, 0, 0xFF000000),
	};

	/**
	 * Styles marked false show a lock and open the buy dialog on tap until the "isPurchased"
	 * preference is true; both addStripe and StripeOnClickListener check this pair of conditions.
	 */
	public static final boolean[] isAvailable = {
		true, 			// Tricolor
		true,			// Blossom
		true,			// Steply Blue
		true, 			// LABEL
		true, 			// Masking it
		true, 			// Stamp
		true,			// Plastic
		true,			// Rainbow
		true,			// Candy
		false,			// Floral
		false,			// Polka Dots
		false,			// Camouflage
		false,			// Fabric
	};
	
	/**
	 * Static and public, filled in onCreate from the window manager's default display.
	 */
	public static final DisplayMetrics displayMetrics = new DisplayMetrics();
	public static Display display;

	// Sensor variables
	private SensorManager sensorManager;
	/**
	 * Starting at -1 makes the first accelerometer event pass the 100 ms gate; its time difference
	 * is then huge, so its computed speed stays near zero even though last_x, last_y and last_z
	 * start at 0.
	 */
	private long lastUpdate = -1;
	private float last_x, last_y, last_z;
	private Sensor accelerometer;

	// UI variables
	private Panel bottomPanel;
	/**
	 * Save and upload buttons start at half alpha and switch to full alpha once a photo is loaded.
	 */
	private ImageView cameraButton;
	private ImageView uploadButton;
	private ImageView saveButton;
	private ImageView steplyButton;
	private LabelboxImageView imageView;
	/**
	 * Media store Uri that the camera writes into; kept in the saved instance state so it survives
	 * the activity being recreated while the camera runs.
	 */
	private Uri imageUri;
	/**
	 * Set only after a photo is loaded; until then shaking does nothing, which protects the
	 * tutorial image.
	 */
	private boolean mImageLoaded = false;

	private AlertDialog confirmationDialog;
	/**
	 * Single listener instances shared by every view they are attached to; the views are told
	 * apart by their ids.
	 */
	private ConfirmationDialogOnClickListener dialogListener = new ConfirmationDialogOnClickListener();
	private ImageViewOnClickListener onClickListener = new ImageViewOnClickListener();
	private StripeOnClickListener stripeOnClickListener = new StripeOnClickListener();

	/**
	 * Bitmap currently shown; recycled only after the next photo decodes, so a failed load keeps
	 * it on screen.
	 */
	private Bitmap rotatedBMP;
	
	// Shared Preferences Variables
	SharedPreferences sharedPreferences;
	/**
	 * Shared editor used for the "first_launch" and "isPurchased" flags; each write is followed by
	 * commit.
	 */
	SharedPreferences.Editor sharedPreferencesEditor;

	// Google Billing Service
	private Handler mHandler;
	private BillingService mBillingService;
	/**
	 * Receives purchase and restore results from ResponseHandler, with which it is registered in
	 * onCreate.
	 */
	private LabelboxPurchaseObserver mLabelboxPurchaseObserver;
	
	/* Dialog Values */
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	private static final int DIALOG_MARKET_NOT_INSTALLED = 4;
	private static final int DIALOG_MARKET_VERSION_TOO_LOW = 3;
	/** Called when the activity is first created. */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Initialize preferences variables
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPreferencesEditor = sharedPreferences.edit();

		// Initialize stripes
		addStripes((LinearLayout) findViewById(R.id.stripesLayout));

		// Initialize imageView
		imageView = (LabelboxImageView) findViewById(R.id.imageView);

		// Tutorial picture shown until the user picks a photo; mImageLoaded stays false meanwhile.
		imageView.setImageBitmap(BitmapFactory.decodeResource(this
				.getResources(), R.drawable.tutorial));

		((DummyEditText) findViewById(R.id.e)).setBinder(imageView);

		// Initialize bottomPanel and buttons
		bottomPanel = ((Panel) findViewById(R.id.bottomPanel));
		// Panel open and close events toggle drawing on the image view and forward the panel
		// animation to it.
		bottomPanel.setOnPanelListener(this);
		cameraButton = ((ImageView) findViewById(R.id.cameraButton));
		saveButton = ((ImageView) findViewById(R.id.saveButton));
		uploadButton = ((ImageView) findViewById(R.id.uploadButton));
		steplyButton = ((ImageView) findViewById(R.id.steplyButton));

		// 127 of 255 shows the buttons as disabled until a photo is loaded, though their click
		// handlers still also check isImageSelected.
		saveButton.setAlpha(127);
		uploadButton.setAlpha(127);

		cameraButton.setOnClickListener(onClickListener);
		steplyButton.setOnClickListener(onClickListener);
		saveButton.setOnClickListener(onClickListener);
		uploadButton.setOnClickListener(onClickListener);

		// Initialize accelerometer
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Only looked up here; the listener is registered in onResume and removed in onPause.
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		// Initialize Dialog
		confirmationDialog = new AlertDialog.Builder(this).create();
		// Built once and reused for every shake; its two buttons share dialogListener, which acts
		// only on the positive one.
		confirmationDialog.setMessage(getResources().getString(
				R.string.confirmation_dialog_message));
		confirmationDialog.setButton(Dialog.BUTTON_POSITIVE, getResources()
				.getString(R.string.confirmation_dialog_button_positive),
				dialogListener);
		confirmationDialog.setButton(Dialog.BUTTON_NEGATIVE, getResources()
				.getString(R.string.confirmation_dialog_button_negative),
				dialogListener);

		// Initialize residual variables
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Stored in the static field for use outside this class.
		display = getWindowManager().getDefaultDisplay();

		// Initialize Google Billing
		mHandler = new Handler();
		mLabelboxPurchaseObserver = new LabelboxPurchaseObserver(mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(this);
		// Registration must happen before any billing request so responses reach the observer.
		ResponseHandler.register(mLabelboxPurchaseObserver);

		// If the app is launched for the first time, start restore transactions
		// throw dialog if the initial billing check fails
		if (sharedPreferences.getBoolean("first_launch", true)) {
			// On first launch, a device where billing support cannot be confirmed gets the
			// cannot-connect dialog; otherwise past purchases are restored and come back through
			// onPurchaseStateChange.
			if (!mBillingService.checkBillingSupported()) {
				showDialog(DIALOG_CANNOT_CONNECT_ID);
			} else {
				Log.d(TAG, "Restore Transactions");
				mBillingService.restoreTransactions();
			}
			// Cleared whatever the outcome, so the check and restore run only once per set of
			// preferences.
			sharedPreferencesEditor.putBoolean("first_launch", false);
			sharedPreferencesEditor.commit();
			
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sampling runs only while the activity is in the foreground; onPause unregisters it.
		sensorManager.registerListener(this, accelerometer,
				SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the billing service connection made through setContext in onCreate.
		mBillingService.unbind();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a camera capture sets imageUri, so nothing is saved when none has been started.
		if (imageUri != null)
			outState.putString("imageUri", imageUri.toString());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A Uri already set on this instance takes precedence over the saved one.
		if (imageUri == null && savedInstanceState.getString("imageUri") != null)
			imageUri = Uri.parse(savedInstanceState.getString("imageUri"));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri uri = null;

		// Any result other than RESULT_OK, such as a cancelled picker, leaves the current image
		// and state unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case SELECT_LIBRARY:
				// Get the image from data
				uri = data.getData();
				break;
			case SELECT_CAMERA:
				// Get the image from stored URI
				uri = imageUri;
				break;
			}

			// Rotation state is reset before it is recomputed for the new photo.
			img_orient = 0;
			isRotated = false;
			
			// Now we need to set the GUI ImageView Image
			String[] projection = { MediaStore.Images.ImageColumns.DATA,
					MediaStore.Images.ImageColumns.ORIENTATION };
			// Asks the media store for the file path and its stored orientation in degrees.
			Cursor cursor = managedQuery(uri, projection, "", null, null);
			String img_path = null;
			// If the query returns no cursor, no row or no path column, img_path stays null and
			// img_orient stays 0.
			if (cursor != null) {
				if (cursor.moveToFirst()
						&& cursor.getColumnIndex(MediaStore.Images.Media.DATA) != -1) {
					img_path = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.DATA));

					img_orient = cursor
							.getInt(cursor
									.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
				}
				cursor.close();
			}
			// The cursor is closed by hand above, so the activity must stop managing it.
			stopManagingCursor(cursor);
			// With no path from the media store (a file manager's file Uri), the Uri's own path is
			// read.
			if (img_path == null)
				img_path = uri.getPath();

			// EXIF orientation stays 0 when the tag is missing or the file cannot be read.
			int orientation = 0;

			try {
				ExifInterface exif = new ExifInterface(img_path);
				orientation = exif
						.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Decoded downsampled to about screen size by getBitmapImage, which returns null on
			// failure.
			Bitmap bmp = getBitmapImage(img_path);
			// A file that does not decode leaves the previous image on the board.
			if (bmp == null) {
				Toast.makeText(this, "This file is not supported", Toast.LENGTH_LONG).show();
				return;
			}

			// Frees the previous displayed bitmap once the next one is decoded.
			if (rotatedBMP != null)
				rotatedBMP.recycle();

			// With no EXIF tag, a landscape bitmap whose media store orientation is 0 or 180 gets
			// 90 more degrees and is marked rotated: a 3264x2448 photo at 0 degrees is shown at
			// 90. With any EXIF tag the photo is always turned 90, and isRotated stays false only
			// for the tags ROTATE_90 and ROTATE_270.
			if (orientation == 0) {
				if (bmp.getWidth() > bmp.getHeight() && img_orient % 180 == 0) {
					img_orient = img_orient + 90;
					isRotated = true;
				}
			} else {
				img_orient = 90;

				if (orientation != ExifInterface.ORIENTATION_ROTATE_90
						&& orientation != ExifInterface.ORIENTATION_ROTATE_270) {
					isRotated = true;
				} else {
					isRotated = false;
				}
			}

			// Create a copy of bitmap with the correct rotation
			Matrix mat = new Matrix();
			// Rotates by img_orient degrees; createBitmap with filtering builds the new bitmap
			// that is shown and later recycled.
			mat.preRotate(img_orient);
			rotatedBMP = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp
					.getHeight(), mat, true);
			imageView.setImageDrawable(new BitmapDrawable(getResources(),
					rotatedBMP));
			// Resets the view's state for the new photo.
			imageView.resetLabelboxImageView();
			System.gc();
			// Enables the save and upload buttons visually now that a photo exists.
			saveButton.setAlpha(255);
			uploadButton.setAlpha(255);

			mImageLoaded = true;
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Do something here if sensor accuracy changes.
	}

	/**
	 * Shake detection: samples are taken at most every 100 ms, and speed is the change in x+y+z
	 * divided by elapsed milliseconds, times 10000. A sum that changes by 20 over 100 ms gives 20
	 * / 100 * 10000 = 2000, above 1800, so the dialog opens.
	 */
	public void onSensorChanged(SensorEvent event) {
		// Many sensors return 3 values, one for each axis.
		if ((event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
				&& (event.values.length >= 3)) {
			long curTime = System.currentTimeMillis();
			if ((curTime - lastUpdate) > 100) {
				long diffTime = (curTime - lastUpdate);
				lastUpdate = curTime;

				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];
				float speed = Math.abs(x + y + z - last_x - last_y - last_z)
						/ diffTime * 10000;
				if (speed > FORCE_THRESHOLD) {
					// Opens the dialog only when it is not already up and a real photo is loaded;
					// the view first finishes any pending input.
					if (!confirmationDialog.isShowing() && mImageLoaded) {
						imageView.finishInput();
						confirmationDialog.show();
					}
				}

				// Last values are updated on every accepted sample, whether or not a shake was
				// detected.
				last_x = x;
				last_y = y;
				last_z = z;
			}
		}
	}

	/**
	 * Clears existing previews first, so it can be called again after a purchase to rebuild them
	 * without locks.
	 */
	private void addStripes(LinearLayout stripesLayout) {
		if (stripesLayout.getChildCount() > 0)
			stripesLayout.removeAllViews();

		for (int i = 0; i < stripesName.length; i++)
			addStripe(stripesLayout, i);
	}

	/**
	 * Builds one tape preview as a RelativeLayout: a hole image on top, the body with the style
	 * name drawn down it, a gradient shadow strip, the tail with a blurred shadow, and a lock when
	 * the style is not yet available. Its view id is idx, which the click listener uses to index
	 * the style arrays.
	 */
	private void addStripe(LinearLayout stripesLayout, int idx) {
		RelativeLayout.LayoutParams stripeLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		RelativeLayout stripe = new RelativeLayout(this);

		stripe.setId(idx);
		stripe.setLayoutParams(stripeLayoutParams);
		stripe.setBackgroundColor(Color.TRANSPARENT);
		stripe.setPadding((int) getScaledUnit(8, DIP),
				(int) getScaledUnit(10, DIP), (int) getScaledUnit(8, DIP),
				(int) getScaledUnit(10, DIP));
		stripe.setClickable(true);
		stripe.setOnClickListener(stripeOnClickListener);

		// Header
		ImageView img_head = new ImageView(this);
		// Child ids use offsets 100, 1000 and 10000 so the relative layout rules below can refer
		// to head, body and tail; with 13 styles the ranges never overlap.
		img_head.setId(idx + 100);
		img_head.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		img_head.setPadding(0, 0, 0, 0);
		img_head.setImageBitmap(BitmapFactory.decodeResource(getResources(),
				R.drawable.tape_hole));

		RelativeLayout.LayoutParams headLayoutParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		headLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		stripe.addView(img_head, headLayoutParam);
		
		
		
		// Body
		ImageView img_body = new ImageView(this);
		img_body.setId(idx + 1000);
		img_body.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		img_body.setPadding(0, 0, 0, 0);

		// Looks up e.g. "drawable/steply_blue_body" by name; the name already holds the type, so
		// the type argument is null.
		Bitmap img_body_bmp = BitmapFactory.decodeResource(getResources(),
				getResources().getIdentifier(
						STRIPE_PATH
								+ stripesName[idx].toLowerCase().replace(" ",
										"_") + BODY, null, getPackageName()));

		Paint paint = new Paint();
		Path path = new Path();
		Canvas canvas = new Canvas();
		if (stripesShadowInfo[idx] != null)
			paint.setShadowLayer(stripesShadowInfo[idx].getShadowRadius() + 10,
					stripesShadowInfo[idx].getDx(), stripesShadowInfo[idx].getDy(),
					stripesShadowInfo[idx].getColor());

		// A mutable ARGB_8888 bitmap of the body's size is the canvas target: the body with its
		// shadow is drawn first, then the text.
		Bitmap img_body_shadow_bmp = Bitmap.createBitmap(img_body_bmp
				.getWidth(), img_body_bmp.getHeight(),
				Bitmap.Config.ARGB_8888);
		canvas.setBitmap(img_body_shadow_bmp);
		canvas.drawBitmap(img_body_bmp, 0, 0, paint);

		// Base size from R.array.fontSize at the same index, scaled by scaledDensity.
		int font_size = (int) (getResources().getIntArray(R.array.fontSize)[idx] * getResources()
				.getDisplayMetrics().scaledDensity);
		// Create the paint to be used with the label text
		Typeface tf = Typeface.createFromAsset(getAssets(), stripesFont[idx]);
		Paint paint_txt = new Paint();
		paint_txt.setColor(Color.rgb(stripesTextColor[idx][0], stripesTextColor[idx][1], stripesTextColor[idx][2]));
		paint_txt.setTypeface(tf);
		paint_txt.setTextAlign(Paint.Align.CENTER);
		paint_txt.setAntiAlias(true);
		paint_txt.setFakeBoldText(false);
		if (textShadowInfo[idx] != null)
			paint_txt.setShadowLayer(textShadowInfo[idx].getShadowRadius(), textShadowInfo[idx]
					.getDx(), textShadowInfo[idx].getDy(), textShadowInfo[idx].getColor());

		// Shrinks the font one step at a time until breakText says the whole name fits within the
		// body's height, or nothing fits. The size is decremented after each measure, so a name
		// fitting at 29 leaves font_size at 28.
		int max_len = 0;
		// Go through iteratively and find out the maximum number of characters
		// to display
		do {
			paint_txt.setTextSize(font_size);
			max_len = paint_txt.breakText(stripesName[idx], true, img_body_bmp
					.getHeight(), null);
			--font_size;
		} while (stripesName[idx].length() > max_len && max_len > 0);

		// Vertical line through the body's centre, so the text runs from top to bottom along the
		// tape.
		path.moveTo(img_body_shadow_bmp.getWidth() / 2, 0);
		path.lineTo(img_body_shadow_bmp.getWidth() / 2,
				img_body_shadow_bmp.getHeight());

		// The vertical offset is half the current size when it ended below the unscaled base
		// value, otherwise half the base value.
		if (font_size < getResources().getIntArray(R.array.fontSize)[idx]) {
			canvas.drawTextOnPath(
					stripesName[idx].substring(0, max_len), path, 0,
					font_size / 2.0f, paint_txt);
		} else {
			canvas.drawTextOnPath(
					stripesName[idx].substring(0, max_len), path, 0,
					getResources().getIntArray(R.array.fontSize)[idx] / 2.0f, paint_txt);
		} 

		img_body.setImageBitmap(img_body_shadow_bmp);

		RelativeLayout.LayoutParams bodyLayoutParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		bodyLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Body sits 5 dp below the top of the stripe, overlapping the head.
		bodyLayoutParam.topMargin = (int) (5 * getResources().getDisplayMetrics().density);
		stripe.addView(img_body, bodyLayoutParam);

		// The decoded body is no longer needed once drawn into its copy.
		img_body_bmp.recycle();
		System.gc();
		
		View shadow = new View(this);
		shadow.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		shadow.setBackgroundResource(R.drawable.tape_shadow_gradient);
		
						
		// Gradient strip 30 dp high, spanning the body's width and starting 3 dp below the top of
		// the head.
		RelativeLayout.LayoutParams shadowLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				(int)(30 * getResources().getDisplayMetrics().density));
		shadowLayoutParams.addRule(RelativeLayout.ALIGN_TOP, idx + 100);
		shadowLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, idx + 1000);
		shadowLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, idx + 1000);
		shadowLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		shadowLayoutParams.topMargin = (int) getScaledUnit(3, DIP);
		stripe.addView(shadow, shadowLayoutParams);
		
		// Tail
		ImageView img_tail = new ImageView(this);
		img_tail.setId(idx + 10000);
		img_tail.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		img_tail.setPadding(0, 0, 0, 0);

		Bitmap img_tail_bmp = BitmapFactory.decodeResource(getResources(),
				getResources().getIdentifier(
						STRIPE_PATH
								+ stripesName[idx].toLowerCase().replace(" ",
										"_") + TAIL, null, getPackageName()));

		paint = new Paint();

		// A SOLID blur of 1 dp around the tail's alpha makes its shadow; extractAlpha returns a
		// larger alpha-only bitmap and, in offsetXY, where it sits relative to the original.
		BlurMaskFilter blur = new BlurMaskFilter(
				getScaledUnit(1, DIP), BlurMaskFilter.Blur.SOLID);
		paint.setMaskFilter(blur);

		int[] offsetXY = new int[2];
		Bitmap img_tail_shadow_bmp = img_tail_bmp.extractAlpha(paint, offsetXY);

		// The alpha bitmap is copied to a mutable ARGB_8888 one so the original tail can be
		// painted over its own shadow.
		Bitmap tailWithShadow = img_tail_shadow_bmp.copy(Bitmap.Config.ARGB_8888,
				true);

		Log.d(TAG, "ScaledUnit: " + offsetXY[0] + ", " + offsetXY[1]);

		canvas = new Canvas(tailWithShadow);
		// x is shifted by the negated offset and y by the offset as returned: an offset of (-3,
		// -3) draws the tail at (3, -3).
		canvas.drawBitmap(img_tail_bmp, -offsetXY[0], offsetXY[1], null);

		img_tail.setImageBitmap(tailWithShadow);

		RelativeLayout.LayoutParams tailLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		tailLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		tailLayoutParams.addRule(RelativeLayout.BELOW, idx + 1000);
		stripe.addView(img_tail, tailLayoutParams);

		// Both source bitmaps are recycled; only tailWithShadow is kept, by the view.
		img_tail_bmp.recycle();
		img_tail_shadow_bmp.recycle();
		System.gc();

		// The lock sits at the right edge, aligned with the tail's bottom.
		if (!isAvailable[idx] && !sharedPreferences.getBoolean("isPurchased", false)) {
			// Lock
			ImageView lock = new ImageView(this);
			lock.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			lock.setPadding(0, 0, 0, 0);
			lock.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.lock));

			RelativeLayout.LayoutParams lockLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lockLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lockLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, idx + 10000);
			lockLayoutParams.topMargin = (int) (5 * getResources()
					.getDisplayMetrics().density);
			stripe.addView(lock, lockLayoutParams);
		}
		

		stripesLayout.addView(stripe);
	}

	/**
	 * Returns true only when external storage is mounted read-write; a read-only or any other
	 * state shows a toast and returns false.
	 */
	private Boolean checkStorage() {
		Boolean externalStorageAvailable;
		Boolean externalStorageWriteable;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			externalStorageAvailable = externalStorageWriteable = true;

		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			externalStorageAvailable = true;
			externalStorageWriteable = false;
			Toast
					.makeText(this,
							"Mounted Media is Read-only cannot store pictures",
							Toast.LENGTH_LONG).show();
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
			externalStorageAvailable = externalStorageWriteable = false;
			Toast
					.makeText(
							this,
							"Cannot store Images on SD Card. Disconnect SD card from USB and try again.",
							Toast.LENGTH_LONG).show();
		}
		return externalStorageAvailable && externalStorageWriteable;
	}

	/**
	 * Full-screen, untitled dialog from the iab layout; its buy button starts the purchase and
	 * then closes the dialog.
	 */
	public void showBuyDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.iab);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);

		Button buyButton = (Button) dialog.findViewById(R.id.buy);

		buyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				initiatePurchase();
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Checks the installed com.android.vending package: at or above the required version code it
	 * requests "cloth_labels", below it shows the version dialog, and if absent the not-installed
	 * dialog. The purchase result comes back through LabelboxPurchaseObserver, not here.
	 */
	public void initiatePurchase() {
		try {
			PackageInfo marketInfo = this.getPackageManager().getPackageInfo(
					"com.android.vending", 0);
			Log.d(TAG, Integer.toString(marketInfo.versionCode));
			// A false return from requestPurchase means the request could not be sent, shown as
			// the billing-not-supported dialog.
			if (marketInfo.versionCode >= 4002304) {
				Log.d(TAG, "Buying Cloth Labels");
				if (!mBillingService.requestPurchase("cloth_labels", null)) {
					showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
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
	 * Writes the view's drawing cache, cropped to the image bounds, as a JPEG at quality 95 under
	 * DCIM/Labelbox on external storage, replacing a file of the same name. Callers must enable
	 * the drawing cache first; an IOException from the stream goes to the caller, which shows the
	 * failure toast.
	 */
	public File saveImage(String name) throws IOException {
		File folder = new File(Environment.getExternalStorageDirectory(),
				LABELBOX_FOLDER_NAME);
		folder.mkdirs();

		File file = new File(folder, name);

		if (file.exists())
			file.delete();

		Rect bounds = imageView.getRealImageBounds();
		Bitmap tmp = imageView.getDrawingCache();
		Matrix mat = new Matrix();
		// Undoes the quarter turn applied at load time so the file keeps the photo's own
		// orientation.
		if (isRotated)
			mat.preRotate(-90);
		FileOutputStream out = new FileOutputStream(file);
		// Crop width and height are right minus left and bottom minus top of the bounds reported
		// by the view.
		Bitmap.createBitmap(tmp, bounds.left, bounds.top, bounds.right
				- bounds.left, bounds.bottom - bounds.top, mat, true).compress(
				Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		// Disables the cache the caller enabled before calling.
		imageView.setDrawingCacheEnabled(false);
		tmp.recycle();
		System.gc();

		return file;
	}

	class ImageViewOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// Every button first closes the bottom panel with animation.
			bottomPanel.setOpen(false, true);

			switch (v.getId()) {
			case R.id.cameraButton:
				// Item index 0 opens the gallery picker, index 1 the camera; any other index does
				// nothing.
				String[] choice = { "Library", "Camera" };

				AlertDialog.Builder builder = new AlertDialog.Builder(Labelbox.this);
				builder.setTitle(R.string.camera_button_title);
				builder.setItems(choice, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
						default:
							break;

						case 0:
							Intent lib = new Intent();
							lib.setType("image/*");
							lib.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(Intent.createChooser(lib,
									"Select Image"), SELECT_LIBRARY);
							break;

						case 1:
							// Camera capture needs writable storage; otherwise checkStorage has
							// shown a toast and nothing starts.
							if (checkStorage()) {
								Date now = Calendar.getInstance().getTime();
								SimpleDateFormat dateFormat = new SimpleDateFormat(
										"yyyyMMdd");
								SimpleDateFormat timeFormat = new SimpleDateFormat(
										"kkmmss");
								// Name is "labelbox_" + date (yyyyMMdd) + "_" + time (kkmmss,
								// hours 1 to 24) + ".jpg".
								String fileName = "labelbox_"
										+ dateFormat.format(now) + "_"
										+ timeFormat.format(now) + ".jpg";

								ContentValues values = new ContentValues();
								values.put(MediaStore.Images.Media.TITLE,
										fileName);
								values.put(MediaStore.Images.Media.DESCRIPTION,
										"Labelbox Image");
								// An empty media store row is created first; its Uri goes to the
								// camera as EXTRA_OUTPUT, and onActivityResult reads the photo
								// back from imageUri.
								imageUri = getContentResolver()
										.insert(
												
												MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
												values);

								Intent camera = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								camera.putExtra(MediaStore.EXTRA_OUTPUT,
										imageUri);
								camera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,
										1);
								startActivityForResult(camera, SELECT_CAMERA);
							}
							break;
						}
					}
				});
				builder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
				break;
			case R.id.saveButton:
				// Nothing is saved until the view reports a selected image.
				if (imageView.isImageSelected()) {
					try {
						// Must be enabled before saveImage reads getDrawingCache.
						imageView.setDrawingCacheEnabled(true);
						Date now = Calendar.getInstance().getTime();
						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"yyyyMMddkkmmss");
						String fileName = "labelbox_"
								+ dateFormat.format(now) + ".jpg";
						saveImage(fileName);
						Toast.makeText(v.getContext(),
								R.string.save_success_message,
								Toast.LENGTH_LONG).show();
						// A MEDIA_MOUNTED broadcast for the storage root prompts the media
						// scanner, so the new file shows up in the gallery.
						sendBroadcast(new Intent(
								Intent.ACTION_MEDIA_MOUNTED, Uri
										.parse("file://"
												+ Environment
														.getExternalStorageDirectory())));

					} catch (IOException e) {
						Toast.makeText(v.getContext(),
								R.string.save_failure_message,
								Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
				break;
			case R.id.uploadButton:
				if (imageView.isImageSelected()) {
					try {
						Date now = Calendar.getInstance().getTime();
						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"yyyyMMddkkmmss");
						String fileName = "labelbox_"
								+ dateFormat.format(now) + ".jpg";
						imageView.setDrawingCacheEnabled(true);
						// The image is saved locally first; its absolute path is what gets
						// uploaded.
						File image = saveImage(fileName);
						
						Steply.uploadPhoto(image.getAbsolutePath());
						
					} catch (IOException e) {
						Toast.makeText(v.getContext(),
								R.string.save_failure_message,
								Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
				break;
			case R.id.steplyButton:
				Steply.launch();
				break;
			}
		}
	}

	/**
	 * The view id is the style index set in addStripe; locked styles open the buy dialog, others
	 * become the style the image view uses.
	 */
	class StripeOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			bottomPanel.setOpen(false, true);
			if (!isAvailable[v.getId()] && !sharedPreferences.getBoolean("isPurchased", false))
				showBuyDialog();
			else
				imageView.setSelectedStripe(v.getId());
		}
	}

	class ConfirmationDialogOnClickListener implements DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			// Only the positive button acts: it removes all tapes, resets the view's buffer,
			// redraws and vibrates for one second.
			case Dialog.BUTTON_POSITIVE:
				imageView.clearStripes();
				imageView.resetBuffer();
				imageView.invalidate();
				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			    v.vibrate(1000);
			default:
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Intent settingsActivity = new Intent(this,
				Settings.class);
		startActivity(settingsActivity);
		return true;
	}

	@Override
	public void onAnimationBegin(Animation animation) {
		// Runs the panel's animation on the image view as well.
		imageView.startAnimation(animation);
	}

	@Override
	public void onPanelClosed(Panel panel) {
		// Drawing on the image is turned off while the panel is open and back on when it closes.
		imageView.allowDraw(true);
	}

	@Override
	public void onPanelOpened(Panel panel) {
		imageView.allowDraw(false);
	}

	/**
	 * Decodes the file twice: first bounds only, then with a power-of-two inSampleSize near the
	 * ratio of the larger image side to the larger screen side. A 3264-pixel side on an 800-pixel
	 * screen gives log(800/3264)/log(0.5) = 2.03, rounded to 2, so scale 4 and about 816 pixels.
	 * Returns null if the file is missing or does not decode.
	 */
	private Bitmap getBitmapImage(String img_path) {

		int scale = 1;
		Bitmap bmp = null;

		int size = 0;
		if (getResources().getDisplayMetrics().heightPixels > getResources()
				.getDisplayMetrics().widthPixels) {
			size = getResources().getDisplayMetrics().heightPixels;
		} else {
			size = getResources().getDisplayMetrics().widthPixels;
		}

		try {
			// Decode just the size
			BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
			// With inJustDecodeBounds only outWidth and outHeight are filled; no pixels are
			// loaded.
			boundsOptions.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(img_path);
			bmp = BitmapFactory.decodeStream(fis, null, boundsOptions);
			if (bmp != null) {
				bmp.recycle();
				bmp = null;
			}
			fis.close();

			// Images no larger than the screen keep scale 1.
			if (boundsOptions.outHeight > size || boundsOptions.outWidth > size) {
				scale = (int) Math
						.pow(
								2,
								(int) Math
										.round(Math.log(size
												/ (double) Math.max(boundsOptions.outHeight,
														boundsOptions.outWidth))
												/ Math.log(0.5)));
			}

			Log.d(TAG, "Size : " + size + " Scale: " + scale);
			// Do the actual decoding
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			decodeOptions.inSampleSize = scale;
			fis = new FileInputStream(img_path);
			bmp = BitmapFactory.decodeStream(fis, null, decodeOptions);
			fis.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bmp;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_CANNOT_CONNECT_ID:
			dialog = createDialog(R.string.cannot_connect_title,
					R.string.cannot_connect_message);
			break;
		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			dialog = createDialog(R.string.billing_not_supported_title,
					R.string.billing_not_supported_message);
			break;
		case DIALOG_MARKET_VERSION_TOO_LOW:
			dialog = createDialog(R.string.billing_not_supported_title,
					R.string.market_version_too_low_message);
			break;
		case DIALOG_MARKET_NOT_INSTALLED:
			dialog = createDialog(R.string.billing_not_supported_title,
					R.string.market_not_installed_message);
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Converts a unit count to pixels: 8 DIP at density 1.5 gives 12.0. An unknown unitType
	 * returns 0.
	 */
	private float getScaledUnit(int unit, int unitType) {
		float retValue = 0;
		switch (unitType) {
		case DIP:
			retValue = unit * getResources().getDisplayMetrics().density;
			break;
		case SIP:
			retValue = unit * getResources().getDisplayMetrics().scaledDensity;
			break;
		}

		return retValue;
	}

	private Dialog createDialog(int titleId, int messageId) {
		return ViewHelper.createDialog(this, titleId, messageId);
	}

	/**
	 * Reacts to billing results: only a completed "cloth_labels" purchase changes app state, the
	 * other callbacks log or show a dialog.
	 */
	private class LabelboxPurchaseObserver extends PurchaseObserver {

		public LabelboxPurchaseObserver(Handler handler) {
			super(Labelbox.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			Log.i(TAG, "supported: " + supported);
			// Shows the billing-not-supported dialog when the billing check reports no support.
			if (!supported)
				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {
			Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " "
					+ purchaseState);

			// Only the PURCHASED state for "cloth_labels" sets the flag; rebuilding the previews
			// removes their locks, and the click listener now lets them through.
			if (purchaseState == Consts.PurchaseState.PURCHASED
					&& "cloth_labels".equals(itemId)) {
				sharedPreferencesEditor.putBoolean("isPurchased", true);
				sharedPreferencesEditor.commit();
				addStripes((LinearLayout) findViewById(R.id.stripesLayout));
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			Log.d(TAG, request.mProductId + ": " + responseCode);
			// Only logs; the purchase itself is applied in onPurchaseStateChange.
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
			// Only logs; restored purchases arrive through onPurchaseStateChange.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.d(TAG, "completed RestoreTransactions request");
			} else {
				Log.d(TAG, "RestoreTransactions error: " + responseCode);
			}
		}
	}
}
