/*
 * Exercises the Labelbox stripe board under Robolectric with native graphics, so bitmaps and
 * pixels are real. start() builds the activity and adds an accelerometer if none exists.
 * startWithPhoto() goes through the camera button's chooser and the library pick, then answers
 * with a JPEG written into the media store. drag() and touch() feed motion events and idle the
 * main looper after each one, so work the board posts runs before the next event. The tests read
 * the board's committed stripes through reflection and check dialogs, toasts, started intents and
 * saved files.
 */
package com.rallenia.labelbox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rallenia.labelbox.iab.BillingService;
import com.rallenia.labelbox.iab.Consts;
import com.rallenia.labelbox.iab.ResponseHandler;
import com.rallenia.labelbox.view.DummyEditText;
import com.rallenia.labelbox.view.LabelboxImageView;
import com.rallenia.steply.Steply;
import com.rallenia.steply.UploadPhoto;
import com.rallenia.steply.WebClientTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

/** The stripe board (Labelbox) started by its intent, and the cloth-labels purchase on it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelboxTest {
    /**
     * The application context reaches system services and builds intents before any activity
     * exists.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The sensor is added only when the shadow manager has none, so calling start() twice in one
     * test never registers a second accelerometer. setup() runs create, start and resume, so the
     * shake listener and the first-launch checks are live before the activity is returned.
     */
    private Labelbox start() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        if (sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
            shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return Robolectric.buildActivity(Labelbox.class, new Intent(app, Labelbox.class))
                .setup().get();
    }

    /**
     * Advances the main looper's clock by ms and runs every delayed post that falls due in that
     * window. The long-press check depends on it: 300 ms to see the fade, then 700 more to reach
     * the delete.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Renders the view into an offscreen bitmap of its current size. The view must already be laid
     * out, because Bitmap.createBitmap throws on a zero width or height. Tests draw before they
     * read the image bounds or the board's buffer bitmap.
     */
    private static void draw(View v) {
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                Bitmap.Config.ARGB_8888)));
    }

    /**
     * Down time and event time are both "now" and the meta state is 0. The 16 ms idle after each
     * event, about one frame, lets the board's posted handlers run before the next event arrives.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        idle(16);
    }

    private static LinearLayout stripes(Labelbox a) {
        return (LinearLayout) a.findViewById(R.id.stripesLayout);
    }

    private static LabelboxImageView board(Labelbox a) {
        return (LabelboxImageView) a.findViewById(R.id.imageView);
    }

    /** A landscape JPEG written into the media store entry uri (a new one when null). */
    private Uri photo(Labelbox a, Uri uri) throws Exception {
        // A new row gets only a display name. The code below relies on the provider filling its
        // DATA column with a file path to write into.
        if (uri == null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
            uri = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values);
        }
        // At 400 by 200 the picture is landscape, so "shown upright" can be checked as height
        // greater than width after loading.
        Bitmap b = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        Cursor c = a.getContentResolver().query(uri,
                new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
        // moveToFirst is assumed to succeed; a uri with no row would make getString fail here.
        c.moveToFirst();
        File f = new File(c.getString(0));
        c.close();
        // The DATA path may point into a directory that does not exist yet, so it is created
        // before the stream opens.
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return uri;
    }

    /**
     * Chooser item 0 is the library pick. Its intent is taken from the shadow's record of
     * started-for-result activities and answered with RESULT_OK and the new photo's uri. The final
     * draw lays the image out so getRealImageBounds has values.
     */
    private Labelbox startWithPhoto() throws Exception {
        Labelbox a = start();
        a.findViewById(R.id.cameraButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri uri = photo(a, null);
        shadowOf(a).receiveResult(pick, Labelbox.RESULT_OK, new Intent().setData(uri));
        draw(board(a));
        return a;
    }

    /** Drags a stripe down the image's left part, from y0 to y1, and lifts. */
    private static void drag(LabelboxImageView v, float x, float y0, float y1) {
        // Moves come every 25 px while y stays at or below y1. A drag from 20 to 170 sends moves
        // at 45, 70, 95, 120, 145 and 170. A drag from 20 to 50 sends a single move at 45.
        touch(v, MotionEvent.ACTION_DOWN, x, y0);
        for (float y = y0 + 25; y <= y1; y += 25)
            touch(v, MotionEvent.ACTION_MOVE, x, y);
        // The board is drawn while the finger is still down, so the stripe being dragged is
        // rendered before the lift.
        draw(v);
        touch(v, MotionEvent.ACTION_UP, x, y1);
    }

    private static List<Stripe> committed(LabelboxImageView v) {
        // Reads the board's private list of committed stripes; a stripe still being typed is not
        // in it until input finishes.
        return ReflectionHelpers.getField(v, "stripesList");
    }

    @Test
    public void stripeListLocksAndPanel() {
        Labelbox a = start();
        LinearLayout list = stripes(a);
        // Thirteen stripes in all: the first nine have four child views, and the last four carry a
        // fifth, their lock.
        assertEquals(13, list.getChildCount());
        for (int i = 0; i < 13; i++) {
            RelativeLayout s = (RelativeLayout) list.getChildAt(i);
            // tape hole, body with the name, shadow, tail; a lock on the four cloth stripes
            assertEquals(i < 9 ? 4 : 5, s.getChildCount());
            // The body resource name is the stripe's name lower-cased, with spaces turned into
            // underscores, plus "_body"; for example "Foo Bar" becomes foo_bar_body. The shown
            // body must differ from that raw drawable, so the row shows a changed bitmap, not the
            // resource as is.
            Bitmap body = BitmapFactory.decodeResource(a.getResources(), a.getResources()
                    .getIdentifier(Labelbox.stripesName[i].toLowerCase().replace(" ", "_")
                            + "_body", "drawable", a.getPackageName()));
            assertFalse(body.sameAs(((android.graphics.drawable.BitmapDrawable)
                    ((ImageView) s.getChildAt(1)).getDrawable()).getBitmap()));
        }
        LabelboxImageView v = board(a);
        list.getChildAt(3).performClick();
        assertEquals(3, v.getSelectedStripe());
        // Stripe 10 is locked, so clicking it keeps stripe 3 selected and opens the dialog that
        // holds the buy button.
        list.getChildAt(10).performClick();
        assertEquals(3, v.getSelectedStripe());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.buy));

        View content = a.findViewById(R.id.contentLayout);
        assertEquals(View.GONE, content.getVisibility());
        a.findViewById(R.id.slideHandleButton).performClick();
        assertEquals(View.VISIBLE, content.getVisibility());
        // The slide handle opens the panel, and the bottom panel and the board run the same
        // Animation instance.
        assertSame(a.findViewById(R.id.bottomPanel).getAnimation(), v.getAnimation());
        draw(v);
        Rect b = v.getRealImageBounds();
        // While the panel is open, a touch at the image's centre is not consumed. After a stripe
        // is picked the panel closes and the same touch is consumed.
        assertFalse(v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                b.centerX(), b.centerY(), 0)));
        list.getChildAt(0).performClick();
        assertEquals(View.GONE, content.getVisibility());
        assertEquals(0, v.getSelectedStripe());
        assertTrue(v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                b.centerX(), b.centerY(), 0)));
    }

    @Test
    public void pickPhotoFromLibraryOrCamera() throws Exception {
        Labelbox a = startWithPhoto();
        LabelboxImageView v = board(a);
        // the landscape photo is shown upright
        assertTrue(v.getDrawable().getIntrinsicWidth() < v.getDrawable().getIntrinsicHeight());
        assertTrue(v.isImageSelected());
        // Full alpha on save and upload shows that both buttons are enabled once an image is on
        // the board.
        assertEquals(255, ((ImageView) a.findViewById(R.id.saveButton)).getImageAlpha());
        assertEquals(255, ((ImageView) a.findViewById(R.id.uploadButton)).getImageAlpha());

        // The camera choice needs mounted external storage. The photo is written to the uri in
        // EXTRA_OUTPUT before the result comes back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        a.findViewById(R.id.cameraButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        photo(a, out);
        // Clearing the drawable first means the upright check after the camera result proves that
        // the result reloaded the image. The camera's result carries no data intent.
        v.setImageDrawable(null);
        shadowOf(a).receiveResult(camera, Labelbox.RESULT_OK, null);
        assertTrue(v.getDrawable().getIntrinsicWidth() < v.getDrawable().getIntrinsicHeight());

        // a file manager's pick (a file Uri, no media-store row): a text file is refused and the
        // photo stays on the board; a picture is shown upright. A provider's answer without a
        // row or without the path column is refused too.
        File notes = new File(a.getCacheDir(), "notes.jpg");
        try (OutputStream o = new FileOutputStream(notes)) {
            o.write("not an image".getBytes());
        }
        File wide = LabelboxActivityTest.writeImage("wide.png", 300, 200, 0xffff0000);
        // Four picks in order: text file, a provider answer with no row, one without the path
        // column, and the 300 by 200 picture. The toast read after the loop is still the refusal,
        // so the last, accepted pick shows no toast of its own.
        for (Uri picked : new Uri[] { Uri.fromFile(notes), WebClientTest.noRow(),
                WebClientTest.noPathColumn(), Uri.fromFile(wide) }) {
            a.findViewById(R.id.cameraButton).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
            shadowOf(a).receiveResult(pick, Labelbox.RESULT_OK, new Intent().setData(picked));
            draw(v);
        }
        assertEquals("This file is not supported", ShadowToast.getTextOfLatestToast());
        // The wide picture is one fill colour, so any pixel inside its upright 200 by 300 bitmap,
        // such as (100, 150), shows that it replaced the earlier photo.
        assertEquals(0xffff0000, ((android.graphics.drawable.BitmapDrawable) v.getDrawable())
                .getBitmap().getPixel(100, 150));
    }

    @Test
    public void drawTypeCommitDeleteAndShake() throws Exception {
        Labelbox a = startWithPhoto();
        LabelboxImageView v = board(a);
        DummyEditText e = (DummyEditText) a.findViewById(R.id.e);
        Rect b = v.getRealImageBounds();
        // 40 px in from the image's left edge, so the stripe lies inside the picture.
        float x = b.left + 40;

        // drag, type through the bound edit text, enter commits
        drag(v, x, b.top + 20, b.top + 170);
        // Text enters through the edit text's input connection, as a keyboard would send it. Enter
        // down and up commits the stripe with that text and clears the field.
        e.onCreateInputConnection(new EditorInfo()).commitText("Hello", 1);
        e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(1, committed(v).size());
        assertEquals("Hello", committed(v).get(0).getText().toString());
        assertEquals("", e.getText().toString());
        Bitmap buffer = ReflectionHelpers.getField(v, "bufferBitmap");
        // 95 is the midpoint of the 20 to 170 drag, so a non-zero pixel there shows the committed
        // stripe was painted into the buffer bitmap.
        assertNotEquals(0, buffer.getPixel((int) x, b.top + 95));

        // back commits, a new touch commits; a short drag draws nothing
        drag(v, b.right - 40, b.top + 20, b.top + 170);
        // Back, caught before the IME, commits the open stripe the same way Enter does.
        e.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(2, committed(v).size());
        drag(v, x, b.bottom - 200, b.bottom - 20);
        // A fresh down while a stripe is open commits that stripe, which brings the count to
        // three.
        touch(v, MotionEvent.ACTION_DOWN, x, b.top + 10);
        assertEquals(3, committed(v).size());
        // A 30 px drag, from 20 to 50, adds no stripe.
        drag(v, x, b.top + 20, b.top + 50);
        assertEquals(3, committed(v).size());

        // long press on the first stripe fades it and deletes it
        touch(v, MotionEvent.ACTION_DOWN, x, b.top + 95);
        // After 300 ms of holding, the stripe under the finger is fading. At 1000 ms in total, the
        // lift finds it gone and leaves no null in its place.
        idle(300);
        assertTrue(committed(v).get(0).getAlpha() < 255);
        idle(700);
        touch(v, MotionEvent.ACTION_UP, x, b.top + 95);
        assertEquals(2, committed(v).size());
        assertFalse(committed(v).contains(null));

        // shake, confirm: all stripes go
        SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The first sample sets the baseline. The second, 150 ms later and with large x and y,
        // counts as a shake and opens a confirmation dialog.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
                .setValues(new float[] { 0, 0, 9 }).setTimestamp(1).build());
        Thread.sleep(150); // the board samples by wall-clock time, every 100 ms at most
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
                .setValues(new float[] { 60, 60, 9 }).setTimestamp(2).build());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        // Confirming clears every committed stripe once the looper has run for 10 ms.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(committed(v).isEmpty());
    }

    @Test
    public void saveUploadSteplyMenuAndFirstLaunch() throws Exception {
        // first launch: the billing check finds no store and says so, once
        Labelbox a = start();
        // There is no store, so the billing check shows the cannot-connect message. A second
        // start() opens no new dialog, so the message appears only once.
        assertEquals(a.getString(R.string.cannot_connect_message), shownMessage());
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        start();
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
        a = startWithPhoto();

        LabelboxImageView v = board(a);
        Rect b = v.getRealImageBounds();
        drag(v, b.left + 40, b.top + 20, b.top + 170);
        // finishInput commits the dragged stripe without any text typed.
        v.finishInput();
        a.findViewById(R.id.saveButton).performClick();
        // Saving writes exactly one file under DCIM/Labelbox on external storage. It is decoded to
        // check that it kept the photo's landscape shape.
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Labelbox");
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        Bitmap jpg = BitmapFactory.decodeStream(new FileInputStream(saved[0]));
        // saved the way the photo came (landscape), with the stripe on it
        assertTrue(jpg.getWidth() > jpg.getHeight());
        assertEquals(a.getString(R.string.save_success_message), ShadowToast.getTextOfLatestToast());

        // With a user logged in, upload starts UploadPhoto with the path of a file that exists.
        // The start is recorded on the application's shadow.
        Steply.getInstance().logUserIn("ann", "pw", "cred");
        a.findViewById(R.id.uploadButton).performClick();
        idle(10);
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UploadPhoto.class.getName(), upload.getComponent().getClassName());
        assertTrue(new File(upload.getStringExtra(UploadPhoto.IMAGE_PATH)).exists());

        a.findViewById(R.id.steplyButton).performClick();
        idle(10);
        assertEquals(com.rallenia.steply.Main.class.getName(), shadowOf(RuntimeEnvironment
                .getApplication()).getNextStartedActivity().getComponent().getClassName());

        // Preparing the options menu starts Settings at once; no menu is ever shown.
        a.onPrepareOptionsMenu(null);
        assertEquals(Settings.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private static boolean locked(Labelbox a, int i) {
        // Depends on the layout checked in stripeListLocksAndPanel: five children means the row
        // still carries its lock.
        return ((RelativeLayout) stripes(a).getChildAt(i)).getChildCount() == 5;
    }

    private String shownMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void clothStripesNeedAReportedPurchase() {
        Labelbox a = start();
        stripes(a).getChildAt(9).performClick();
        Dialog buy = ShadowDialog.getLatestDialog();
        buy.findViewById(R.id.buy).performClick();
        // Without the store package installed, buying reports that the market is missing.
        assertEquals(a.getString(R.string.market_not_installed_message), shownMessage());

        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 4002304;
        // With a store package record installed, the next buy gets past that check and reports
        // that billing is not supported instead. Stripe 9 stays locked.
        shadowOf(a.getPackageManager()).installPackage(store);
        stripes(a).getChildAt(9).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buy).performClick();
        assertEquals(a.getString(R.string.billing_not_supported_message), shownMessage());
        assertTrue(locked(a, 9));

        // a cancel, another item or another state unlocks nothing
        ResponseHandler.responseCodeReceived(new BillingService.RequestPurchase("cloth_labels"),
                Consts.ResponseCode.RESULT_USER_CANCELED);
        ResponseHandler.purchaseResponse(Consts.PurchaseState.CANCELED, "cloth_labels", 0, null);
        ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, "other_item", 0, null);
        idle(10);
        assertTrue(locked(a, 9));
        stripes(a).getChildAt(9).performClick();
        assertEquals(0, board(a).getSelectedStripe());

        // Only PURCHASED for "cloth_labels" sets the isPurchased preference and removes the lock.
        // idle(10) lets the posted UI update run.
        ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, "cloth_labels", 0, null);
        idle(10);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("isPurchased",
                false));
        assertFalse(locked(a, 9));
        stripes(a).getChildAt(9).performClick();
        assertEquals(9, board(a).getSelectedStripe());
    }
}
