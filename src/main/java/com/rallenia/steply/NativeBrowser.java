/*
 * Shows a web page in a NativeWebView inside an Android activity and lets that page drive native
 * features through a JavaScript bridge. Through the bridge the page can open more browser
 * activities, pick or take a photo and upload it as a profile picture, and show dialogs, toasts,
 * menus and the clipboard. Intent extras set at launch decide whether the page counts as external
 * and which action bar buttons and menu items show. Those button strings are read one character
 * per button. Native events go back to the page as Steply.Core calls through executeJs, and every
 * instance finishes when the ACTION_FINISH broadcast arrives.
 */
package com.rallenia.steply;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.rallenia.steply.util.MultipartRequest;
import com.rallenia.steply.widget.NativeWebView;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.util.EntityUtils;

/**
 * The activity is its own listener for action bar clicks, for long clicks and for the image source
 * chooser, so onClick is overloaded for View and DialogInterface.
 */
public class NativeBrowser extends Activity implements View.OnClickListener,
		View.OnLongClickListener, DialogInterface.OnClickListener {
	private static final String TAG = "NativeBrowser";

	public static final String URL = "url";

	public static final String NO_ACTIONBAR = "no_actionbar";
	public static final String ACTIONBAR_BUTTONS = "actionbar_buttons";
	public static final String MENU_BUTTONS = "menu_buttons";
	/**
	 * A true EXTERNAL extra marks the page as external even when its URL does not start with
	 * "http".
	 */
	public static final String EXTERNAL = "external";
	/**
	 * Every instance registers for this action in onCreate, so one broadcast from exitSteply
	 * finishes all of them.
	 */
	public static final String ACTION_FINISH = "com.rallenia.steply.internal.kill";

	/**
	 * Ids passed to showDialog; both dialog kinds display mDialogMessage.
	 */
	public static final int DIALOG_LOADING = 0;
	public static final int DIALOG_ALERT = 1;

	// Marks a visible button in the button configuration strings.
	public static final char VISIBLE = '1';

	protected NativeWebView mWebView;
	protected BroadcastReceiver mReceiver;
	/**
	 * Created while the activity is built, so posted runnables run on the UI thread; the bridge
	 * uses it through getHandler.
	 */
	protected Handler mHandler = new Handler();

	/**
	 * Options menu flags, filled by selectOptionsMenuItems and applied each time
	 * onCreateOptionsMenu builds the menu; all start hidden.
	 */
	protected boolean mOptionsMenuRefresh = false;
	protected boolean mOptionsMenuHome = false;
	protected boolean mOptionsMenuFindFriends = false;
	protected boolean mOptionsMenuEditProfile = false;
	protected boolean mOptionsMenuMore = false;

	/**
	 * Context menu flags, set by selectContextMenuItems just before the menu is opened so it shows
	 * the items the page asked for.
	 */
	protected boolean mCtxMenuCopy = false;
	protected boolean mCtxMenuShare = false;
	protected boolean mCtxMenuReport = false;
	protected boolean mCtxMenuDelete = false;

	/**
	 * Text shared by both dialog kinds and read in onCreateDialog and onPrepareDialog, so
	 * setDialogMessage must run before showDialog.
	 */
	protected String mDialogMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Paired with unregisterReceiver in onDestroy.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};

		registerReceiver(mReceiver, new IntentFilter(ACTION_FINISH));

		initActivity();
	}

	protected void initActivity() {
		Intent intent = getIntent();

		setContentView(R.layout.steply_native_browser);

		String url = intent.getStringExtra(URL);
		boolean isExternal = intent.getBooleanExtra(EXTERNAL, false)
				|| (url != null && url.startsWith("http"));

		mWebView = (NativeWebView) findViewById(R.id.native_web_view);
		mWebView.setExternal(isExternal);
		mWebView.init();

		// This code exposes AndroidNative only to internal pages.
		if (!isExternal) {
			mWebView.addJavascriptInterface(
					new AndroidJavascriptInterface(this), "AndroidNative");
		}

		mWebView.loadUrl(url);

		// Lets openContextMenu(mWebView) show the photo menu over the web view.
		registerForContextMenu(mWebView);

		// With NO_ACTIONBAR true the whole bar is hidden, though its buttons are still wired
		// below.
		if (intent.getBooleanExtra(NO_ACTIONBAR, false)) {
			findViewById(R.id.actionbar).setVisibility(View.GONE);
		}

		initActionbar(intent.getStringExtra(ACTIONBAR_BUTTONS));

		// Only stores flags; the menu reads them when it is built.
		selectOptionsMenuItems(intent.getStringExtra(MENU_BUTTONS));

		findViewById(R.id.actionbar_logo).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						backToHome();
					}
				});
	}

	/**
	 * Listeners are always attached. Characters 0 to 3 of buttons stand for notification, camera,
	 * find friends and settings, so a non-null string needs at least four characters or charAt
	 * throws. Example: "0011" makes only find friends and settings visible, and the other views
	 * stay as the layout sets them.
	 */
	protected void initActionbar(String buttons) {
		findViewById(R.id.steply_notification).setOnClickListener(this);
		findViewById(R.id.steply_camera).setOnClickListener(this);
		findViewById(R.id.steply_find_friends).setOnClickListener(this);
		findViewById(R.id.steply_settings).setOnClickListener(this);
		findViewById(R.id.steply_close).setOnClickListener(this);

		if (buttons != null) {
			if (buttons.charAt(0) == VISIBLE) {
				findViewById(R.id.steply_actionbar_notification).setVisibility(
						View.VISIBLE);
			}

			if (buttons.charAt(1) == VISIBLE) {
				findViewById(R.id.steply_actionbar_camera).setVisibility(
						View.VISIBLE);
			}

			if (buttons.charAt(2) == VISIBLE) {
				findViewById(R.id.steply_actionbar_find_friends)
						.setVisibility(View.VISIBLE);
			}

			if (buttons.charAt(3) == VISIBLE) {
				findViewById(R.id.steply_actionbar_settings).setVisibility(
						View.VISIBLE);
			}
		}
	}

	/**
	 * Keeps the camera output URI if the activity is recreated while the camera app is in front,
	 * so onActivityResult can still find the picture.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (cameraImageUri != null) {
			outState.putString("imageUri", cameraImageUri.toString());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A URI already set in this instance wins over the saved one.
		if (cameraImageUri == null
				&& savedInstanceState.getString("imageUri") != null) {
			cameraImageUri = Uri
					.parse(savedInstanceState.getString("imageUri"));
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Tells the page that the activity has come back after being stopped.
		mWebView.executeJs("Steply.Core.restart()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers a destroy before initActivity found the web view.
		if (mWebView != null) {
			mWebView.executeJs("Steply.Core.exit()");
		}
		unregisterReceiver(mReceiver);
	}

	/**
	 * Find friends and settings hand the action to the page, and close broadcasts ACTION_FINISH.
	 */
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.steply_notification) {

		} else if (id == R.id.steply_camera) {

		} else if (id == R.id.steply_find_friends) {
			mWebView.executeJs("Steply.Core.startFindFriendsPage()");
		} else if (id == R.id.steply_settings) {
			mWebView.executeJs("Steply.Core.startUserSettingsPage()");
		} else if (id == R.id.steply_close) {
			exitSteply();
		}
	}

	/**
	 * Returning true marks every long click as handled.
	 */
	public boolean onLongClick(View v) {
		return true;
	}

	public NativeWebView getWebView() {
		return mWebView;
	}

	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * Starts a new instance on top of this one. menuButtons and actionbarButtons use the
	 * per-character strings read by selectOptionsMenuItems and initActionbar. url must not be
	 * null, because startsWith is called on it.
	 */
	public void startNativeBrowser(String url, String menuButtons,
			String actionbarButtons) {
		Intent intent = new Intent(this, NativeBrowser.class);

		intent.putExtra(URL, url);
		intent.putExtra(MENU_BUTTONS, menuButtons);
		intent.putExtra(ACTIONBAR_BUTTONS, actionbarButtons);
		// initActivity would infer this from the prefix anyway; the extra makes it explicit.
		if (url.startsWith("http")) {
			intent.putExtra(EXTERNAL, true);
		}

		this.startActivity(intent);
	}

	/**
	 * Hands the URL to whatever app handles ACTION_VIEW.
	 */
	public void startBrowser(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

		this.startActivity(intent);
	}

	/**
	 * Does nothing when no user is logged in. The flags clear every activity above an existing
	 * Main and deliver the intent to that Main instead of creating a new one.
	 */
	public void backToHome() {
		if (Steply.isUserLoggedIn()) {
			Intent intent = new Intent(this, Main.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);

			this.startActivity(intent);
		}
	}

	/**
	 * Finishes every registered instance, this one included.
	 */
	public void exitSteply() {
		Intent i = new Intent(ACTION_FINISH);
		sendBroadcast(i);
	}

	/*
	 * ================================
	 * ======== Native Photo ==========
	 * ================================
	 */
	protected final static int SELECT_LIBRARY = 0;
	/**
	 * These serve both as item indexes in IMAGE_SELECTOR_ITEMS and as request codes, so
	 * onActivityResult can tell the two sources apart.
	 */
	protected final static int SELECT_CAMERA = 1;

	protected final static String[] IMAGE_SELECTOR_ITEMS = { "Library",
			"Camera" };

	/**
	 * Set before the camera starts and read back in onActivityResult, because the picture is
	 * written to this URI given as EXTRA_OUTPUT.
	 */
	protected Uri cameraImageUri;

	/**
	 * Chooser taps call onClick(DialogInterface, int) with 0 for Library and 1 for Camera.
	 */
	public void startImageSelector(String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
				.setItems(IMAGE_SELECTOR_ITEMS, this)
				.setNegativeButton("Cancel", null)
				.show();
	}

	public void onClick(DialogInterface dialog, int item) {
		switch (item) {
		case SELECT_LIBRARY: {
			Intent intent = new Intent();

			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, "Select Image"),
					SELECT_LIBRARY);

			break;
		}
		case SELECT_CAMERA: {
			// The camera path inserts a MediaStore row on external storage, so an unmounted card
			// leads to an alert instead.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// Determine Uri of camera image to save.
				Date date = Calendar.getInstance().getTime();
				// kk gives the hour as 1 to 24; the name is "steply_" plus 14 digits plus ".jpg"
				// and is used only as the row title.
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyyMMddkkmmss");
				String newPicFile = "steply_" + dateFormat.format(date)
						+ ".jpg";

				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, newPicFile);
				values.put(MediaStore.Images.Media.DESCRIPTION, "Steply Image");
				// Creates the image row first so the camera app has a URI to write into.
				cameraImageUri = getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

				// Camera.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				startActivityForResult(intent, SELECT_CAMERA);
			} else {
				// The message is set first because the alert reads mDialogMessage when it is built
				// or prepared.
				setDialogMessage("Please insert an SD card before using the camera");
				showDialog(DIALOG_ALERT);
			}

			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed picks end here without any message.
		if (resultCode == RESULT_OK) {
			Uri imageUri = null;
			// Library picks carry their URI in data, while camera picks reuse the URI made before
			// the camera started.
			switch (requestCode) {
			case SELECT_LIBRARY:
				imageUri = data.getData();
				break;
			case SELECT_CAMERA:
				imageUri = cameraImageUri;
				break;
			default:
				return;
			}

			Log.d(TAG, "Got Image Uri: " + imageUri.toString());

			String path = "";
			String[] projection = { MediaStore.Images.Media.DATA,
					MediaStore.Images.ImageColumns.ORIENTATION };
			// Maps the content URI to a file path through the DATA column; ORIENTATION is
			// requested but never read.
			Cursor cursor = managedQuery(imageUri, projection, "", null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()
						&& cursor.getColumnIndex(MediaStore.Images.Media.DATA) != -1) {
					path = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
				}

				cursor.close();
			}

			// A null cursor skips the block above and leaves path empty.
			stopManagingCursor(cursor);

			Log.d(TAG, "Got Image Path: " + path);

			// A missing row or column leaves path empty, which ends with the cannot-load alert
			// instead of an upload.
			if (path == null || path.length() == 0) {
				setDialogMessage(getString(R.string.steply_cannot_load_image));
				showDialog(DIALOG_ALERT);
				return;
			}

			onImageSelected(path);
		}
	}

	/**
	 * Builds a multipart PUT to /account/update_profile_picture carrying the file as part
	 * user[profile_picture], then checks its size before uploading.
	 */
	public void onImageSelected(String path) {
		Log.d(TAG, " ===================== Path: " + path);

		MultipartRequest request = new MultipartRequest(
				"/account/update_profile_picture",
				MultipartRequest.PUT, true);

		// The guess comes only from the file name's extension; an unknown extension falls back to
		// image/jpeg.
		String mimeType = URLConnection.guessContentTypeFromName(path);
		if (mimeType == null) {
			mimeType = "image/jpeg";
		}

		FileBody content = new FileBody(new File(path),
				"profile_pic", mimeType, null);

		request.addPart("user[profile_picture]", content);

		Log.d(TAG,
				"Content Length: "
						+ Long.toString(request.getEntity().getContentLength()));

		// The limit applies to the whole multipart body, not just the file: 100 * 1024 = 102400
		// bytes, so a file just under that size may still be rejected once part headers are added.
		if (request.getEntity().getContentLength() > 100 * 1024) {
			setDialogMessage("The size of profile picture needs to be smaller than 100kB.");

			showDialog(DIALOG_ALERT);
		} else {
			new UploadImageTask().execute(request);
		}
	}

	/**
	 * Must be called before showDialog so the next dialog shows this text.
	 */
	public void setDialogMessage(String message) {
		mDialogMessage = message;
	}

	/**
	 * showDialog calls this only the first time an id is shown or after removeDialog; later shows
	 * reuse the dialog and get their message in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_LOADING:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(mDialogMessage);
			break;
		case DIALOG_ALERT:
			// Close removes the dialog rather than dismissing it, so the next alert is built
			// fresh.
			dialog = new AlertDialog.Builder(this).setTitle("Oops...")
					.setMessage(mDialogMessage)
					.setNegativeButton("Close", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(DIALOG_ALERT);
						}
					}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// A kept dialog is shown again: give it the current message.
		if (id == DIALOG_LOADING || id == DIALOG_ALERT) {
			((AlertDialog) dialog).setMessage(mDialogMessage);
		}
	}

	/*
	 * ================================
	 * ==== Async Image Uploading =====
	 * ================================
	 */
	private class UploadImageTask extends
			AsyncTask<MultipartRequest, Integer, Boolean> {
		/**
		 * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
		 */
		ProgressDialog dialog;

		/**
		 * Runs off the UI thread and returns true only when the server answers with a status below
		 * 300; any thrown error leads to false.
		 */
		@Override
		protected Boolean doInBackground(MultipartRequest... request) {
			try {
				try {
					final MultipartRequest req = request[0];
					final long totalSize = req.getEntity().getContentLength();
					req.setProgressListener(new MultipartRequest.CustomMultipartEntity.ProgressListener() {
						private int progress = 0;

						@Override
						public void transferred(long num) {
							// Example: 51200 of 102400 bytes sent gives 50; a value is published
							// only when it exceeds the last one, so repeats are dropped.
							int percent = (int) ((num * 100) / totalSize);
							if (percent > progress) {
								progress = percent;
								publishProgress(progress);
							}
						}
					});

					HttpResponse response = req.execute();
					HttpEntity res = response.getEntity();

					// toString reads the whole response body to log it.
					Log.d(TAG,
							"======================= Response: "
									+ EntityUtils.toString(res));
					return response.getStatusLine().getStatusCode() < 300;
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (Throwable e) {
				// ignore
			}

			return false;
		}

		@Override
		protected void onPreExecute() {
			// Back cancels the task without interrupting the upload, and the default back handling
			// closes the dialog.
			dialog = new ProgressDialog(NativeBrowser.this) {
				public void onBackPressed() {
					NativeBrowser.UploadImageTask.this.cancel(false);
					super.onBackPressed();
				}
			};

			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMessage("Uploading Image...");
			dialog.show();
		}

		/**
		 * Once the task is cancelled, progress no longer reaches the dialog.
		 */
		protected void onProgressUpdate(Integer... progress) {
			if (!isCancelled()) {
				dialog.setProgress(progress[0]);
			}
		}

		/**
		 * Success tells the page through Steply.Core.onImageUploaded, and failure shows the
		 * upload-fail alert. After cancel, AsyncTask calls onCancelled instead of this method.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();

			if (result) {
				mWebView.executeJs("Steply.Core.onImageUploaded()");
			} else {
				setDialogMessage(getString(R.string.steply_upload_fail));
				showDialog(DIALOG_ALERT);
			}
		}
	}

	/*
	 * ================================
	 * ========== Menu ==========
	 * ================================
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Rebuilt from the flags each time; with no MENU_BUTTONS extra, every item is hidden.
		MenuInflater inflater = new MenuInflater(this);

		inflater.inflate(R.menu.steply_main_menu, menu);

		menu.findItem(R.id.steply_refresh).setVisible(mOptionsMenuRefresh);
		menu.findItem(R.id.steply_home).setVisible(mOptionsMenuHome);
		menu.findItem(R.id.steply_find_friends).setVisible(
				mOptionsMenuFindFriends);
		menu.findItem(R.id.steply_edit_profile).setVisible(
				mOptionsMenuEditProfile);
		menu.findItem(R.id.steply_more).setVisible(mOptionsMenuMore);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		int id = item.getItemId();

		if (id == R.id.steply_refresh) {
			mWebView.executeJs("Steply.Core.refreshPage()");
		} else if (id == R.id.steply_home) {
			backToHome();
		} else if (id == R.id.steply_find_friends) {
			// "01000" shows only Home in the new instance.
			startNativeBrowser("file:///android_asset/steply/find_friends.html",
					"01000", null);
		} else if (id == R.id.steply_edit_profile) {
			// "11000" shows Refresh and Home.
			startNativeBrowser("file:///android_asset/steply/edit_profile.html",
					"11000", null);
		} else if (id == R.id.steply_more) {
			startNativeBrowser(
					"file:///android_asset/steply/user_settings.html", "01000",
					null);
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	/**
	 * Characters 0 to 4 stand for refresh, home, find friends, edit profile and more, so a
	 * non-null string needs five characters. Null keeps the current flags.
	 */
	public void selectOptionsMenuItems(String buttons) {
		if (buttons != null) {
			mOptionsMenuRefresh = (buttons.charAt(0) == VISIBLE);
			mOptionsMenuHome = (buttons.charAt(1) == VISIBLE);
			mOptionsMenuFindFriends = (buttons.charAt(2) == VISIBLE) ? true
					: false;
			mOptionsMenuEditProfile = (buttons.charAt(3) == VISIBLE) ? true
					: false;
			mOptionsMenuMore = (buttons.charAt(4) == VISIBLE);
		}
	}

	/*
	 * ================================
	 * ======= Context Menu =======
	 * ================================
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = new MenuInflater(this);

		inflater.inflate(R.menu.steply_photo_menu, menu);

		menu.findItem(R.id.steply_copy).setVisible(mCtxMenuCopy);
		menu.findItem(R.id.steply_share).setVisible(mCtxMenuShare);
		menu.findItem(R.id.steply_report).setVisible(mCtxMenuReport);
		menu.findItem(R.id.steply_delete).setVisible(mCtxMenuDelete);
	}

	/**
	 * Each item passes its index 0 to 3 to the page, in the same order as the
	 * selectContextMenuItems positions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;
		int id = item.getItemId();

		if (id == R.id.steply_copy) {
			mWebView.executeJs("Steply.Core.onContextItemSelected(0)");
		} else if (id == R.id.steply_share) {
			mWebView.executeJs("Steply.Core.onContextItemSelected(1)");
		} else if (id == R.id.steply_report) {
			mWebView.executeJs("Steply.Core.onContextItemSelected(2)");
		} else if (id == R.id.steply_delete) {
			mWebView.executeJs("Steply.Core.onContextItemSelected(3)");
		} else {
			ret = super.onContextItemSelected(item);
		}

		return ret;
	}

	public void openContextMenu() {
		openContextMenu(mWebView);
	}

	/**
	 * Characters 0 to 3 stand for copy, share, report and delete, and items must be non-null with
	 * at least four characters. Example: "1001" offers copy and delete.
	 */
	public void selectContextMenuItems(String items) {
		mCtxMenuCopy = (items.charAt(0) == VISIBLE);
		mCtxMenuShare = (items.charAt(1) == VISIBLE);
		mCtxMenuReport = (items.charAt(2) == VISIBLE);
		mCtxMenuDelete = (items.charAt(3) == VISIBLE);
	}

	/*
	 * ================================
	 * ==== Utilities ===
	 * ================================
	 */
	public void copyToClipboard(String text) {
		// This ClipboardManager from android.text handles plain text only.
		ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(text);
	}

	public void shareText(String text, String title) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		
		startActivity(Intent.createChooser(intent, title));
	}

	public void showToast(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * Called through the bridge once the page reports it has loaded, making the web view visible.
	 */
	public void onPageFinished() {
		mWebView.setVisibility(View.VISIBLE);
	}

	/*
	 * ================================
	 * = Android Javascript Interface =
	 * ================================
	 */
	public static class AndroidJavascriptInterface {
		private static final String TAG = "AndroidJavascriptInterface";

		/**
		 * Bridge exposed to internal pages as AndroidNative. WebView calls its methods off the UI
		 * thread, which is why UI work is posted with runOnUiThread or the activity's handler.
		 */
		protected NativeBrowser mBrowser;

		/**
		 * Leaves mBrowser null, so the methods below would fail on it.
		 */
		public AndroidJavascriptInterface() {

		}

		public AndroidJavascriptInterface(NativeBrowser browser) {
			mBrowser = browser;
		}

		/**
		 * The shorter overloads pass null, which leaves the menu hidden and the action bar as the
		 * layout sets it.
		 */
		public void startActivity(String url) {
			startActivity(url, null, null);
		}
		
		public void startActivity(String url, String menuButtons) {
			startActivity(url, menuButtons, null);
		}
		
		public void startActivity(String url, String menuButtons, String actionbarButtons) {
			mBrowser.startNativeBrowser(url, menuButtons, actionbarButtons);
		}

		public void startImageSelector(final String title) {
			mBrowser.runOnUiThread(new Runnable() {
				public void run() {
					mBrowser.startImageSelector(title);
				}
			});
		}

		public void exitActivity() {
			mBrowser.finish();
		}

		public void visitUrl(String url) {
			mBrowser.startBrowser(url);
		}

		/**
		 * The message is set inside the runnable so it is in place when the dialog is built or
		 * prepared.
		 */
		public void showLoadingDialog(final String message) {
			mBrowser.runOnUiThread(new Runnable() {
				public void run() {
					mBrowser.setDialogMessage(message);
					mBrowser.showDialog(DIALOG_LOADING);
				}
			});
		}

		/**
		 * Removes rather than dismisses, so the next loading dialog is rebuilt with fresh text.
		 */
		public void dismissLoadingDialog() {
			mBrowser.runOnUiThread(new Runnable() {
				public void run() {
					mBrowser.removeDialog(DIALOG_LOADING);
				}
			});
		}

		public void showAlertDialog(final String message) {
			mBrowser.runOnUiThread(new Runnable() {
				public void run() {
					mBrowser.setDialogMessage(message);
					mBrowser.showDialog(DIALOG_ALERT);
				}
			});
		}

		public void dismissAlertDialog() {
			mBrowser.runOnUiThread(new Runnable() {
				public void run() {
					mBrowser.removeDialog(DIALOG_ALERT);
				}
			});
		}

		/**
		 * Posted through the activity's handler, which runs on the UI thread just as runOnUiThread
		 * does.
		 */
		public void focusWebView() {
			mBrowser.getHandler().post(new Runnable() {
				public void run() {
					mBrowser.getWebView().requestFocus(View.FOCUS_DOWN);
				}
			});
		}

		public void showSoftInput() {
			InputMethodManager imm = (InputMethodManager) mBrowser
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mBrowser.getWebView(), InputMethodManager.SHOW_IMPLICIT);
		}

		/**
		 * The flags are set before opening so onCreateContextMenu sees them.
		 */
		public void openContextMenu(final String buttons) {
			mBrowser.runOnUiThread(new Runnable() {
				public void run() {
					mBrowser.selectContextMenuItems(buttons);
					mBrowser.openContextMenu();
				}
			});
		}
		
		public void copyToClipboard(String text) {
			mBrowser.copyToClipboard(text);
		}
		
		public void shareText(String text, String title) {
			mBrowser.shareText(text, title);
		}

		public void toast(final String msg) {
			mBrowser.runOnUiThread(new Runnable() {
				public void run() {
					mBrowser.showToast(msg);
				}
			});
		}

		/**
		 * Posted to the UI thread because onPageFinished changes view visibility.
		 */
		public void onPageFinished() {
			mBrowser.getHandler().post(new Runnable() {
				public void run() {
					mBrowser.onPageFinished();
				}
			});
		}
	}
}
