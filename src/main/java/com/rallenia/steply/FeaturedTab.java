/*
 * Feeds the featured photos endpoint into PhotoGridActivity, records each resume as a page view,
 * and takes the user from the application and the root from the parent activity.
 */
package com.rallenia.steply;

import com.rallenia.steply.model.SteplyUser;

/**
 * Grid of the featured photos, the first tab of SteplyMain. It pages at the grid's own bottom.
 */
public class FeaturedTab extends PhotoGridActivity {

	public void onResume() {
		super.onResume();
		((SteplyApplication) getApplicationContext()).getMetrics().markPageOpened("FeaturedTab");
	}

	@Override
	protected String getPhotoListJSON(String max_pid, int count) {
		return NetworkUtil.listFeaturedPhotos(getApplicationContext(), max_pid, count);
	}

	@Override
	public SteplyUser getUser() {
		return ((SteplyApplication) getApplicationContext()).getCurrentUser();
	}

	@Override
	protected SteplyMain getRootActivity() {
		// Works only while this activity runs inside SteplyMain; otherwise the cast throws.
		return (SteplyMain) getParent();
	}

	@Override
	protected boolean updateGridHeight() {
		return false;
	}
}
