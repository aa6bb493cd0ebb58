/*
 * Once a user is logged in, this activity shows a local HTML page in one web view under a bar of
 * four tabs, and passes events between the native tabs and that page's JavaScript. Tab changes and
 * taps on the already selected tab become script calls on the page. The page calls back through
 * the "AndroidNative" bridge to set the notification badge or switch tabs, and that work is posted
 * to the activity's handler.
 */
package com.rallenia.steply;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.rallenia.steply.widget.NativeWebView;

public class Main extends NativeBrowser implements TabHost.OnTabChangeListener, View.OnTouchListener {

    private static final String TAG = "SteplyMain";
    private TabHost mTabs;
    private TabWidget mTabWidget;

    protected void initActivity() {

        // Without a logged-in user, Steply.launch() runs and the activity finishes and returns
        // before any layout or web view is set up.
        if (! Steply.isUserLoggedIn()) {
            Steply.launch();
            finish();
            return;
        }

        setContentView(R.layout.steply_main);

        mTabs = (TabHost)findViewById(R.id.tabhost);

        // setup() has to run before any addTab call, because this TabHost is looked up by id
        // rather than being hosted by a TabActivity.
        mTabs.setup();

        int contentId = R.id.web_content;

        TabHost.TabSpec friends = newTab("Friends", "Friends", R.drawable.steply_ic_friends);
        TabHost.TabSpec people = newTab("Everyone", "Everyone", R.drawable.steply_ic_everyone);
        TabHost.TabSpec apps = newTab("Network", "Apps", R.drawable.steply_ic_network);
        TabHost.TabSpec profile = newTab("Profile", "Me", R.drawable.steply_ic_profile);

        // All four tabs share the same content view, so a tab switch changes nothing native; the
        // page redraws itself through onTabChanged.
        profile.setContent(contentId);
        apps.setContent(contentId);
        people.setContent(contentId);
        friends.setContent(contentId);

        mTabs.addTab(friends);
        mTabs.addTab(people);
        mTabs.addTab(apps);
        mTabs.addTab(profile);
        mTabs.setOnTabChangedListener(this);

        mTabWidget = (TabWidget)findViewById(android.R.id.tabs);
        // Each tab indicator gets this touch listener so that onTouch can catch a tap on the tab
        // that is already selected, which the TabHost does not report as a change.
        for (int i = 0; i < mTabWidget.getChildCount(); i++) {
            View v = mTabWidget.getChildAt(i);
            v.setOnTouchListener(this);
        }

        mWebView = (NativeWebView)findViewById(R.id.native_web_view);
        mWebView.init();
        mWebView.addJavascriptInterface(new MainJavascriptInterface(this), "AndroidNative");
        mWebView.setOnLongClickListener(this);

        mWebView.loadUrl("file:///android_asset/steply/main.html");

        registerForContextMenu(mWebView);

        initActionbar("1100");
        selectOptionsMenuItems("10111");

    }

    protected void onNewIntent(Intent intent) {};

    private TabHost.TabSpec newTab(String tag, String label, int icon) {
        View indicator = getLayoutInflater().inflate(R.layout.steply_nav_item, null);
        ((ImageView)indicator.findViewById(R.id.steply_nav_icon)).setImageResource(icon);
        ((TextView)indicator.findViewById(R.id.steply_nav_title)).setText(label);
        TabHost.TabSpec tab = mTabs.newTabSpec(tag);
        tab.setIndicator(indicator);
        return tab;
    }

    @Override
    public void onTabChanged(String tag) {
        // The tab's tag is passed to the script, not its label; for example, the tab labelled
        // "Apps" sends 'Network'.
        mWebView.executeJs("Steply.Core.Main.switchTab('" + tag + "')");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean ret = false;
        // Only ACTION_DOWN on the current tab is consumed, which scrolls the page back to the top.
        // Other touches return false, so the TabHost still handles normal tab switching.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View currentTabView = mTabs.getCurrentTabView();
            if (v.equals(currentTabView)) {
                mWebView.executeJs("Steply.Core.Main.backToTop()");
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if(id == R.id.steply_camera) {
            startImageSelector("Upload Photos");
        } else if(id == R.id.steply_notification) {
            startNativeBrowser("file:///android_asset/steply/notification.html", "11000", null);
        } else {
            super.onClick(v);
        }

    }

    /**
     * The change is posted to the handler so the view updates run on that handler's thread. A
     * count of 0 hides the badge, and a count of 3 shows it with the text "3".
     */
    public void updateActivitiesCount(final int count) {
        getHandler().post(new Runnable() {
            public void run() {
                if (count == 0) {
                    findViewById(R.id.steply_actionbar_notification_count).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.steply_actionbar_notification_count).setVisibility(View.VISIBLE);
                    ((TextView)findViewById(R.id.steply_count)).setText(Integer.toString(count));
                }
            }
        });
    }

    /**
     * tabId is a tab index; for example, 2 selects the "Network" tab. If it differs from the
     * current tab, the TabHost calls onTabChanged, which tells the page to switch.
     */
    public void setCurrentTab(final int tabId) {
        getHandler().post(new Runnable() {
            public void run() {
                mTabs.setCurrentTab(tabId);
            }
        });
    }

    /**
     * The chosen image path is handed to UploadPhoto as an extra under UploadPhoto.IMAGE_PATH.
     */
    public void onImageSelected(String imagePath) {
        Intent intent = new Intent(this, UploadPhoto.class);
        intent.putExtra(UploadPhoto.IMAGE_PATH, imagePath);
        startActivity(intent);
    }

    /**
     * Both bridge methods cast mBrowser to Main, which is why the constructor takes a Main.
     */
    public static class MainJavascriptInterface extends NativeBrowser.AndroidJavascriptInterface {

        private static final String TAG = "MainJavascriptInterface";

		public MainJavascriptInterface(Main browser) {
			super(browser);
		}

        public void updateActivitiesCount(int count) {
            ((Main)mBrowser).updateActivitiesCount(count);
        }

        public void setCurrentTab(int tabId) {
            ((Main)mBrowser).setCurrentTab(tabId);
        }

    }

}
