/*
 * Robolectric tests that drive the app's screens and their JavaScript bridges and check the
 * outcomes: started intents, view visibility, dialogs, toasts, notifications and the URLs loaded
 * into each WebView. Tests that upload start an in-process SteplyServer, register user ann, point
 * the client at it, then read the stored photos back over plain HTTP. Page calls are made by
 * fetching the bridge object registered on the WebView and calling it directly. Work the app posts
 * to the main looper only runs after idle(), so each step that posts is followed by idle() before
 * its result is checked. The server field is the only state shared between helpers and teardown.
 */
package com.rallenia.steply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.rallenia.steply.server.SteplyServer;
import com.rallenia.steply.service.UploadPhotoService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebClientTest {
    /**
     * Asset URL prefix that every page screen's URL extra is built from and compared against.
     */
    private static final String PAGES = "file:///android_asset/steply/";
    /**
     * Set only by startServer; tests that stop the server themselves set it back to null.
     */
    private SteplyServer server;

    @After
    public void stopServer() {
        // Tests that never start a server leave this null.
        if (server != null) server.stop();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        // Runs everything queued on the main looper, which is how posted UI work and activity
        // starts become visible to the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent next() {
        // Pops the next started activity from the application's queue, so each call consumes one
        // intent in start order.
        return shadowOf(app()).getNextStartedActivity();
    }

    private static void signIn() {
        Steply.getInstance().logUserIn("ann", "pw", "YW5uOnB3"); // base64 of ann:pw, as the splash page makes it
    }

    private static Intent page(String name, String menu, String bar) {
        // Builds the intent a page screen is started with; null menu or bar strings are passed
        // through as extras unchanged.
        return new Intent(app(), NativeBrowser.class).putExtra(NativeBrowser.URL, PAGES + name)
                .putExtra(NativeBrowser.MENU_BUTTONS, menu).putExtra(NativeBrowser.ACTIONBAR_BUTTONS, bar);
    }

    private static <T extends NativeBrowser> T start(Class<T> c, Intent i) {
        // setup() drives the activity through create, start and resume, so its WebView and bridges
        // exist on return.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static Object js(NativeBrowser b, String name) {
        // Looks up the bridge object registered under that name on the screen's WebView.
        return shadowOf(b.getWebView()).getJavascriptInterface(name);
    }

    private static String lastJs(NativeBrowser b) {
        // Holds both page loads and javascript: calls, whichever was loaded last.
        return shadowOf(b.getWebView()).getLastLoadedUrl();
    }

    /** The server stand-in with user ann (password pw); the client points at it. */
    private void startServer() throws Exception {
        // The client is pointed at whatever base URL the server reports, so no address is fixed in
        // the tests.
        server = new SteplyServer(0);
        Steply.getInstance().setServerUrl(server.getBaseUrl());
        // Registers ann with password pw, so the credentials signIn sets are accepted by this
        // server.
        call("POST", "/api/1/account/register.json?username=ann&email=ann@example.com&password=pw");
    }

    private String call(String method, String path) throws Exception {
        // Absolute URLs, such as photo URLs read from the server's JSON, are used as given;
        // anything else is joined to the server's base URL.
        HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : server.getBaseUrl() + path).openConnection();
        c.setRequestMethod(method);
        try (InputStream in = c.getInputStream()) {
            // The \A delimiter makes the whole body a single token; an HTTP error status makes
            // getInputStream throw, so a failed call fails the test.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static File jpeg(String name, int w, int h, String orientation) throws Exception {
        File f = new File(app().getCacheDir(), name);
        // Writes an all-black JPEG of the given size; only its dimensions and EXIF tag matter to
        // the tests.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
        // With a null orientation the file carries no orientation tag at all.
        if (orientation != null) {
            ExifInterface exif = new ExifInterface(f.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
        return f;
    }

    /** The media store's answer for a picked image: its file path. */
    private static void mediaPath(Uri uri, final String path) {
        // Every column lookup answers 0 and every string read answers the path, so any column the
        // app asks for yields the path, and there is always exactly one row.
        shadowOf(app().getContentResolver()).setCursor(uri, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String column) { return 0; }
            public String getString(int i) { return path; }
            public void close() {}
        });
    }

    /** The media store's answer for a picked image as a real cursor, with the rows and columns given. */
    public static void mediaCursor(Uri uri, final MatrixCursor c) {
        // Delegates to the MatrixCursor, so an empty cursor makes moveToFirst return false and a
        // missing column gives -1 or an exception, as a real provider would.
        shadowOf(app().getContentResolver()).setCursor(uri, new BaseCursor() {
            public boolean moveToFirst() { return c.moveToFirst(); }
            public int getColumnIndex(String column) { return c.getColumnIndex(column); }
            public int getColumnIndexOrThrow(String column) { return c.getColumnIndexOrThrow(column); }
            public String getString(int i) { return c.getString(i); }
            public void close() { c.close(); }
        });
    }

    /** A picked content Uri whose provider answers with no row. */
    public static Uri noRow() {
        Uri uri = Uri.parse("content://pictures/images/10");
        // Columns but no rows: moveToFirst returns false.
        mediaCursor(uri, new MatrixCursor(new String[] {MediaStore.Images.Media.DATA, "orientation"}));
        return uri;
    }

    /** A picked content Uri whose provider answers with a row but no path column. */
    public static Uri noPathColumn() {
        Uri uri = Uri.parse("content://pictures/images/11");
        MatrixCursor orientationOnly = new MatrixCursor(new String[] {"orientation"});
        // One row holding orientation 0, so only the lookup of the path column can fail.
        orientationOnly.addRow(new Object[] {0});
        mediaCursor(uri, orientationOnly);
        return uri;
    }

    /** Picks "Library" in the open image selector and returns the picked uri's result to the screen. */
    private static void pickImage(NativeBrowser b, Uri uri) {
        // Needs the image selector to be the latest alert dialog; clicking its first item is what
        // opens the chooser.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The chooser is started for a result, so it is read from the activity, not from the
        // application's queue.
        Intent chooser = shadowOf(b).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Feeding the uri back as RESULT_OK runs the screen's result handling as if the user had
        // picked it.
        shadowOf(b).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Makes a page call as the WebView does, on its bridge thread; returns what it threw. */
    private static Throwable onBridge(final Runnable call) throws InterruptedException {
        // An array lets the lambda hand back what it caught.
        final Throwable[] thrown = new Throwable[1];
        Thread t = new Thread(() -> {
            try { call.run(); } catch (Throwable e) { thrown[0] = e; }
        });
        t.start();
        // Joining makes sure the call has returned, so thrown[0] is final; work it posted still
        // waits for idle().
        t.join();
        return thrown[0];
    }

    /** Runs UploadPhotoService on the image; returns the text of the notification it leaves, or null. */
    private static String serviceUpload(String path) {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears notifications left by an earlier call, so the one read below comes from this
        // upload.
        nm.cancelAll();
        // handleIntent runs the service's work on the test thread, so the upload has finished when
        // it returns.
        Robolectric.buildIntentService(UploadPhotoService.class, new Intent().putExtra(UploadPhotoService.IMAGE_PATH, path)
                .putExtra(UploadPhotoService.DESCRIPTION, "x").putExtra(UploadPhotoService.SHARE_OPTIONS, "000000")).create().handleIntent();
        // Whatever the outcome, the ongoing notification must have been removed.
        assertNull(shadowOf(nm).getNotification(UploadPhotoService.ONGOING_NOTIFICATION_ID));
        // With one notification left, the first one is the result of this upload.
        return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0).tickerText.toString();
    }

    // Job 1: signing in on the splash page goes on with what was asked.
    @Test
    public void signInOnSplashContinuesToMain() {
        // launch only queues the start; idle() lets it run before the intent is taken.
        Steply.launch();
        idle();
        Intent splashIntent = next();
        assertEquals(PAGES + "splash.html", splashIntent.getStringExtra(NativeBrowser.URL));
        NativeBrowser splash = start(NativeBrowser.class, splashIntent);
        // The splash screen shows its page without the action bar.
        assertEquals(View.GONE, splash.findViewById(R.id.actionbar).getVisibility());

        ((Steply.JavascriptInterface) js(splash, "SteplyNative")).logUserIn("ann", "pw", "YW5uOnB3");
        idle();
        assertTrue(Steply.isUserLoggedIn());
        assertEquals("YW5uOnB3", Steply.getInstance().getCredentials());
        assertTrue(splash.isFinishing());
        // Signing in finishes the splash and starts Main.
        assertEquals(Main.class.getName(), next().getComponent().getClassName());
    }

    // Job 2: Main's tabs, badge, camera and notification buttons.
    @Test
    public void mainTabsBadgeCameraAndNotifications() throws Exception {
        // Without a signed-in user Main finishes at once (see loggedOutRequestsWaitForSignIn).
        signIn();
        Main main = start(Main.class, new Intent(app(), Main.class));
        TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
        // Robolectric's TabHost keeps the specs but builds no indicator views, so a tap on a tab can't be made here.
        for (String tag : new String[] {"Friends", "Everyone", "Network", "Profile"}) {
            assertNotNull(shadowOf(tabs).getSpecByTag(tag));
        }
        // Tabs are indexed in the order Friends, Everyone, Network, Profile, so index 2 makes the
        // page switch to Network and index 3 below to Profile.
        tabs.setCurrentTab(2);
        assertEquals("javascript:Steply.Core.Main.switchTab('Network')", lastJs(main));

        Main.MainJavascriptInterface page = (Main.MainJavascriptInterface) js(main, "AndroidNative");
        // The bridge calls are posted to the main thread; the badge and tab change only show after
        // idle().
        page.updateActivitiesCount(3);
        page.setCurrentTab(3);
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.steply_actionbar_notification_count).getVisibility());
        assertEquals("3", ((TextView) main.findViewById(R.id.steply_count)).getText().toString());
        assertEquals("javascript:Steply.Core.Main.switchTab('Profile')", lastJs(main));
        // A count of 0 hides the badge rather than showing 0.
        page.updateActivitiesCount(0);
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.steply_actionbar_notification_count).getVisibility());

        // The camera button opens the image selector that pickImage answers.
        main.findViewById(R.id.steply_camera).performClick();
        Uri picked = Uri.parse("content://pictures/images/7");
        mediaPath(picked, "/sdcard/photo.jpg");
        pickImage(main, picked);
        Intent upload = next();
        assertEquals(UploadPhoto.class.getName(), upload.getComponent().getClassName());
        // The picked content uri reaches UploadPhoto as the file path the media store gave for it.
        assertEquals("/sdcard/photo.jpg", upload.getStringExtra(UploadPhoto.IMAGE_PATH));

        // The notification button opens the notification page with its own menu flags.
        main.findViewById(R.id.steply_notification).performClick();
        Intent notes = next();
        assertEquals(PAGES + "notification.html", notes.getStringExtra(NativeBrowser.URL));
        assertEquals("11000", notes.getStringExtra(NativeBrowser.MENU_BUTTONS));
    }

    // Job 3: a page screen's page calls, action bar, menus and closing.
    @Test
    public void nativeBrowserPageCallsMenusAndClose() {
        signIn();
        // The menu and action bar flag strings each switch single buttons; here the camera button
        // is hidden and settings shown.
        NativeBrowser b = start(NativeBrowser.class, page("user_settings.html", "10101", "0011"));
        NativeBrowser.AndroidJavascriptInterface page = (NativeBrowser.AndroidJavascriptInterface) js(b, "AndroidNative");
        assertEquals(View.GONE, b.findViewById(R.id.steply_actionbar_camera).getVisibility());
        assertEquals(View.VISIBLE, b.findViewById(R.id.steply_actionbar_settings).getVisibility());

        // A page may open another page screen with its own menu flags.
        page.startActivity(PAGES + "edit_profile.html", "11000");
        Intent opened = next();
        assertEquals(PAGES + "edit_profile.html", opened.getStringExtra(NativeBrowser.URL));
        assertEquals("11000", opened.getStringExtra(NativeBrowser.MENU_BUTTONS));
        b.findViewById(R.id.steply_find_friends).performClick();
        // Action bar buttons are handled by calling back into the page's script.
        assertEquals("javascript:Steply.Core.startFindFriendsPage()", lastJs(b));

        // The menu is built by hand on a RoboMenu so item visibility can be read.
        Menu options = new RoboMenu(b);
        b.onCreateOptionsMenu(options);
        assertTrue(options.findItem(R.id.steply_refresh).isVisible());
        assertFalse(options.findItem(R.id.steply_home).isVisible());
        shadowOf(b).clickMenuItem(R.id.steply_refresh);
        assertEquals("javascript:Steply.Core.refreshPage()", lastJs(b));
        shadowOf(b).clickMenuItem(R.id.steply_edit_profile);
        assertEquals(PAGES + "edit_profile.html", next().getStringExtra(NativeBrowser.URL));

        // Only flags set to 1 become list items, so item 1 is the second set flag; the page is
        // told its position in the flag string, 3.
        page.openContextMenu("1001"); // copy, delete
        AlertDialog ctx = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, ctx.getListView().getAdapter().getCount());
        shadowOf(ctx).clickOnItem(1);
        assertEquals("javascript:Steply.Core.onContextItemSelected(3)", lastJs(b));

        page.showAlertDialog("Saved");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        page.dismissAlertDialog(); // Robolectric's removeDialog forgets the dialog without dismissing it
        page.copyToClipboard("@ann");
        // Copying puts the text on the system clipboard.
        assertEquals("@ann", ((ClipboardManager) b.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        page.shareText("@ann", "Share");
        // The share intent is wrapped in a chooser, so the text is read from the wrapped intent.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("@ann", share.getStringExtra(Intent.EXTRA_TEXT));
        page.toast("Reported.");
        assertEquals("Reported.", ShadowToast.getTextOfLatestToast());

        // The logo returns to Main with CLEAR_TOP, so screens above Main are dropped.
        b.findViewById(R.id.actionbar_logo).performClick();
        Intent home = next();
        assertEquals(Main.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // A second page screen, so the close button can be seen to finish every open one, not just
        // its own.
        NativeBrowser other = start(NativeBrowser.class, page("notification.html", null, null));
        b.findViewById(R.id.steply_close).performClick();
        // The second screen is finished through posted work, so it is only seen after idle().
        idle();
        assertTrue(b.isFinishing());
        assertTrue(other.isFinishing());
    }

    // Job 4: the upload page's uploadPhoto through UploadPhotoService to the server.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void uploadPhotoScalesRotatesAndPosts() throws Exception {
        // The server must be up before the upload posts to it.
        startServer();
        signIn();
        File photo = jpeg("board.jpg", 1600, 1000, "6"); // rotate 90
        // Signed in, uploadPhoto opens UploadPhoto straight away.
        Steply.uploadPhoto(photo.getPath());
        idle();
        UploadPhoto upload = start(UploadPhoto.class, next());
        // The page's own URL is the last load, since nothing has called into it yet.
        assertEquals(PAGES + "upload.html", lastJs(upload));
        UploadPhoto.UploadPhotoJavascriptInterface page = (UploadPhoto.UploadPhotoJavascriptInterface) js(upload, "AndroidNative");
        // EXIF orientation 6 is reported to the page as 90 degrees.
        assertEquals("90", page.getUploadImageOrientation());

        // Sending finishes the screen and hands the work to UploadPhotoService.
        page.uploadPhoto("My labels", "100101"); // facebook, weibo, posterous
        assertTrue(upload.isFinishing());
        Intent service = shadowOf(app()).getNextStartedService();
        // Runs the started service on the test thread, so the photo is on the server when this
        // returns.
        Robolectric.buildIntentService(UploadPhotoService.class, service).create().handleIntent();

        // The only photo posted in this test.
        JSONObject posted = new JSONArray(call("GET", "/api/1/photos/featured.json?count=1")).getJSONObject(0);
        assertEquals("My labels", posted.getString("description"));
        assertEquals("ann", posted.getJSONObject("user").getString("username"));
        // The flags 100101 select the first, fourth and sixth targets, which the server stores in
        // that order.
        assertEquals("[\"facebook\",\"weibo\",\"posterous\"]", posted.getJSONArray("shared_to").toString());
        BufferedImage stored = ImageIO.read(new URL(posted.getString("url")));
        // Trace: 1600x1000 turned 90 degrees is 1000x1600, and the stored 500x800 is half of each
        // side.
        assertEquals(500, stored.getWidth());
        assertEquals(800, stored.getHeight());

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(UploadPhotoService.ONGOING_NOTIFICATION_ID));
        // A success notification replaces the ongoing one.
        assertEquals("Successfully Uploaded to Steply",
                shadowOf(nm).getNotification(UploadPhotoService.SUCCESS_NOTIFICATION_ID).tickerText.toString());
    }

    // Job 5: the edit-profile page's image selector uploads the profile picture and tells the page.
    @Test
    public void profilePictureUploadsAndTellsPage() throws Exception {
        startServer();
        signIn();
        // A null bar string leaves the action bar flags unset.
        NativeBrowser b = start(NativeBrowser.class, page("edit_profile.html", "11000", null));
        ((NativeBrowser.AndroidJavascriptInterface) js(b, "AndroidNative")).startImageSelector("Profile picture");
        Uri picked = Uri.parse("content://pictures/images/8");
        mediaPath(picked, jpeg("me.jpg", 64, 64, null).getPath());
        pickImage(b, picked);

        // The profile picture is sent off the main thread; this polls for up to 100 times 50 ms,
        // running the main looper each time so the posted page callback can arrive.
        for (int i = 0; i < 100 && !"javascript:Steply.Core.onImageUploaded()".equals(lastJs(b)); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("javascript:Steply.Core.onImageUploaded()", lastJs(b));
        JSONObject me = new JSONObject(call("GET", "/api/1/users/ann.json"));
        // A 64 pixel picture is stored at its own width.
        assertEquals(64, ImageIO.read(new URL(me.getJSONArray("profile_pictures").getJSONObject(0).getString("url"))).getWidth());
    }

    // Job 6: signing out on the settings page.
    @Test
    public void signOutClearsUserAndShowsSplash() {
        signIn();
        Main main = start(Main.class, new Intent(app(), Main.class));
        NativeBrowser settings = start(NativeBrowser.class, page("user_settings.html", "01000", null));
        ((Steply.JavascriptInterface) js(settings, "SteplyNative")).logUserOut();
        idle();
        assertFalse(Steply.isUserLoggedIn());
        assertTrue(main.isFinishing());
        assertTrue(settings.isFinishing());
        assertEquals(PAGES + "splash.html", next().getStringExtra(NativeBrowser.URL));
    }

    // Logged out, an upload and Main both wait for the sign-in.
    @Test
    public void loggedOutRequestsWaitForSignIn() {
        // Logged out, Main finishes itself and queues the splash page.
        Main main = start(Main.class, new Intent(app(), Main.class));
        assertTrue(main.isFinishing());
        idle();
        assertEquals(PAGES + "splash.html", next().getStringExtra(NativeBrowser.URL));

        // An upload while logged out also goes to the splash page; the path is kept until sign-in.
        Steply.uploadPhoto("/sdcard/label.jpg");
        idle();
        NativeBrowser splash = start(NativeBrowser.class, next());
        ((Steply.JavascriptInterface) js(splash, "SteplyNative")).logUserIn("ann", "pw", "YW5uOnB3");
        idle();
        // After sign-in the waiting upload goes on with the path it was given.
        Intent upload = next();
        assertEquals(UploadPhoto.class.getName(), upload.getComponent().getClassName());
        assertEquals("/sdcard/label.jpg", upload.getStringExtra(UploadPhoto.IMAGE_PATH));
    }

    // A content URI is resolved to its file; a picture over 100 kB is refused with the alert.
    @Test
    public void uploadSourcesAndPictureLimit() throws Exception {
        signIn();
        Uri uri = Uri.parse("content://pictures/images/9");
        mediaPath(uri, jpeg("tall.jpg", 40, 20, "3").getPath()); // rotate 180
        // Given a content uri instead of a path, UploadPhoto resolves it through the media store.
        UploadPhoto upload = start(UploadPhoto.class, new Intent(app(), UploadPhoto.class).putExtra(UploadPhoto.IMAGE_URI, uri.toString()));
        UploadPhoto.UploadPhotoJavascriptInterface page = (UploadPhoto.UploadPhotoJavascriptInterface) js(upload, "AndroidNative");
        assertTrue(page.getUploadImagePath().endsWith("tall.jpg"));
        // EXIF orientation 3 is reported as 180 degrees.
        assertEquals("180", page.getUploadImageOrientation());

        File big = new File(app().getCacheDir(), "big.jpg");
        try (FileOutputStream out = new FileOutputStream(big)) {
            // 150 * 1024 = 153600 bytes of zeros, over the 100 kB limit; the alert is about size,
            // not about the bytes not being an image.
            out.write(new byte[150 * 1024]);
        }
        NativeBrowser b = start(NativeBrowser.class, page("edit_profile.html", "11000", null));
        b.onImageSelected(big.getPath());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The size of profile picture needs to be smaller than 100kB.", shadowOf(alert).getMessage().toString());
        idle();
        // The refused picture leaves the page as it was: no upload callback is loaded.
        assertEquals(PAGES + "edit_profile.html", lastJs(b));
    }

    // The page's calls come on the WebView's bridge thread: dialogs, menus and toasts are made on the main thread.
    @Test
    public void pageCallsOnBridgeThreadShowOnMainThread() throws Exception {
        signIn();
        NativeBrowser b = start(NativeBrowser.class, page("edit_profile.html", "11000", null));
        final NativeBrowser.AndroidJavascriptInterface page = (NativeBrowser.AndroidJavascriptInterface) js(b, "AndroidNative");
        // Null means the bridge-thread call returned without throwing; the dialog only appears
        // after idle(), so the work was posted to the main looper.
        assertNull(onBridge(() -> page.showLoadingDialog("Loading...")));
        idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("Loading...", shadowOf((AlertDialog) loading).getMessage().toString());
        // Dismissing and showing in one bridge call must keep that order on the main thread.
        assertNull(onBridge(() -> { page.dismissLoadingDialog(); page.showAlertDialog("Saved"); }));
        idle();
        assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(onBridge(() -> { page.dismissAlertDialog(); page.toast("Reported."); page.openContextMenu("1001"); }));
        idle();
        assertEquals("Reported.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        // The selector's title is the text the page passed.
        assertNull(onBridge(() -> page.startImageSelector("Profile picture")));
        idle();
        assertEquals("Profile picture", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    // A picked image without a file (no row, or no data column) is refused with a message, not a crash.
    @Test
    public void pickedImageWithoutFileIsRefused() {
        signIn();
        NativeBrowser b = start(NativeBrowser.class, page("edit_profile.html", "11000", null));
        // The same refusal holds for a cursor with no row and for one with no path column.
        for (Uri picked : new Uri[] {noRow(), noPathColumn()}) {
            // Called on the activity itself, on the main thread, unlike the bridge calls above.
            b.startImageSelector("Profile picture");
            pickImage(b, picked);
            assertEquals("Cannot load this image", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertEquals(PAGES + "edit_profile.html", lastJs(b));
        }

        Uri gone = Uri.parse("content://pictures/images/12");
        mediaCursor(gone, new MatrixCursor(new String[] {MediaStore.Images.Media.DATA, "orientation"}));
        // UploadPhoto given a uri with no row finishes itself and says why in a toast.
        UploadPhoto upload = start(UploadPhoto.class, new Intent(app(), UploadPhoto.class).putExtra(UploadPhoto.IMAGE_URI, gone.toString()));
        assertTrue(upload.isFinishing());
        assertEquals("Cannot load this image", ShadowToast.getTextOfLatestToast());
    }

    // A failed profile picture upload (server error, no network) is shown as such; the page is not told it was sent.
    @Test
    public void profilePictureFailureIsShown() throws Exception {
        startServer();
        // Signed in with the wrong credentials, so the first round fails with a server error.
        Steply.getInstance().logUserIn("ann", "no", "YW5uOm5v"); // wrong password: the server answers 401
        NativeBrowser b = start(NativeBrowser.class, page("edit_profile.html", "11000", null));
        Uri picked = Uri.parse("content://pictures/images/13");
        mediaPath(picked, jpeg("me.jpg", 64, 64, null).getPath());
        for (int round = 0; round < 2; round++) {
            // The second round runs with the server down, so the upload fails to connect.
            if (round == 1) server.stop();
            b.startImageSelector("Profile picture");
            pickImage(b, picked);
            Dialog progress = ShadowDialog.getLatestDialog();
            // Waits up to 100 times 50 ms for the progress dialog to go away, running the main
            // looper each time.
            for (int i = 0; i < 100 && progress.isShowing(); i++) {
                Thread.sleep(50);
                idle();
            }
            assertEquals(PAGES + "edit_profile.html", lastJs(b));
            assertEquals("Upload failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // Already stopped in round 1, so teardown must not stop it again.
        server = null;
    }

    // UploadPhotoService: an undecodable image, a server error and no network each end the ongoing notification with a failure.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void uploadPhotoServiceFailuresAreShown() throws Exception {
        startServer();
        signIn();
        File text = new File(app().getCacheDir(), "notes.jpg");
        try (FileOutputStream out = new FileOutputStream(text)) {
            // Text bytes under a .jpg name, so the image cannot be decoded.
            out.write("not a picture".getBytes());
        }
        assertEquals("Upload failed", serviceUpload(text.getPath()));
        String photo = jpeg("board.jpg", 40, 30, null).getPath();
        // This round the image is fine but the server refuses the credentials.
        Steply.getInstance().logUserIn("ann", "no", "YW5uOm5v"); // wrong password: the server answers 401
        assertEquals("Upload failed", serviceUpload(photo));
        // Valid credentials again, so only the stopped server makes the last upload fail.
        signIn();
        server.stop();
        // Stopped here, so teardown skips it.
        server = null;
        assertEquals("Upload failed", serviceUpload(photo));
    }
}
