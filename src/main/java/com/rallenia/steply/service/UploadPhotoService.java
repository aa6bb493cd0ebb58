/*
 * Runs as an IntentService worker. For each queued intent it reads the image path, orientation,
 * description and a share-flag string, shrinks the photo so its longest side is at most 800
 * pixels, and applies the rotation. It then writes the photo as a JPEG into the cache directory
 * and posts it with the share flags through MultipartRequest. A custom-layout ongoing notification
 * stays up during the transfer, and its progress bar is refreshed from the entity's byte-counting
 * listener; afterwards it is cancelled and replaced by a success or failure notification. The
 * notification fields are set at the start of each onHandleIntent call, and both the listener and
 * notifyFailure rely on that setup having run.
 */
package com.rallenia.steply.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.widget.RemoteViews;

import com.rallenia.steply.R;
import com.rallenia.steply.util.MultipartRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;

public class UploadPhotoService extends IntentService {
	/**
	 * Keys of the extras read from the incoming intent; the orientation extra is a string of whole
	 * degrees and the share options extra a string of flag characters.
	 */
	public final static String IMAGE_PATH = "imageUri";
	public final static String IMAGE_ORIENTATION = "imageOrie";
	public final static String SHARE_OPTIONS = "shareOptions";
	/**
	 * Character that marks a share flag as on; each position of the share options string is
	 * compared against it.
	 */
	public final static char SHARE = '1';
	public final static String DESCRIPTION = "description";
	
	private static final String TAG = "UploadPhotoService";
	/**
	 * Set anew in every onHandleIntent call and shared with the progress listener and
	 * notifyFailure, which run later on the same worker thread.
	 */
	NotificationManager mNotificationManager;
	Notification mNotification;
	RemoteViews mContentView;
		
	/**
	 * Separate ids keep the ongoing, success and failure notifications independent, so cancelling
	 * id 0 leaves an earlier success or failure entry in place.
	 */
	public final static int ONGOING_NOTIFICATION_ID = 0;
	public final static int SUCCESS_NOTIFICATION_ID = 1;
	public final static int FAILURE_NOTIFICATION_ID = 2;
	
	public final static String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
	
