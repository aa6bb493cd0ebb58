/*
 * Grid tab of the photos that the host profile's user has liked, with pages from
 * NetworkUtil.listLikedPhotos using that username and the max pid and count from
 * PhotoGridActivity. The user and root come from the parent ProfileActivity, and returning that
 * parent makes the base grid page through the host's scroll view and loading indicator.
 */
package com.rallenia.steply;

import com.rallenia.steply.model.SteplyUser;

public class ProfileLikesTab extends PhotoGridActivity {

    public void onResume() {
    	super.onResume();
    	((SteplyApplication)getApplicationContext()).getMetrics()
    		.markPageOpened("ProfileLikesTab: "+getUser().getUserName());
    }
    
    @Override
	protected String getPhotoListJSON(String max_pid, int count) {
		return NetworkUtil.listLikedPhotos(
                getUser().getUserName(), 
                getApplicationContext(), 
                max_pid, 
                count);
	}

	@Override
	public SteplyUser getUser() {
		ProfileActivity pa = (ProfileActivity)getParent();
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
