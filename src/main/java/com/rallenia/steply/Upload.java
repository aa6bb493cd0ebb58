/*
 * Upload screen for one picture passed in as a "fileUri" extra. It shows a downsampled thumbnail,
 * takes a description and a choice of extra services to share to, then hands the file to
 * UploadService and closes. A service shows a checkbox when the user profile already holds a value
 * for it, or a configure button otherwise; that button opens the server's connect page in an
 * embedded WebView, with the stored login supplied for HTTP auth. Closing the WebView reloads the
 * profile through LoadUserProfileTask, so newly connected services turn into checkboxes. A
 * logged-out user is sent to SplashScreen first, and onResume decides whether to stay.
 */
package com.rallenia.steply;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.rallenia.steply.model.SteplyUser;
import com.rallenia.steply.upload.UploadService;

public class Upload extends Activity implements View.OnClickListener {

	private static final String TAG = "upload activity";
	static final int PROGRESS_DIALOG = 0;
	static final int WEB_PROGRESS_DIALOG = 1;
	/**
	 * Holds the local file path taken from the incoming URI, not the URI itself; initUpload passes
	 * it to the service under "fileUri".
	 */
	private String mFileUri;
	private WebView mWebView;
	private Handler mUiHandler = new Handler();
	/**
	 * True from launchWebPage until the first page finishes loading, so that one load can drop the
	 * WebView history.
	 */
	private boolean mLaunch;

	static final int PICK_IMAGE_REQUEST = 0; // request code
	/**
	 * Target shortest side, in pixels, for the thumbnail decode in loadImage.
	 */
	static final int THUMB_SIDE = 200;

	/**
	 * True only between onCreate and the first onResume. It lets onResume tell the first resume,
	 * which happens while the login screen is being opened, from the resume after coming back from
	 * it.
	 */
	private boolean isInit;

	final Activity activity = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isInit = true;
		setContentView(R.layout.steply_upload);

		findViewById(R.id.steply_close).setVisibility(View.GONE);

		loadImage();

		Button b = (Button) findViewById(R.id.upload_button);
		b.setOnClickListener(this);

		b = (Button) findViewById(R.id.cancel_button);
		b.setOnClickListener(this);

		b = (Button) findViewById(R.id.config_facebook);
		b.setOnClickListener(this);

		b = (Button) findViewById(R.id.config_tumblr);
		b.setOnClickListener(this);

		b = (Button) findViewById(R.id.config_twitter);
		b.setOnClickListener(this);

		b = (Button) findViewById(R.id.config_weibo);
		b.setOnClickListener(this);

		b = (Button) findViewById(R.id.config_posterous);
		b.setOnClickListener(this);

		b = (Button) findViewById(R.id.config_flickr);
		b.setOnClickListener(this);

