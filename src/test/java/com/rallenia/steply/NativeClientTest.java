/*
 * Runs the photo-sharing client's activities against an in-process SteplyServer. setUp points the
 * Steply singleton at that server and writes a 300 by 200 PNG into the cache as the photo to pick.
 * tearDown stops the server and restores the grid's static paging values, which several tests
 * lower. Helpers create accounts and posts through NetworkUtil directly. waitFor alternates
 * draining the main looper with short sleeps, so results that background tasks post back to the UI
 * thread become visible. Each test then drives activities by clicks and checks views, toasts and
 * started intents.
 */
package com.rallenia.steply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.rallenia.steply.model.SteplyPhoto;
import com.rallenia.steply.model.SteplyUser;
import com.rallenia.steply.server.SteplyServer;
import com.rallenia.steply.upload.UploadService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NativeClientTest {
    private SteplyServer server;
    private SteplyApplication app;
    private File png;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test. The tests only ever use getBaseUrl, so no address is
        // hard-coded.
        server = new SteplyServer(0);
        app = (SteplyApplication) RuntimeEnvironment.getApplication();
        Steply.getInstance().setServerUrl(server.getBaseUrl());
        png = new File(app.getCacheDir(), "pick.png");
        // Only the shape matters here: the file serves as both the picked photo and the upload
        // payload.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
    }

    @After
    public void tearDown() {
        server.stop();
        // PER_PAGE and LIMIT are static. Without restoring them to 32 and 160, a lowered value
        // would carry into the next test in the same JVM.
        PhotoGridActivity.PER_PAGE = 32;
        PhotoGridActivity.LIMIT = 160;
    }

    /* Helpers: the server's side of things, and waiting for background work */

    private void signUp(String name) {
        // A null result means success. The password is always "pw-" plus the name, which the login
        // test relies on. After signing up, that user is the logged-in one.
        assertNull(NetworkUtil.register(name, name + "@mail.example", "pw-" + name, app));
    }

    private void post(String description) {
        // Posts with the current credential, so each photo belongs to whichever user signed up or
        // logged in last.
        assertNull(NetworkUtil.upload(Uri.fromFile(png).toString(), description,
                NetworkUtil.getCredential(app), 0, app));
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds of idling plus a 20 ms sleep, about 10 seconds. The final call is
        // asserted, so a timeout fails with "timed out" instead of passing quietly.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call())
                return;
            Thread.sleep(20);
        }
        assertTrue("timed out", done.call());
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /* A tab's activity as its host would start it (created only: resume needs a real TabWidget) */
    private static <T extends Activity> T child(Class<T> c, Activity parent, boolean resume) {
        ActivityController<T> ctl = Robolectric.buildActivity(c);
        // Both the activity's mParent field and its shadow's parent are set, so getParent() inside
        // the tab returns the given host.
        ReflectionHelpers.setField(ctl.get(), "mParent", parent);
        shadowOf(ctl.get()).setParent(parent);
        return resume ? ctl.setup().get() : ctl.create().get();
    }

    /* Lays the grid out (binding its cells, the last one asks for the next page) and counts. */
    private static int count(GridView gv) {
        // An exact 400 by 800 measure and layout makes the GridView build and bind its child
        // cells. Binding the last cell is what asks for the next page.
        gv.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        gv.layout(0, 0, 400, 800);
        return gv.getAdapter().getCount();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Callable<Boolean> toastIs(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Only the latest toast counts; an earlier match that was since replaced does not.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    /* Job 1: splash, sign in, register */

    @Test
    public void splashSignsInAndRegistersThroughTheServer() throws Exception {
        signUp("alice");
        // The account exists on the server, but the app is logged out, so the splash shows its
        // register button.
        app.logout();
        ActivityController<SplashScreen> splashCtl = Robolectric.buildActivity(SplashScreen.class).setup();
        SplashScreen splash = splashCtl.get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.goto_register).getVisibility());
        splash.findViewById(R.id.goto_login).performClick();
        assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());

        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.username_field, "alice");
        type(login, R.id.password_field, "wrong");
        login.findViewById(R.id.login_button).performClick();
        // A wrong password gives a toast and leaves the app logged out.
        waitFor(toastIs("Wrong username or password"));
        assertFalse(NetworkUtil.isLoggedIn(app));

        Register reg = Robolectric.buildActivity(Register.class).setup().get();
        type(reg, R.id.username_field, "alice");
        type(reg, R.id.email_field, "a@mail.example");
        type(reg, R.id.password_field, "x");
        reg.findViewById(R.id.register_button).performClick();
        waitFor(toastIs("Username alice has already been taken"));
        // A fresh Register activity, so all fields are blank and the server's blank-username
        // message shows.
        reg = Robolectric.buildActivity(Register.class).setup().get();
        reg.findViewById(R.id.register_button).performClick();
        waitFor(toastIs("Username can't be blank"));
        assertFalse(NetworkUtil.isLoggedIn(app));

        // The same Login activity with the right password finishes itself once signed in. The
        // password is stored in SteplyPref.
        type(login, R.id.password_field, "pw-alice");
        login.findViewById(R.id.login_button).performClick();
        final Login l = login;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return l.isFinishing();
            }
        });
        assertTrue(NetworkUtil.isLoggedIn(app));
        assertEquals("alice", app.getCurrentUser().getUserName());
        assertEquals("pw-alice", app.getSharedPreferences("SteplyPref", 0).getString("password", ""));
        // Resuming the splash while logged in starts SteplyMain and finishes the splash.
        splashCtl.pause().resume();
        assertEquals(SteplyMain.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // With closeAfterLogin set and the app already logged in, the splash finishes without
        // starting anything.
        splash = Robolectric.buildActivity(SplashScreen.class,
                new Intent(app, SplashScreen.class).putExtra("closeAfterLogin", true)).setup().get();
        assertTrue(splash.isFinishing());
        assertNull(nextStarted());
    }

    /* Job 2: the main tabs */

    @Test
    public void mainShowsFeaturedAndProfileTabsOrSendsToSplash() throws Exception {
        // Logged out, the main screen finishes and sends the user to the splash.
        SteplyMain main = Robolectric.buildActivity(SteplyMain.class).setup().get();
        assertTrue(main.isFinishing());
        assertEquals(SplashScreen.class.getName(), nextStarted().getComponent().getClassName());

        signUp("alice");
        main = Robolectric.buildActivity(SteplyMain.class).setup().get();
        TabHost tabs = main.getTabHost();
        // Robolectric's TabHost keeps the specs (and starts no tab activity)
        assertEquals("featured", tabs.getCurrentTabTag());
        String[][] want = { { "featured", "Featured", FeaturedTab.class.getName() },
                { "profile", "Profile", ProfileTab.class.getName() } };
        for (String[] w : want) {
            // Each tag's spec must show the expected label in its indicator's tabText and point
            // its content intent at the expected tab class.
            ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(tabs).getSpecByTag(w[0]));
            assertEquals(w[1], ((TextView) spec.getIndicatorAsView().findViewById(R.id.tabText)).getText());
            assertEquals(w[2], spec.getContentAsIntent().getComponent().getClassName());
        }
        main.findViewById(R.id.steply_close).performClick();
        // The close button moves the task to the back instead of finishing.
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    /* Job 3: photo grids */

    @Test
    public void featuredGridLoadsPagesThumbsAndOpensAPhoto() throws Exception {
        signUp("alice");
        for (int i = 1; i <= 3; i++)
            post("photo " + i);
        // Three posts at two per page: the first page gives 2 cells. Showing the last cell fetches
        // a page of 1, which makes 3.
        PhotoGridActivity.PER_PAGE = 2;
        SteplyMain main = Robolectric.buildActivity(SteplyMain.class).setup().get();
        final FeaturedTab grid = child(FeaturedTab.class, main, true);
        final GridView gv = (GridView) grid.findViewById(R.id.gridview);
        // first page from the server, the second when the grid's last cell is shown
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(gv) == 3;
            }
        });
        // The featured list is newest first, so entry 0 is the last post, "photo 3", whose
        // thumbnail must reach the image cache.
        final SteplyPhoto newest = NetworkUtil.parsePhotoList(
                NetworkUtil.listFeaturedPhotos(app, null, 1)).get(0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return GlobalResources.getCachedImage(newest.getThumb().getUrl(), grid) != null;
            }
        });
        // each cell keeps the layout's fixed height, whatever its thumbnail's
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                count(gv);
                return ((ImageView) gv.getChildAt(0).findViewById(R.id.imageViewItem))
                        .getDrawable() != null;
            }
        });
        float dp = grid.getResources().getDisplayMetrics().density;
        // The cell height is 82 dp rounded to pixels, for example 82 px at density 1, whatever the
        // thumbnail's own size.
        assertEquals(Math.round(82 * dp), gv.getChildAt(0).getHeight());
        // Clicking cell 0 sets the app's current photo and opens ViewSinglePhoto.
        gv.performItemClick(null, 0, 0);
        assertEquals(ViewSinglePhoto.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("photo 3", app.getCurrentPhoto().getDescription());

        assertTrue(shadowOf(grid).clickMenuItem(R.id.reload));
        // The loading indicator lives on the host activity, not on the tab. It shows during the
        // reload and turns INVISIBLE when the reload ends.
        final View loading = main.findViewById(R.id.top_loading);
        assertEquals(View.VISIBLE, loading.getVisibility());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return loading.getVisibility() == View.INVISIBLE;
            }
        });
        // The logout menu item logs the app out and sends the user to the splash.
        assertTrue(shadowOf(grid).clickMenuItem(R.id.logout));
        assertFalse(NetworkUtil.isLoggedIn(app));
        assertEquals(SplashScreen.class.getName(), nextStarted().getComponent().getClassName());
    }

    /* Job 4: profiles */

    @Test
    public void profilesShowUserPhotosAndInfoAndHandAPickToUpload() throws Exception {
        // A raw register call with the extra profile fields, URL-encoded: %40 for "@" and
        // %3A%2F%2F for "://".
        NetworkUtil.request("POST", "/account/register.json", "username=carol&email=c%40mail.example"
                + "&password=pw-carol&first_name=Carol&last_name=King&description=Hi&web=http%3A%2F%2Fc.example",
                null, app);
        assertNull(NetworkUtil.login("carol", "pw-carol", app));
        post("mine");
        // The profile below is read after this second login, which comes after the post, and it
        // shows a photo count of 1.
        assertNull(NetworkUtil.login("carol", "pw-carol", app));

        SteplyMain main = Robolectric.buildActivity(SteplyMain.class).setup().get();
        final ProfileTab profile = child(ProfileTab.class, main, false);
        // The display name joins the first and last names, and the username is shown with a
        // leading "@".
        assertEquals("Carol King", text(profile, R.id.display_name));
        assertEquals("@carol", text(profile, R.id.username));
        assertEquals("1", text(profile, R.id.photos_count));
        assertEquals("0", text(profile, R.id.followers_count));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) profile.findViewById(R.id.profile_pic)).getDrawable() != null;
            }
        });
        // The profile tab was only created; its photos and info tabs are set up fully and hosted
        // by it.
        final ProfilePhotoTab photos = child(ProfilePhotoTab.class, profile, true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((GridView) photos.findViewById(R.id.gridview)).getAdapter().getCount() == 1;
            }
        });
        ProfileInfoTab info = child(ProfileInfoTab.class, profile, true);
        assertEquals("0", text(info, R.id.profile_info_followings_count));
        assertEquals("Hi", text(info, R.id.profile_info_bio));
        assertEquals("http://c.example", text(info, R.id.profile_info_web));
        info.findViewById(R.id.upload_button).performClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // a provider's answer without the path column gives no file to upload
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(WebClientTest.noPathColumn()));
        assertNull(shadowOf(app).getNextStartedActivity());
        // A file uri from the pick is passed on to Upload unchanged, as its "fileUri" extra.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Intent upload = nextStarted();
        assertEquals(Upload.class.getName(), upload.getComponent().getClassName());
        assertEquals(Uri.fromFile(png).toString(), upload.getStringExtra("fileUri"));

        // Another user, signed in, opens the first user's profile through the "username" extra.
        // The info tab under that screen reports the viewed user.
        signUp("dave");
        ViewProfile other = Robolectric.buildActivity(ViewProfile.class,
                new Intent(app, ViewProfile.class).putExtra("username", "carol")).create().get();
        assertEquals("Carol King", text(other, R.id.display_name));
        assertEquals("1", text(other, R.id.photos_count));
        assertEquals("carol", child(ProfileInfoTab.class, other, true).getUser().getUserName());
    }

    /* Job 5: a single photo */

    @Test
    public void singlePhotoShowsItsInfoLikesAndLikers() throws Exception {
        signUp("alice");
        post("Sunset");
        for (int i = 1; i <= 7; i++) {
            signUp("fan" + i);
            // Each fan likes photo "1", the first post on this fresh server, for 7 likes in all.
            assertNull(NetworkUtil.likePhoto("1", app));
        }
        signUp("bob");
        app.setCurrentPhoto(NetworkUtil.parsePhotoList(NetworkUtil.listFeaturedPhotos(app, null, 1)).get(0));
        final ViewSinglePhoto v = Robolectric.buildActivity(ViewSinglePhoto.class).setup().get();
        assertEquals("Sunset", text(v, R.id.description));
        assertEquals("alice", text(v, R.id.profile_displayname));
        assertEquals("moments ago", text(v, R.id.upload_timestamp));
        assertEquals("7", text(v, R.id.like_count));
        assertEquals("7 people like this", text(v, R.id.liked_description));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Seven likers are shown as six entries in the likers container.
                return ((LinearLayout) v.findViewById(R.id.liked_users_container)).getChildCount() == 6;
            }
        });
        // Liking swaps in the unlike button and shows the count the server gives back, 8.
        v.findViewById(R.id.like_button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return v.findViewById(R.id.unlike_button).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("8", text(v, R.id.like_count));
        assertEquals(View.INVISIBLE, v.findViewById(R.id.like_button).getVisibility());

        // a stale copy that still says "not liked": the server refuses and its message shows
        app.setCurrentPhoto(NetworkUtil.parsePhotoList(NetworkUtil.listFeaturedPhotos(app, null, 1)).get(0));
        // The fresh copy says 8 and liked; unlike() makes it 7 and not liked locally. The server
        // refuses the like, its message shows as a toast, and the count stays 7.
        app.getCurrentPhoto().unlike();
        final ViewSinglePhoto stale = Robolectric.buildActivity(ViewSinglePhoto.class).setup().get();
        stale.findViewById(R.id.like_button).performClick();
        waitFor(toastIs("You already like this photo"));
        assertEquals("7", text(stale, R.id.like_count));

        // Unliking on the first screen brings the like button back and the count down to 7.
        v.findViewById(R.id.unlike_button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return v.findViewById(R.id.like_button).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("7", text(v, R.id.like_count));
        // Tapping the owner's name opens ViewProfile for that owner's username.
        v.findViewById(R.id.profile_displayname).performClick();
        Intent profile = nextStarted();
        assertEquals(ViewProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals("alice", profile.getStringExtra("username"));
    }

    /* Job 6: upload */

    @Test
    public void uploadLinksAServiceAndPostsThroughTheService() throws Exception {
        signUp("bob");
        final Upload up = Robolectric.buildActivity(Upload.class,
                new Intent(app, Upload.class).putExtra("fileUri", Uri.fromFile(png).toString())).setup().get();
        assertNotNull(((ImageView) up.findViewById(R.id.upload_thumb)).getDrawable());
        final CheckBox twitter = (CheckBox) up.findViewById(R.id.upload_twitter);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return up.findViewById(R.id.config_twitter).getVisibility() == View.VISIBLE;
            }
        });
        // The twitter box stays hidden until the account is linked; only the config link shows.
        assertEquals(View.INVISIBLE, twitter.getVisibility());

        // by default a sign-in page, which gets the stored password, is opened over https
        Steply.getInstance().setServerUrl(Steply.SERVER_URL);
        up.findViewById(R.id.config_twitter).performClick();
        assertEquals("https://photoshare.example/twitter/oauth/new",
                shadowOf((WebView) up.findViewById(R.id.webview)).getLastLoadedUrl());
        Steply.getInstance().setServerUrl(server.getBaseUrl());

        up.findViewById(R.id.config_twitter).performClick();
        WebView web = (WebView) up.findViewById(R.id.webview);
        assertEquals(server.getBaseUrl() + "/twitter/oauth/new", shadowOf(web).getLastLoadedUrl());
        // what the sign-in page does for the signed-in user
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        c.setRequestProperty("Authorization", "Basic " + NetworkUtil.getCredential(app));
        assertEquals(200, c.getResponseCode());
        // Closing the web view shows the twitter box, already checked.
        up.findViewById(R.id.webview_close).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return twitter.getVisibility() == View.VISIBLE && twitter.isChecked();
            }
        });

        type(up, R.id.description, "From the phone");
        up.findViewById(R.id.upload_button).performClick();
        Intent job = shadowOf(app).getNextStartedService();
        // With the box checked, the service intent's additionShare extra is 2.
        assertEquals(2, job.getIntExtra("additionShare", 0));

        final List<Integer> percents = new ArrayList<Integer>();
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                percents.add(intent.getIntExtra("percent", -1));
            }
        }, new IntentFilter(NetworkUtil.UPLOAD_PROGRESS_UPDATE));
        // The service is built from the recorded intent and started once. The upload shows in the
        // user's list with twitter in shared_to, and the progress broadcasts reach 100.
        UploadService service = Robolectric.buildService(UploadService.class, job).create().startCommand(0, 1).get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return NetworkUtil.listUploadedPhotos("bob", app, null, 5).contains("From the phone");
            }
        });
        assertTrue(NetworkUtil.listUploadedPhotos("bob", app, null, 5).contains("\"shared_to\":[\"twitter\"]"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return percents.contains(100);
            }
        });
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(243));

        // an upload started once the queue's loop has ended, before its task is marked finished
        service.onStart(new Intent(job).putExtra("description", "Second"), 2);
        ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(service, "mTask")).get();
        service.onStart(new Intent(job).putExtra("description", "Third"), 3);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return NetworkUtil.listUploadedPhotos("bob", app, null, 5).contains("Third");
            }
        });
    }

    /* Rules: parsing, time in words, like counts */

    @Test
    public void parsingPicksSizesAndCountsLikesOnce() throws Exception {
        // Null, an error object and text that is not JSON all parse to an empty list instead of
        // failing.
        assertEquals(0, NetworkUtil.parsePhotoList(null).size());
        assertEquals(0, NetworkUtil.parsePhotoList("{\"error\":\"x\"}").size());
        assertEquals(0, NetworkUtil.parsePhotoList("not json").size());
        String img = "{\"url\":\"u%d\",\"width\":%d}";
        // Of thumbnails 200, 100 and 50 wide, the 100-wide one becomes the thumb. For users asked
        // at size 75, the 75-wide picture is used.
        SteplyPhoto p = NetworkUtil.parsePhotoList("[{\"pid\":\"9\",\"likes_count\":2,\"thumbnails\":["
                + String.format(img, 200, 200) + "," + String.format(img, 100, 100) + ","
                + String.format(img, 50, 50) + "]}]").get(0);
        assertEquals("u100", p.getThumb().getUrl());
        List<SteplyUser> users = NetworkUtil.parseUserList("[{\"username\":\"a\",\"profile_pictures\":["
                + String.format(img, 100, 100) + "," + String.format(img, 75, 75) + "]}]", false, 75);
        assertEquals("u75", users.get(0).getProfilePicUrl());

        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        // A timestamp three hours old, with its zone, reads "3 hours ago". A string that does not
        // parse is shown as it stands.
        String threeHours = f.format(new Date(new Date().getTime() - 3 * 3600 * 1000L));
        assertEquals("3 hours ago", new SteplyPhoto(new JSONObject().put("taken_at", threeHours)).getDateInWord());
        assertEquals("yesterday-ish",
                new SteplyPhoto(new JSONObject().put("taken_at", "yesterday-ish")).getDateInWord());

        // From 2 likes, two like() calls give 3 and two unlike() calls give 2, so repeats count
        // only once.
        p.like();
        p.like();
        assertEquals(3, p.getLikesCount());
        p.unlike();
        p.unlike();
        assertEquals(2, p.getLikesCount());
    }

    /* Rules: the first page from the cache or the server, paging stops at the limit */

    @Test
    public void gridUsesAFreshSameUserCacheAndPagesUpToTheLimit() throws Exception {
        signUp("alice");
        for (int i = 1; i <= 6; i++)
            post("p" + i);
        // Six posts, 2 per page, with LIMIT 3.
        PhotoGridActivity.PER_PAGE = 2;
        PhotoGridActivity.LIMIT = 3;
        String cached = "[{\"pid\":\"100\",\"description\":\"cached\",\"thumbnails\":[{\"url\":\""
                + server.getBaseUrl() + "/none\"}]}]";
        // fresh and same user: the cache, then pages below it (1+2+2); otherwise the server (2+2)
        Object[][] cases = { { "alice", System.currentTimeMillis(), "cached", 5 },
                { "bob", System.currentTimeMillis(), "p6", 4 }, { "alice", 0L, "p6", 4 } };
        for (Object[] cs : cases) {
            ActivityController<FeaturedTab> ctl = Robolectric.buildActivity(FeaturedTab.class);
            // The cache is written to the unstarted instance's preferences, so onCreate reads it.
            ctl.get().getPreferences(0).edit().putString("localJSON", cached)
                    .putString("localUsername", (String) cs[0]).putLong("localJSONtime", (Long) cs[1]).commit();
            final GridView gv = (GridView) ctl.setup().get().findViewById(R.id.gridview);
            final int want = (Integer) cs[3];
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return count(gv) == want;
                }
            });
            // Five more looper rounds, 60 ms apart, show the count staying put, so paging has
            // stopped.
            for (int i = 0; i < 5; i++) {
                Thread.sleep(60);
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(want, count(gv));
            }
            assertEquals(cs[2], ((PhotoListAdapter) gv.getAdapter()).getList().get(0).getDescription());
        }
    }

    /* Rules: the grid's list changes on the UI thread, a reload cancels the old thumbnails, a pause stops no paging */

    @Test
    public void gridChangesOnTheUiThreadAndPagesOnAfterAReloadAndAPause() throws Exception {
        signUp("alice");
        for (int i = 1; i <= 5; i++)
            post("p" + i);
        PhotoGridActivity.PER_PAGE = 2;
        // LIMIT 0 keeps the grid from paging while the reload is checked.
        PhotoGridActivity.LIMIT = 0; // no paging yet
        ActivityController<FeaturedTab> ctl = Robolectric.buildActivity(FeaturedTab.class);
        ctl.get().getPreferences(0).edit().putString("localJSON", "[{\"pid\":\"100\",\"thumbnails\":[{\"url\":\""
                + server.getBaseUrl() + "/none\"}]}]").putString("localUsername", "alice")
                .putLong("localJSONtime", System.currentTimeMillis()).commit();
        final FeaturedTab grid = ctl.setup().get();
        final GridView gv = (GridView) grid.findViewById(R.id.gridview);
        // The thumbnail task is captured before the reload, which must cancel it.
        AsyncTask<?, ?, ?> thumbs = ReflectionHelpers.getField(grid, "mThumbsTask");
        assertTrue(shadowOf(grid).clickMenuItem(R.id.reload));
        assertTrue(thumbs.isCancelled());
        // the first page is fetched, but the list the adapter reads changes only on the UI thread
        ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(grid, "mPhotoListTask")).get();
        assertEquals(1, gv.getAdapter().getCount());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return gv.getAdapter().getCount() == 2;
            }
        });
        assertEquals("p5", ((PhotoListAdapter) gv.getAdapter()).getList().get(0).getDescription());

        // paused while the next page waits its turn behind other work, then resumed: paging goes on
        final CountDownLatch busy = new CountDownLatch(1);
        // AsyncTask.execute uses the serial executor, so this task holds the queue, and the next
        // page waits behind it until the latch opens.
        AsyncTask.execute(new Runnable() {
            public void run() {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                }
            }
        });
        PhotoGridActivity.LIMIT = 160;
        // The page is requested and the grid is paused while the page is still queued. It is
        // released and resumed, and paging must still reach all five posts.
        grid.loadMore();
        ctl.pause();
        busy.countDown();
        ctl.resume();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(gv) == 5;
            }
        });
    }
}
