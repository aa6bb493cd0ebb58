/*
 * Shows a user's photos as a four-column thumbnail grid and pages in more of them as the user
 * scrolls, while subclasses supply the photo-list JSON and the user. initView reuses a list cached
 * in the activity's preferences, or else calls refresh, which starts a LoadPhotoListTask for the
 * first page and a profile task. Each list task changes mPhotoList on the UI thread, and its
 * onPostExecute calls updateGrid, which sizes the grid and starts LoadImageGridThumbsTask to cache
 * thumbnails. mPhotoList is one instance shared by the adapter and both tasks. A non-null
 * mPhotoListTask marks a page load in flight, and mLastLoadPid stops loadMore from asking twice
 * for the page after the same photo.
 */
package com.rallenia.steply;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.rallenia.steply.model.SteplyImage;
import com.rallenia.steply.model.SteplyPhoto;
import com.rallenia.steply.model.SteplyUser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public abstract class PhotoGridActivity extends Activity {
    private static final String TAG = "PhotoGridActivity";
    /**
     * Age in milliseconds after which the cached JSON is fetched again: 1000 * 3600 * 24 =
     * 86,400,000, one day.
     */
    private static final long CACHE_TIMEOUT = 1000 * 3600 * 24;
    
    /* Dialogs */
    private static final int DIALOG_ERR = 3;
    
    /* Configurations */
    protected static int PER_PAGE = 32;
    /**
     * loadMore refuses only once the list holds more than LIMIT photos, so with full 32-photo
     * pages five pages reach 160, a sixth still loads (192), and then paging stops.
     */
    protected static int LIMIT = 160;
    
    /* Private members */
    private List<SteplyPhoto> mPhotoList;
    private PhotoListAdapter mAdapter;
    /**
     * Non-null while a page request runs; loadMore will not start another until onPostExecute or
     * onPause sets it back to null.
     */
    private LoadPhotoListTask mPhotoListTask;
    private LoadImageGridThumbsTask mThumbsTask;
    private ProfileActivity.LoadProfileTask mProfileTask;
    private String mFailMsg;
    /**
     * Pid of the last photo that loadMore paged from; refresh and onPause reset it so the same
     * page can be asked for again.
     */
    private String mLastLoadPid;

    /**
     * Gets an empty message from the adapter when the last cell is drawn, or from the profile
     * scroll view when it reaches the bottom; the handler belongs to the UI thread that built the
     * activity, so loadMore runs there.
     */
    private Handler mLoadMoreHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            loadMore();
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before initView because initGrid hands this same instance to the adapter, and
        // the tasks later change it in place.
        mPhotoList = new ArrayList<SteplyPhoto>();
        initView(savedInstanceState);
    }
    
    /**
     * A cancelled AsyncTask never reaches onPostExecute, so the list task field and mLastLoadPid
     * are cleared here; otherwise loadMore would stay blocked, or would skip the interrupted page,
     * after resuming.
     */
    @Override
    public void onPause() {
        if (mThumbsTask != null && !mThumbsTask.isCancelled()) {
            mThumbsTask.cancel(true);
        }
        if (mProfileTask != null && !mProfileTask.isCancelled()) {
            mProfileTask.cancel(true);
        }
        if (mPhotoListTask != null && !mPhotoListTask.isCancelled()) {
            mPhotoListTask.cancel(true);
            mPhotoListTask = null;
            mLastLoadPid = null;
        }
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * getPreferences is keyed by the concrete activity class, so each grid subclass keeps its own
     * cached JSON, time and username.
     */
    protected void initView(Bundle savedInstanceState) {
        Log.d(TAG, "initView "+this.toString());
        setContentView(R.layout.steply_grid_view);
        SteplyUser user = getUser();
        
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        String json = settings.getString("localJSON", "");
        long timestamp = settings.getLong("localJSONtime", 0);
        String cachedUsername = settings.getString("localUsername", "");
        String currentUsername = user.getUserName();
        
        initGrid();
        // The cache is used only if it is non-empty, was saved less than CACHE_TIMEOUT ago and
        // belongs to the current username; for example, a list saved at 10:00 is reused until
        // 10:00 the next day.
        if (json.equals("") || timestamp+CACHE_TIMEOUT < System.currentTimeMillis() 
                || !cachedUsername.equals(currentUsername)) {
            refresh(savedInstanceState);
        } else {
            mPhotoList.addAll(NetworkUtil.parsePhotoList(json));            
        }
        // Runs on both paths. On the refresh path the list is still empty, so this first shows the
        // empty state, and the list task calls updateGrid again when it finishes.
        updateGrid();
    }
    
    /**
     * Starts over from the first page: the running thumbnail and list tasks are cancelled because
     * the list is about to be replaced, and the loading indicator is shown on the root if there is
     * one, else on the profile host.
     */
    protected void refresh(Bundle savedInstanceState) {
        if (mThumbsTask != null) {
            mThumbsTask.cancel(true);
        }
        mLastLoadPid = null;
        Log.d(TAG, "refresh");
        SteplyMain root = getRootActivity();
        ProfileActivity pa = getProfileActivity();
        if (root != null) {
            root.showLoading();
        } else if (pa != null) {
            pa.showLoading();
        }
        if (mPhotoListTask != null) {
            mPhotoListTask.cancel(true);
        }
        mPhotoListTask = new LoadPhotoListTask();
        // No max pid, PER_PAGE photos, cache true and reload true, so the first page replaces the
        // whole list and is written to preferences.
        mPhotoListTask.execute(null, PER_PAGE, true, true);
        
        if (mProfileTask != null) {
            mProfileTask.cancel(true);
        }

        // Given the profile host as the second argument, the task refreshes the host's header;
        // with only this activity it posts nothing.
        mProfileTask = new ProfileActivity.LoadProfileTask();
        if (pa != null) {
            mProfileTask.execute(this, pa, root);            
        } else {
            mProfileTask.execute(this);
        }
    }
    
    /**
     * Returns while mPhotoListTask is set or the list exceeds LIMIT. The list task clears that
     * field in onPostExecute, once the list is updated.
     */
    protected void loadMore() {
        if (mPhotoListTask != null || mPhotoList.size() > LIMIT)
            return;
        // The task is created before the pid check and dropped if there is nothing new to ask for:
        // an empty list, or the same last pid as the previous request because that page added
        // nothing.
        mPhotoListTask = new LoadPhotoListTask();
        String lastPid = null;
        if (mPhotoList.size() > 0) {
            lastPid = mPhotoList.get(mPhotoList.size()-1).getPid();
        }
        if (lastPid == null || lastPid.equals(mLastLoadPid)) {
            mPhotoListTask = null;
            return;
        }
        mLastLoadPid = lastPid;
        SteplyMain root = getRootActivity();
        ProfileActivity pa = getProfileActivity();
        if (root != null) {
            root.showLoading();
        } else if (pa != null) {
            pa.showLoading();
        }
        Toast.makeText(this, getString(R.string.steply_loading), 
                Toast.LENGTH_SHORT).show();
        // Only three arguments, so reload stays false: the page is appended after the current
        // photos and is not written to the cache.
        mPhotoListTask.execute(lastPid, PER_PAGE, false);
    }
    
    /**
     * Inside a profile tab the adapter gets no handler and the host's scroll view triggers paging
     * at the bottom; elsewhere the adapter itself signals when the last cell is bound.
     */
    private void initGrid() {
        Log.d(TAG, "initGrid");
        GridView gridview = (GridView) findViewById(R.id.gridview);
        ProfileActivity pa = getProfileActivity();
        if (pa != null) {
            mAdapter = new PhotoListAdapter(this, mPhotoList, null);
            pa.getScrollView().setReachBottomHandler(mLoadMoreHandler);
        } else {
            mAdapter = new PhotoListAdapter(this, mPhotoList, mLoadMoreHandler);
        }
        gridview.setAdapter(mAdapter);
        
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A position equal to the list size asks for more; any other position stores that
                // photo as current on the application object and opens ViewSinglePhoto.
                if (position == mPhotoList.size()) {
                    loadMore();
                } else {
                    ((SteplyApplication)getApplicationContext()).setCurrentPhoto(mPhotoList.get(position));
                    Intent intent;
                    Activity root = getRootActivity();
                    if (root != null) {
                        intent = new Intent(root.getBaseContext(), ViewSinglePhoto.class);
                    } else {
                        intent = new Intent(getBaseContext(), ViewSinglePhoto.class);
                    }
                    
                    intent = new Intent(getApplicationContext(), ViewSinglePhoto.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Redraws the grid, resizes it to fit every row when updateGridHeight allows, then restarts
     * the thumbnail task over the current list.
     */
    private void updateGrid() {
        Log.d(TAG, "updateGrid");
        GridView gridview = (GridView) findViewById(R.id.gridview);
        mAdapter.notifyDataSetChanged();
        // Hides the spinner and shows the empty text; the thumbnail task started below shows the
        // spinner again in its onPreExecute.
        findViewById(R.id.steply_grid_loading).setVisibility(View.INVISIBLE);
        findViewById(R.id.grid_empty_text).setVisibility(View.VISIBLE);
        if (updateGridHeight()) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float item_height = 82;
            float textview_height=25;
            float scale = metrics.density;
            int image_height = (int) (item_height*scale+0.5f);
            // Four thumbnails per row
            int num_rows = (mPhotoList.size()+3)/4;
            LinearLayout.LayoutParams lp 
                = (LinearLayout.LayoutParams)gridview.getLayoutParams();
            // Heights are in dp scaled to pixels, and +0.5 rounds to the nearest pixel; for 3 rows
            // at density 1.5 this is (82*3+25)*1.5+0.5 = 407.
            lp.height = (int) ((item_height * num_rows + textview_height) * scale + 0.5f);
            Log.d(TAG, "lp.height "+lp.height);
            gridview.setLayoutParams(lp);
        }
        
        if (mThumbsTask != null) {
            mThumbsTask.cancel(true);
        }
        mThumbsTask = new LoadImageGridThumbsTask();
        mThumbsTask.execute(this);
    }

    /**
     * Hook for subclasses: returning false leaves the grid's layout height as it is.
     */
    protected boolean updateGridHeight() {
        return true;
    }
    
    /**
     * Hooks that return the host activities; null means there is no host on which to show or hide
     * loading.
     */
    protected SteplyMain getRootActivity() { return null;}
    protected ProfileActivity getProfileActivity() { return null;}
    /**
     * Runs on the list task's background thread; max_pid is null for the first page and otherwise
     * the pid of the current last photo.
     */
    protected abstract String getPhotoListJSON(String max_pid, int count);
 
	public abstract SteplyUser getUser();

    /**
     * DIALOG_ERR shows mFailMsg, and OK clears that message and finishes this activity; any other
     * id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog err_dialog = null;
        AlertDialog.Builder builder;
        switch(id) {
        case DIALOG_ERR:
            builder = new AlertDialog.Builder(this);
            builder.setMessage(mFailMsg)
            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mFailMsg = null;
                    finish();
                }
            });
            err_dialog = builder.create();
            break;
        default:
            break;
        }
        return err_dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.default_menu, menu);
        return true;
    }

    /**
     * Reload restarts from the first page; logout clears the session on the application, opens
     * SplashScreen and finishes this activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch(item.getItemId()) {
        case R.id.reload:
            refresh(null);
            ret = true;
            break;
        case R.id.logout:
            ((SteplyApplication)getApplicationContext()).logout();
            Intent intent;            
            intent = new Intent(getBaseContext(), SplashScreen.class);
            startActivity(intent);
            finish();
            ret = true;
            break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }
    
    /* Async tasks */
    private class LoadImageGridThumbsTask
        extends AsyncTask<Activity, Object, Object> {
        /**
         * mPhotos is a copy made on the UI thread in onPreExecute, so the background loop reads a
         * list the list task cannot change; mSize is its length.
         */
        int mSize;
        List<SteplyPhoto> mPhotos;
        
        @Override
        protected Object doInBackground(Activity... params) {
            // Only the copy taken in onPreExecute is covered. Photos added during the run wait for
            // the next task, which updateGrid starts.
            if (params.length >= 1) {
                Log.d(TAG, "loadImageGridThumbsTask");
                mSize = mPhotos.size();
                Activity activity = params[0];
                Log.d(TAG, mSize+" "+mAdapter.getCount());
                // Cancellation is checked before each photo. A photo whose thumbnail fails to
                // cache is logged and skipped, and its index is not published.
                for (int i=0; i<mSize && !isCancelled(); ++i) {
                    try {
                        SteplyImage thumb = mPhotos.get(i).getThumb();
                        String img_url = thumb.getUrl();
                        GlobalResources.cacheImage(img_url, activity, false);
                        publishProgress(img_url, i);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.d(TAG, "finish loadImagrGridThumbsTask");
            }
            return null;
        }
        
        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the calling thread inside execute, so the copy matches
            // mPhotoList at the moment updateGrid starts the task.
            mPhotos = new ArrayList<SteplyPhoto>(mPhotoList);
            findViewById(R.id.steply_grid_loading).setVisibility(View.VISIBLE);
            findViewById(R.id.grid_empty_text).setVisibility(View.INVISIBLE);
        }
        
        @Override
        protected void onPostExecute(Object result) {
            // One last redraw picks up thumbnails cached after the last multiple of six.
            mAdapter.notifyDataSetChanged();
        }
        
        @Override
        protected void onProgressUpdate(Object... progress) {
            // Refresh the grid on every sixth thumbnail
            if (progress.length > 1 && progress[0] instanceof String
                    && progress[1] instanceof Integer) {
                int i = (Integer)progress[1];
                // Indices 0, 6, 12 and so on redraw; with 10 photos that happens after 0 and 6,
                // and onPostExecute covers 7 to 9.
                if (i%6 == 0) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Loads one page. Parameters are max pid, count, cache flag and reload flag in that order, and
     * any missing one defaults to null, 0, false or false.
     */
    private class LoadPhotoListTask 
    extends AsyncTask<Object, Object, Object> {
        
		@Override
		protected Object doInBackground(Object... params) {
		    Log.d("LoadPhotoListTask", "start LoadPhotoListTask");
		    
	        String max_pid = null;
	        int count = 0;
	        boolean cache = false;
	        boolean reload = false;
	        
	        if (params.length > 0)
	            max_pid = (String) params[0];
	        if (params.length > 1)
	            count = (Integer) params[1];
	        if (params.length > 2)
	            cache = (Boolean) params[2];    
	        if (params.length > 3)
	            reload = (Boolean) params[3];
		    // The fetch and parse happen off the UI thread; an empty page changes neither the list
		    // nor the cache.
		    String json = getPhotoListJSON(max_pid, count);
            SteplyUser user = getUser();
            List<SteplyPhoto> newList = NetworkUtil.parsePhotoList(json);
            if (newList.size() > 0) {
                // The list itself changes on the UI thread, in onProgressUpdate.
                publishProgress(reload, newList);
                // Only the refresh path sets cache, so only a first page is stored, under the
                // three keys that initView checks.
                if (cache) {
                    SharedPreferences settings = getPreferences(MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("localUsername", user.getUserName());
                    editor.putString("localJSON", json);
                    editor.putLong("localJSONtime", System.currentTimeMillis());
                    editor.commit();
                }
            }
			return null;				
		}
		
		@Override
		protected void onProgressUpdate(Object... progress) {
		    /* If we reload, then clear the previous items */
		    if ((Boolean) progress[0]) {
		        mPhotoList.clear();
		    }
		    mPhotoList.addAll((List<SteplyPhoto>) progress[1]);
		}
		
		@Override
		protected void onPreExecute() {
		    // These calls set the window's progress bar and indeterminate spinner to visible.
		    setProgressBarVisibility(true);
		    setProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected void onPostExecute(Object result) {
		    Log.d("LoadPhotoListTask", "onPostExecute");
		    // Cleared here, once the list is updated, so loadMore's in-flight check opens then.
		    mPhotoListTask = null;
		    updateGrid();
		    // These run after updateGrid, whose thumbnail task has just shown the spinner in
		    // onPreExecute, so after a list load the spinner ends hidden and the empty text shows.
		    findViewById(R.id.steply_grid_loading).setVisibility(View.INVISIBLE);
            findViewById(R.id.grid_empty_text).setVisibility(View.VISIBLE);
            if (mFailMsg != null) {
                showDialog(DIALOG_ERR);
            }
            // Hides the loading indicator on the same host on which refresh or loadMore showed it.
            SteplyMain root = getRootActivity();
    		ProfileActivity pa = getProfileActivity();
    		if (root != null)
    		    root.hideLoading();
    		else if (pa != null)
    		    pa.hideLoading();
	    }
	}
}