	public UploadPhotoService() {
		super("UploadPhotoService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		mNotification = new Notification(R.drawable.steply_notification_icon, "Uploading to Steply", System.currentTimeMillis());
		
		// Placeholder PendingIntent with an empty Intent for the notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
		        new Intent(), 0);
		mNotification.setLatestEventInfo(getApplicationContext(), "Steply Notification", "", contentIntent);

				
		mContentView = new RemoteViews(getPackageName(), R.layout.steply_upload_notification);
		mNotification.contentView = mContentView;	
		// Both flags keep the in-progress notification from being dismissed by the user; only the
		// cancel calls below remove it.
		mNotification.flags |= Notification.FLAG_NO_CLEAR;
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		
		String imagePath=intent.getStringExtra(IMAGE_PATH);
		String imageOrientation=intent.getStringExtra(IMAGE_ORIENTATION);
		
		String description=intent.getStringExtra(DESCRIPTION);
		String shareOptions=intent.getStringExtra(SHARE_OPTIONS);
		
		// The share options string must be non-null and hold at least six characters, since
		// positions 0 to 5 are read here and again when the form fields are added.
		if(shareOptions.charAt(0) == SHARE) {
			Log.d(TAG, "======================== Should Share To Facebook");			
		}
		if(shareOptions.charAt(1) == SHARE) {
			Log.d(TAG, "======================== Should Share To Twitter");			
		}
		if(shareOptions.charAt(2) == SHARE) {
			Log.d(TAG, "======================== Should Share To Tumblr");			
		}
		if(shareOptions.charAt(3) == SHARE) {
			Log.d(TAG, "======================== Should Share To Posterous");			
		}
		if(shareOptions.charAt(4) == SHARE) {
			Log.d(TAG, "======================== Should Share To Flickr");			
		}
		if(shareOptions.charAt(5) == SHARE) {
			Log.d(TAG, "======================== Should Share To Weibo");			
		}

		MultipartRequest multipartRequest = new MultipartRequest("/photos/upload", MultipartRequest.POST);
		HttpResponse response;
		try {
			String fileName = URLConnection.guessContentTypeFromName(imagePath);
			multipartRequest.addPart("description", new StringBody(description, "text/plain", Charset.forName("UTF-8")));
			
			// Scale and save to cache
			Bitmap image = BitmapFactory.decodeFile(imagePath);
			// decodeFile gives null for a missing or unreadable image; throwing IOException sends
			// that case to the same failure notification as a network error.
			if(image == null) {
				throw new IOException("Cannot decode " + imagePath);
			}
			int originalWidth = image.getWidth();
			int originalHeight = image.getHeight();
			int scaledWidth = originalWidth;
			int scaledHeight = originalHeight;

			// Example: a 1600x1200 photo takes the first branch and becomes 800x600, and a
			// 600x1000 photo takes the second and becomes 480x800 (800/1000*600). Images with no
			// side above 800 keep their size and their bitmap.
			float maxSide = 800.0f;
			float longestSide = Math.max(originalWidth,originalHeight);
			if(longestSide>maxSide) {// scale
				if(originalWidth > originalHeight) {
					scaledWidth = (int) maxSide;
					scaledHeight = (int) (maxSide/originalWidth*originalHeight);
				} else {
					scaledHeight = (int) maxSide;
					scaledWidth = (int) (maxSide/originalHeight*originalWidth);
				}
				
				image = Bitmap.createScaledBitmap(image, scaledWidth, scaledHeight, true);
			}
			// Rotation is skipped for a missing or "0" orientation. The scaled width and height
			// serve as the source region and always equal the bitmap's size: after scaling they
			// are its new size, and otherwise they still hold the original size.
			if(imageOrientation!=null && !imageOrientation.equals("0")){
				Matrix matrix = new Matrix(); 
				int degrees = Integer.parseInt(imageOrientation);
				matrix.setRotate(degrees);
				image = Bitmap.createBitmap(image, 0, 0, scaledWidth, scaledHeight, matrix, true);
			}
			
			
			// The compressed copy always goes to the same cache file, which is replaced on each
			// upload; IntentService handles intents one at a time, so two uploads never write it
			// at once.
			File cacheImage = new File(getCacheDir(), "upload.jpg");
			if(!cacheImage.exists()) {
				// Do nothing
			} else {
				cacheImage.delete();
			}
			FileOutputStream out = new FileOutputStream(cacheImage);
			image.compress(Bitmap.CompressFormat.JPEG, 95, out);
			out.close();
			
			// The name sent with the image part is six random characters from CHARS (36^6 possible
			// names), independent of the cache file's own name.
			fileName = "";
			Random rand = new Random();
			for(int i=0;i<6;i++) {
				fileName += CHARS.charAt(rand.nextInt(CHARS.length()));
			}
			multipartRequest.addPart("image", new FileBody(cacheImage, fileName, "image/jpeg", null));
						
			// Each flag equal to SHARE adds a form field with value 1; unset flags add no field at
			// all.
			if(shareOptions.charAt(0) == SHARE) {
				multipartRequest.addPart("share_to_facebook", new StringBody("1", "text/plain", Charset.forName("UTF-8")));
			}
			if(shareOptions.charAt(1) == SHARE) {
				multipartRequest.addPart("share_to_twitter", new StringBody("1", "text/plain", Charset.forName("UTF-8")));
			}
			if(shareOptions.charAt(2) == SHARE) {
				multipartRequest.addPart("share_to_tumblr", new StringBody("1", "text/plain", Charset.forName("UTF-8")));
			}
			if(shareOptions.charAt(3) == SHARE) {
				multipartRequest.addPart("share_to_weibo", new StringBody("1", "text/plain", Charset.forName("UTF-8")));
			}
			if(shareOptions.charAt(4) == SHARE) {
				multipartRequest.addPart("share_to_flickr", new StringBody("1", "text/plain", Charset.forName("UTF-8")));
			}
			if(shareOptions.charAt(5) == SHARE) {
				multipartRequest.addPart("share_to_posterous", new StringBody("1", "text/plain", Charset.forName("UTF-8")));
			}

			// The total length is read only after every part is added, since each added part
			// changes it; it is the denominator for the percentage below.
			final long totalSize = multipartRequest.getEntity().getContentLength();
			multipartRequest.setProgressListener(new MultipartRequest.CustomMultipartEntity.ProgressListener() {
				private int progress = 0;
				@Override
				public void transferred(long num) {
					// num is the cumulative byte count. Example: 520000 of 1000000 bytes gives 52.
					// The bar is updated only when the percentage has risen by more than 2 since
					// the last update, so an upload makes at most about 33 notify calls.
					int percent = (int) ((num * 100) / totalSize);
					if(percent - progress > 2) {
						progress = percent;
						mContentView.setProgressBar(R.id.progress_bar, 100, progress, false);
						mNotificationManager.notify(ONGOING_NOTIFICATION_ID, mNotification);
					}
				}
				
			});
			
			// Posted before execute so the notification exists while the body is written; the
			// listener's updates repost it under the same id.
			mNotificationManager.notify(ONGOING_NOTIFICATION_ID, mNotification);
			response = multipartRequest.execute();
			mNotificationManager.cancel(ONGOING_NOTIFICATION_ID);
			
			HttpEntity entity = response.getEntity();
			// Reading the body to a string consumes the entity. The status is checked afterwards,
			// and any code of 300 or above becomes an IOException so that it reaches
			// notifyFailure.
			Log.d(TAG, "======================= Response: " + EntityUtils.toString(entity));
			if(response.getStatusLine().getStatusCode() >= 300) {
				throw new IOException("Server answered " + response.getStatusLine());
			}
			
			Notification notification = new Notification(R.drawable.steply_notification_icon, "Successfully Uploaded to Steply", System.currentTimeMillis());
			PendingIntent successIntent = PendingIntent.getActivity(this, 0,
			        new Intent(), 0);
			notification.setLatestEventInfo(getApplicationContext(), "Steply", "Successfully Uploaded to Steply", successIntent);
			// DEFAULT_ALL adds the default sound, vibration and lights; FLAG_AUTO_CANCEL removes
			// the entry when the user taps it.
			notification.defaults |= Notification.DEFAULT_ALL;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			mNotificationManager.notify(SUCCESS_NOTIFICATION_ID, notification);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			notifyFailure();
		} catch (IOException e) {
			e.printStackTrace();
			notifyFailure();
		}
	}

	// Ends the ongoing notification and tells the user the upload failed.
	private void notifyFailure() {
		// The failure can be raised during execute, after the ongoing notification was posted, so
		// it is cancelled here. This needs mNotificationManager, which onHandleIntent sets before
		// its try block.
		mNotificationManager.cancel(ONGOING_NOTIFICATION_ID);
		Notification notification = new Notification(R.drawable.steply_notification_icon, getString(R.string.steply_upload_fail), System.currentTimeMillis());
		PendingIntent failureIntent = PendingIntent.getActivity(this, 0,
		        new Intent(), 0);
		notification.setLatestEventInfo(getApplicationContext(), "Steply", getString(R.string.steply_upload_fail), failureIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(FAILURE_NOTIFICATION_ID, notification);
	}
}
