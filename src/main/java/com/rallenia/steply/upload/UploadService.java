/*
 * Runs photo uploads in the background as a started Android service and reports them in one
 * status-bar notification, id 243. Each start intent's extras bundle (fileUri, description,
 * credential, additionShare) goes through addImage onto an UploadImagesTask. That task uploads
 * bundles one at a time through NetworkUtil.upload and publishes start and finish to change the
 * notification text. A receiver registered on first start moves the progress bar from percent
 * broadcasts, and once the queue drains the notification is cancelled a second later.
 */
package com.rallenia.steply.upload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.rallenia.steply.NetworkUtil;
import com.rallenia.steply.R;
import com.rallenia.steply.SteplyMain;

import java.util.concurrent.ConcurrentLinkedQueue;

public class UploadService extends Service{
	private static final String TAG = "UploadService";
	private UploadImagesTask mTask = null;
	private Notification mNotification = null;
	private final IBinder mBinder = new UploadServiceBinder(); 
	private NotificationProgressUpdateReceiver mUpdateReceiver = null;
	/**
	 * Created with the service on the main thread, so the delayed cancel posted from the
	 * background thread runs there.
	 */
	private Handler closeNotificationHandler = new Handler();
	
	public class UploadServiceBinder extends Binder {
		UploadService getService(){
			return UploadService.this;
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onStart(Intent intent, int startid){
		if(intent != null){
			Bundle bundle = intent.getExtras();
			if(bundle != null){
				addImage(bundle);
			}
			// The null check registers the receiver only once across repeated starts; onDestroy
			// unregisters it.
			if(mUpdateReceiver == null){
				mUpdateReceiver = new NotificationProgressUpdateReceiver();
				IntentFilter filter = new IntentFilter(NetworkUtil.UPLOAD_PROGRESS_UPDATE);
				registerReceiver(mUpdateReceiver, filter);        
			}
		}
	}
	
	@Override
	public void onDestroy(){
		if(mUpdateReceiver != null){
			unregisterReceiver(mUpdateReceiver);
		}
		super.onDestroy();
	}
	
	public class NotificationProgressUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			// Broadcasts that arrive before addImage has built the notification are dropped.
			// percent is drawn against a maximum of 100, and every notify and cancel uses id 243,
			// so they all address one notification.
			if(mNotification != null){
				Bundle bundle = intent.getExtras();
				if(bundle != null && bundle.containsKey("percent")){
					RemoteViews contentView = mNotification.contentView;
					contentView.setProgressBar(R.id.prgNotification, 100, bundle.getInt("percent"), false);					
					mNotification.contentView = contentView;
					NotificationManager notificationManager =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.notify(243, mNotification);
				}
			}
		}
	};
	
	public void addImage(Bundle uploadInfo){
		// An AsyncTask can execute only once, so a finished task is replaced. While it runs, the
		// bundle is appended to its queue, which its loop or, once that has ended, onPostExecute takes.
		if(mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED){
			mTask = new UploadImagesTask();
			mTask.addImage(uploadInfo);
			mTask.execute();
		}else{
			mTask.addImage(uploadInfo);
		}
		
		// Built once and reused for every later upload; it is not shown until a start or percent
		// update calls notify.
		if(mNotification == null){
			int icon = R.drawable.steply_icon;        // icon from resources
			CharSequence tickerText = getString(R.string.steply_upload_progress);              // ticker-text
			long when = System.currentTimeMillis();         // notification time
			mNotification = new Notification(icon, tickerText, when);
			
			Context context = getApplicationContext();      // application Context
			CharSequence contentTitle = "Steply notification";  // message title
			CharSequence contentText = "";      // message text
			
			Intent notificationIntent = new Intent(this, SteplyMain.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
	
			// setLatestEventInfo also sets contentIntent; the custom layout is assigned after it
			// so that it replaces the default content view.
			mNotification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.steply_native_upload_notification);
			contentView.setImageViewResource(R.id.image, R.drawable.notification_icon);
			contentView.setTextViewText(R.id.text, getString(R.string.steply_uploading_to_steply));
			mNotification.contentView = contentView;
		}
	}
	private class UploadImagesTask extends AsyncTask<Void, String, Object> {
	    private ConcurrentLinkedQueue<Bundle> mUploads = null;
	    
		@Override
		protected Object doInBackground(Void... arg0) {
			// The head is only peeked while uploading and is removed after finish, so a bundle
			// stays queued while it is sent. mUploads is never null here because the service adds
			// a bundle before execute.
			while(mUploads.size() > 0){
				Bundle uploadInfo = mUploads.peek();
				if(uploadInfo != null){
					publishProgress("start");
					int additionShare = uploadInfo.getInt("additionShare", 0);
					
					NetworkUtil.upload(uploadInfo.getString("fileUri"), uploadInfo.getString("description"), uploadInfo.getString("credential"), additionShare, getApplicationContext());
					publishProgress("finish");
					mUploads.remove();
				}
			}			
			// Runs once the queue is empty, leaving the finish text visible for about a second.
			closeNotificationHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					NotificationManager notificationManager =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(243);					
				}
			}, 1000);
			return null;
		}
	    protected void onProgressUpdate(String... s) {
	    	if(s.length > 0){
	    		String status = s[0];
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    			// start resets only the text, so the bar keeps its previous value, such as 100
    			// from the last finish, until the next percent broadcast.
    			if(status.equals("start")){
	    			
    		    	if(mNotification != null){
    		    		mNotification.contentView.setTextViewText(R.id.text, getString(R.string.steply_upload_progress));
    		    		notificationManager.notify(243, mNotification);
    		    	}
    			}else if(status.equals("finish")){
    		    	if(mNotification != null){
    		    		mNotification.contentView.setTextViewText(R.id.text, getString(R.string.steply_upload_finish));
    		    		mNotification.contentView.setProgressBar(R.id.prgNotification, 100, 100, false);
    		    		notificationManager.notify(243, mNotification);		    		
    		    	}
    			}else if(status.equals("fail")){
    		    	if(mNotification != null){
    		    		mNotification.contentView.setTextViewText(R.id.text, getString(R.string.steply_upload_fail));
    		    		notificationManager.notify(243, mNotification);
    		    	}	    			
    			}
	    	}
	    }
	    protected void onPostExecute(Object result) {
	    	// Bundles added after the loop's last check are still queued: a new task takes them.
	    	mTask = null;
	    	// With mTask already cleared, the first call here starts a fresh task and later calls
	    	// append to that one, not to this queue, which the loop is still iterating.
	    	for(Bundle bundle : mUploads){
	    		UploadService.this.addImage(bundle);
	    	}
	    }	
	    
	    public void addImage(Bundle bundle){
	    	if(mUploads == null){
	    		mUploads = new ConcurrentLinkedQueue<Bundle>();
	    	}
    		mUploads.add(bundle);
	    }
	}
}