		// SplashScreen started with closeAfterLogin finishes itself once the user is logged in,
		// which brings the user back here.
		if (!NetworkUtil.isLoggedIn(getApplicationContext())) {
			Intent i = new Intent(this, SplashScreen.class);
			i.putExtra("closeAfterLogin", true);
			startActivity(i);
		} 

	}

	@Override
	public void onResume() {
		super.onResume();

		// Example: when logged out at start, the first resume only clears isInit. If the user
		// comes back from the splash still logged out, isInit is false and the activity finishes.
		// Once logged in, each resume reloads the profile behind a progress dialog.
		if (!NetworkUtil.isLoggedIn(getApplicationContext())) {
			if (!isInit)
				finish();
			else
				isInit = false; // login not complete, call onResume again
		} else {
			if (isInit) {
				isInit = false; // reset flag
			}
			showDialog(PROGRESS_DIALOG);
			// Retrieve user setting
			new LoadUserProfileTask().execute();
		}
	}

	private void loadImage() {

		Bundle bundle = getIntent().getExtras();
		if (bundle == null) { // is null when activity restart by system
			// force to exit
			finish();
		} else {

			getContentResolver();
			// Only the path part of the parsed "fileUri" extra is used, so it must name a file on
			// local storage.
			Uri inputUri = Uri.parse(bundle.getString("fileUri"));

			// decode to reduce memory
			String filePath = inputUri.getPath();
			BitmapFactory.Options op = new BitmapFactory.Options();
			// This first decode only reads the picture's dimensions into op; it returns no bitmap.
			op.inJustDecodeBounds = true;
			Bitmap b = BitmapFactory.decodeFile(filePath, op);

			int bound = Math.min(op.outHeight, op.outWidth);
			// Example: a 1200x1600 picture gives bound 1200 and inSampleSize 6, asking the decoder
			// for about a 6-fold reduction on each side. A picture under 200 pixels gives 0, which
			// the decoder treats as full size.
			op.inSampleSize = bound / THUMB_SIDE;
			op.inJustDecodeBounds = false;

			b = BitmapFactory.decodeFile(filePath, op);

			// A failed decode shows an error toast and finishes the activity.
			if (b == null) {
				Toast.makeText(getApplicationContext(), getString(R.string.steply_cannot_load_image), Toast.LENGTH_LONG).show();
				this.finish();
			}

			ImageView iv = (ImageView) findViewById(R.id.upload_thumb);
			iv.setImageBitmap(b);

			mFileUri = filePath;
		}
	}

	private void loadAdditionalShare() {
		// Runs after LoadUserProfileTask's profile request succeeds and reads each service's value
		// from the current user's additional-share settings.
		SteplyUser user = ((SteplyApplication) getApplicationContext()).getCurrentUser();

		setShareOption(user.getAdditionalShare().getFacebook(), R.id.config_facebook, R.id.upload_facebook);
		setShareOption(user.getAdditionalShare().getTwitter(), R.id.config_twitter, R.id.upload_twitter);
		setShareOption(user.getAdditionalShare().getTumblr(), R.id.config_tumblr, R.id.upload_tumblr);
		setShareOption(user.getAdditionalShare().getWeibo(), R.id.config_weibo, R.id.upload_weibo);
		setShareOption(user.getAdditionalShare().getFlickr(), R.id.config_flickr, R.id.upload_flickr);
		setShareOption(user.getAdditionalShare().getPosterous(), R.id.config_posterous, R.id.upload_posterous);
	}

	/**
	 * A null or empty value means the service is not connected, so its configure button shows and
	 * its checkbox is hidden. Any other value hides the button and shows the checkbox already
	 * checked, so connected services are shared by default.
	 */
	public void setShareOption(String value, int configId, int uploadId) {
		boolean notConfigured = (value == null || value.equals(""));

		CheckBox cb = (CheckBox) findViewById(uploadId);
		View v = findViewById(configId);

		if (!notConfigured) {
			v.setVisibility(View.INVISIBLE);
			cb.setVisibility(View.VISIBLE);
			cb.setChecked(true);
		} else {
			v.setVisibility(View.VISIBLE);
			cb.setVisibility(View.INVISIBLE);
		}
	}

	private void initUpload() {

		Intent uploadServiceIntent = new Intent(this, UploadService.class);
		String description = ((EditText) findViewById(R.id.description)).getText().toString();
		// The checked services become bit flags through computeShareBit and are sent under
		// "additionShare".
		int shareBit = computeShareBit();
		Log.d(TAG, "shareBit " + shareBit);
		uploadServiceIntent.putExtra("fileUri", mFileUri);
		uploadServiceIntent.putExtra("description", description);
		uploadServiceIntent.putExtra("credential", NetworkUtil.getCredential(getApplicationContext()));
		uploadServiceIntent.putExtra("additionShare", shareBit);
		// The service does the actual upload, so the upload carries on after onClick finishes this
		// activity.
		startService(uploadServiceIntent);

		Toast.makeText(getApplicationContext(), getString(R.string.steply_upload_progress), Toast.LENGTH_LONG).show();
	}

	public void onClick(View v) {

		int viewId = v.getId();

		// Upload starts the service and closes at once; cancel just closes.
		if (viewId == R.id.upload_button) {
			initUpload();
			finish();
		} else if (viewId == R.id.cancel_button) {
			finish();
		} else if (viewId == R.id.config_facebook) {
			// Each configure button opens that service's connect path; launchWebPage swaps the
			// fixed host prefix for the configured server URL.
			launchWebPage("http://photos.example:80/oauth2s/facebook/new");
		} else if (viewId == R.id.config_twitter) {
			launchWebPage("http://photos.example:80/twitter/oauth/new");
		} else if (viewId == R.id.config_tumblr) {
			launchWebPage("http://photos.example:80/tumblr/oauth/new");
		} else if (viewId == R.id.config_weibo) {
			launchWebPage("http://photos.example:80/weibo/oauth/new");
		} else if (viewId == R.id.config_flickr) {
			launchWebPage("http://photos.example:80/flickr/auth/new");
		} else if (viewId == R.id.config_posterous) {
			launchWebPage("http://photos.example:80/posterous/auth/new");
		} else if (viewId == R.id.webview_close) {
			closeWebView();
		}

	}

	private void closeWebView() {
		findViewById(R.id.webview_container).setVisibility(View.GONE);
		// Clearing content and history keeps the next launch from showing, or going back to, this
		// page.
		mWebView.clearView();
		mWebView.clearHistory();

		// reload setting
		showDialog(PROGRESS_DIALOG);
		// The profile is reloaded so a service connected in the WebView now shows as a checked
		// box.
		new LoadUserProfileTask().execute();
	}

	private void launchWebPage(String url) {
		// Every connect path starts with the same host prefix, which is replaced here with the
		// server URL held by Steply.
		url = url.replace("http://photos.example:80", Steply.getInstance().getServerUrl());
		Log.d(TAG, "launch " + url);
		activity.setProgressBarVisibility(true);

		// Any earlier WebView is dropped and the container emptied, so each launch gets a fresh
		// view inflated into the container.
		mWebView = null;
		LinearLayout container = (LinearLayout) findViewById(R.id.webview_container);
		container.removeAllViews();
		LayoutInflater vi = (LayoutInflater) (getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		View v = vi.inflate(R.layout.steply_upload_webview, container);

		WebView wv = (WebView) v.findViewById(R.id.webview);
		wv.setWebViewClient(new ConfigureWebViewClient());
		wv.setWebChromeClient(new ConfigureWebChromeClient());
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setSupportZoom(true);
		wv.getSettings().setBuiltInZoomControls(true);
		// JavaScript and zoom are on for the connect pages, and password saving by the WebView is
		// off.
		wv.getSettings().setSavePassword(false);
		wv.requestFocus(View.FOCUS_DOWN);

		Button b = (Button) v.findViewById(R.id.webview_close);
		b.setOnClickListener(this);

		mWebView = wv;

		container.setVisibility(View.VISIBLE);
		container.invalidate();
		
		SharedPreferences setting = getApplicationContext().getSharedPreferences(NetworkUtil.PREF, Context.MODE_PRIVATE);
		String username = setting.getString("username", "");
		String password = setting.getString("password", "");

		// Marks a fresh launch, so onPageFinished clears the history after the first page and Back
		// then closes the view instead of returning to an earlier page.
		mLaunch = true;
		mWebView.clearView();
		// The login from NetworkUtil's preferences is stored for the target host under realm
		// "Application", where onReceivedHttpAuthRequest looks it up when the server asks for
		// auth.
		mWebView.setHttpAuthUsernamePassword(Uri.parse(url).getHost(), "Application", username, password);
		mWebView.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			LinearLayout container = (LinearLayout) findViewById(R.id.webview_container);
			// ignore if webview not visible
			if (mWebView != null && container.getVisibility() == View.VISIBLE) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
					return true;
				} else {
					closeWebView();
					return true;
				}
			}
		}
		// If it wasn't the Back key or there's no web page history, bubble up
		// to the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

	private int computeShareBit() {
		// Each checked box ORs in its mask from Constant.SHARE_MASKS by position: facebook 0,
		// twitter 1, tumblr 2, weibo 3, flickr 4, posterous 5. Example: only facebook and weibo
		// checked gives SHARE_MASKS[0] | SHARE_MASKS[3].
		int shareBit = 0;
		shareBit |= shareBitFromCB(R.id.upload_facebook, 0);
		shareBit |= shareBitFromCB(R.id.upload_twitter, 1);
		shareBit |= shareBitFromCB(R.id.upload_tumblr, 2);
		shareBit |= shareBitFromCB(R.id.upload_weibo, 3);
		shareBit |= shareBitFromCB(R.id.upload_flickr, 4);
		shareBit |= shareBitFromCB(R.id.upload_posterous, 5);
		return shareBit;
	}

	private int shareBitFromCB(int id, int pos) {
		CheckBox cb = (CheckBox) findViewById(id);
		// An unchecked box contributes 0, leaving the other bits untouched.
		return cb.isChecked() ? Constant.SHARE_MASKS[pos] : 0;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;
		switch (id) {
		case PROGRESS_DIALOG:
			dialog = new ProgressDialog(this);
			dialog.setMessage("Loading user setting...");
			break;
		case WEB_PROGRESS_DIALOG:
			dialog = new ProgressDialog(this);
			dialog.setMessage("Loading...");
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	private class ConfigureWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {

		}
	}

	private class ConfigureWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link and redirect loads in this same WebView, so the connect flow stays inside
			// the embedded view.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Posted through mUiHandler so the top_loading indicator is changed on the main
			// thread.
			mUiHandler.post(new Runnable() {
				public void run() {
					showLoading();
				}
			});
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Only the first finished page after a launch clears the history.
			if (mLaunch) {
				mLaunch = false;
				view.clearHistory();
			}
			mUiHandler.post(new Runnable() {
				public void run() {
					hideLoading();
				}
			});

		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			Log.d(TAG, host + " " + realm);
			// Uses the login stored for the challenged host and realm; when no pair is found, the
			// request is not answered here.
			String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
			if (credentials != null && credentials.length == 2)
				handler.proceed(credentials[0], credentials[1]);
		}

	}

	private class LoadUserProfileTask extends AsyncTask<Boolean, Object, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// A null error from NetworkUtil.getUserProfile counts as success.
			String error = NetworkUtil.getUserProfile(getApplicationContext());

			return error == null;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// On success the share options are filled in and the dialog removed. On failure a
			// connection error is shown and the activity closes, since no share settings could be
			// loaded.
			mUiHandler.post(new Runnable() {

				public void run() {
					if (result) {
						loadAdditionalShare();
						dismissDialog(PROGRESS_DIALOG);

					} else {
						Toast.makeText(Upload.this, getString(R.string.steply_cannot_connect_to_server), Toast.LENGTH_LONG).show();
						dismissDialog(PROGRESS_DIALOG);
						finish();
					}
				}
			});
		}
	}

	public void showLoading() {
		findViewById(R.id.top_loading).setVisibility(View.VISIBLE);
	}

	public void hideLoading() {
		findViewById(R.id.top_loading).setVisibility(View.INVISIBLE);
	}

}
