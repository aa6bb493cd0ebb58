/*
 * Grid tab of the photos that the host profile's user has uploaded, with pages from
 * NetworkUtil.listUploadedPhotos using that username and the max pid and count from
 * PhotoGridActivity. The user and root come from the parent ProfileActivity, and returning that
 * parent makes the base grid page through the host's scroll view and loading indicator.
 */
package com.rallenia.steply;

import com.rallenia.steply.model.SteplyUser;

public class ProfilePhotoTab extends PhotoGridActivity {
    private static final String TAG = "ProfilePhotoTab";
    
    public void onResume() {
    	super.onResume();
    	((SteplyApplication)getApplicationContext()).getMetrics()
    		.markPageOpened("ProfilePhotoTab: "+getUser().getUserName());
    }
    
	@Override
	protected String getPhotoListJSON(String max_pid, int count) {
		return NetworkUtil.listUploadedPhotos(
		        getUser().getUserName(),
                getApplicationContext(),
                max_pid,
                count);
	}

	@Override
	public SteplyUser getUser() {
		ProfileActivity pa = getProfileActivity();
		return pa.getUser();
	}
	
    @Override
	protected SteplyMain getRootActivity() {
		return getProfileActivity().getRootActivity();
	}
    
    protected ProfileActivity getProfileActivity() {
        return (ProfileActivity)getParent();
    }
}
