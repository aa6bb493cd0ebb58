/*
 * Binds the activity's photo list to grid cells, each an image view showing that photo's thumbnail
 * from the image cache. The adapter holds the caller's list instance, so changes show after
 * notifyDataSetChanged. An optional handler gets an empty message whenever the last cell is bound,
 * which PhotoGridActivity uses to load the next page.
 */
package com.rallenia.steply;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.rallenia.steply.model.SteplyPhoto;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

public class PhotoListAdapter extends BaseAdapter {
    private List<SteplyPhoto> mList;
    private Activity mActivity;
    /**
     * May be null, in which case binding the last cell sends nothing.
     */
    private Handler mUiHandler;
    private static final String TAG = "PhotoListAdapter";
  
    public PhotoListAdapter(Activity activity, List<SteplyPhoto> list,
            Handler uiHandler) {
        mActivity = activity;
        mList = list;
        mUiHandler = uiHandler;
    }
        
    public int getCount() {
        return mList.size();
    }
    
    public List<SteplyPhoto> getList() {
        return mList;
    }
    
    /**
     * Item and id are unused placeholders; the grid's click handler indexes the photo list by
     * position instead.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reaching the last item asks for the next page
        if (position == mList.size()-1 && mUiHandler != null) {
            // Sent each time the last cell is bound, so several messages can arrive; the guards in
            // loadMore drop the extra ones.
            mUiHandler.sendEmptyMessage(0);
        }
        View view;
        if (convertView == null) // if it's not recycled, initialize some attributes
            view = View.inflate(mActivity, R.layout.steply_grid_item, null);
        else
            view = convertView;
        
        ImageView iv = (ImageView) view.findViewById(R.id.imageViewItem);           
        // Cleared first, so on failure a recycled view shows no other photo's bitmap.
        iv.setImageBitmap(null);
        try {
            String url = mList.get(position).getThumb().getUrl(); 
            // Reads the cached bitmap on the UI thread; on any caught failure the cell stays blank
            // because it was cleared above.
            Bitmap b = GlobalResources.getCachedImage(url, mActivity);
            iv.setImageBitmap(b);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return view;
    }
}
