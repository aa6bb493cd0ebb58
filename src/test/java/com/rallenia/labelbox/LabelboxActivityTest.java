package com.rallenia.labelbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.rallenia.labelbox.model.Label;
import com.rallenia.labelbox.model.LabelManager;
import com.rallenia.labelbox.model.LabelTemplate;
import com.rallenia.labelbox.view.HorizontalListView;
import com.rallenia.labelbox.view.LabelBoard;
import com.rallenia.labelbox.view.LabelBoardSurfaceView;
import com.rallenia.labelbox.view.LabelTemplateView;
import com.rallenia.steply.Main;
import com.rallenia.steply.Steply;
import com.rallenia.steply.UploadPhoto;
import com.rallenia.steply.WebClientTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs LabelboxActivity end to end under Robolectric with native graphics, covering: the template
 * drawer and its lock icons; picking a photo through the chooser; drawing labels by drag;
 * long-press fading and shake-to-clear; saving to DCIM/Labelbox with a media store entry; handing
 * off to steply uploads; and the first-launch dialog, menu key and analytics logs. Helpers build
 * touch events, drags and off-screen renders. idle advances the main looper's clock so that work
 * posted now or with a delay runs. Every view lookup reads the activity field, so a test must set
 * it through launch or directly before using the helpers. MediaStore10 is registered under the
 * media authority so the rows inserted into it can be inspected.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelboxActivityTest {
    private LabelboxActivity activity;

    private LabelboxActivity launch() {
        // External storage must report mounted before setup, since saving writes under the
        // external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(LabelboxActivity.class).setup().get();
        // Even idle(0) advances 100 ms, so any work posted while the activity was being created
        // has run before the test continues.
        idle(0);
        return activity;
    }

    private static void idle(long millis) {
        // Always adds 100 ms to the request, so work posted with a short delay also runs. For
        // example, idle(1000) covers 1.1 s, enough for the drawer to finish opening or closing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis + 100));
    }

    private <T extends View> T view(int id) {
        // This is an unchecked cast: the type the caller assigns to picks T, and a mismatch fails
        // with ClassCastException at that assignment.
        return (T) activity.findViewById(id);
    }

    private static int color(ImageView image) {
        // The pixel at (0, 0) of the bitmap behind the drawable serves as a fingerprint of which
        // artwork is showing. The drawable must be a BitmapDrawable.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and metaState is 0. The event goes through
        // dispatchTouchEvent, so it follows the view's normal touch path.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * A drag sends a down, a move to the midpoint, a move to the end and an up. For example,
     * (40,200) to (240,260) passes through (140,230).
     */
    private void drag(float x1, float y1, float x2, float y2) {
        View board = view(R.id.imageView);
        touch(board, MotionEvent.ACTION_DOWN, x1, y1);
        touch(board, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
        touch(board, MotionEvent.ACTION_MOVE, x2, y2);
        touch(board, MotionEvent.ACTION_UP, x2, y2);
    }

    private static Bitmap render(View v, int width, int height) {
        // EXACTLY specs force the given size, so the view lays out and draws without a window into
        // a fresh ARGB_8888 bitmap.
        v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, width, height);
        Bitmap shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shot));
        return shot;
    }

    private List<Label> labels() {
        // The private labels list is read by reflection. It is the activity's live list, so later
        // additions and removals show through.
        return ReflectionHelpers.getField(activity, "labels");
    }

    /**
     * Writes a solid-colour PNG into the app cache directory and returns the file. BoardRulesTest
     * also uses it; the quality argument has no effect for PNG.
     */
    static File writeImage(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** Camera button, Library, and the picked file handed back as the chooser's result. */
    private void pickFromLibrary(File file) {
        pickFromLibrary(Uri.fromFile(file));
    }

    private void pickFromLibrary(Uri uri) {
        // The camera button opens a chooser whose item 0 is the library. That starts an
        // ACTION_CHOOSER request for a result, which the test answers with RESULT_OK and the
        // picked uri as the data.
        view(R.id.cameraButton).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(0);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        idle(0);
    }

    private void selectTemplate(int position) {
        // The arrow opens the drawer. After 1.1 s the item is clicked with its id equal to its
        // position, and a second wait lets the drawer close and the selection settle.
        view(R.id.arrow).performClick();
        idle(1000);
        HorizontalListView list = view(R.id.horizontal_list_view);
        list.performItemClick(null, position, position);
        idle(1000);
    }

    private void waitForToast(String text) throws Exception {
        // Polls up to 100 times, sleeping 50 ms and idling the looper each round. This gives work
        // that finishes in real time rather than on the looper clock about 5 s before the
        // assertion fails.
        for (int i = 0; i < 100 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void labelListShowsTemplatesLocksAndSelects() {
        launch();
        // Closes the dialog shown at first launch so it does not cover the drawer.
        ShadowDialog.getLatestDialog().dismiss();
        SlidingDrawer drawer = view(R.id.bottomPanel);
        ImageView handle = view(R.id.arrow);
        LabelBoardSurfaceView board = view(R.id.imageView);
        // A snapshot of the handle's artwork while the drawer is closed. Opening the drawer must
        // change it, and closing must restore it.
        int closedArt = color(handle);

        handle.performClick();
        idle(1000);
        assertTrue(drawer.isOpened());
        // While the drawer is open, the board refuses drawing; once a template is picked and the
        // drawer closes, it allows drawing again.
        assertFalse(board.allowDraw());
        assertTrue(closedArt != color(handle));

        HorizontalListView list = view(R.id.horizontal_list_view);
        assertEquals(15, list.getAdapter().getCount());
        assertTrue(list.getChildCount() > 0);
        // Rows 0 to 10 hide the lock and rows 11 to 14 show it, the same split as isFree in
        // BoardRulesTest.
        for (int i = 0; i < 15; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertNotNull(row.findViewById(R.id.label));
            assertEquals(i >= 11 ? View.VISIBLE : View.GONE,
                    row.findViewById(R.id.lock).getVisibility());
        }

        // a tap on the first row selects it and closes the drawer
        View first = list.getChildAt(0);
        // A real down/up pair 5 px inside the first child goes through the list's own gesture
        // handling, unlike performItemClick.
        touch(list, MotionEvent.ACTION_DOWN, first.getLeft() + 5, first.getTop() + 5);
        touch(list, MotionEvent.ACTION_UP, first.getLeft() + 5, first.getTop() + 5);
        idle(1000);
        assertEquals("Princess", board.getSelectedLabelTemplate().getName());
        assertFalse(drawer.isOpened());
        assertTrue(board.allowDraw());
        assertEquals(closedArt, color(handle));

        // drag the row to its end, tap the last (locked) template: the buy dialog
        handle.performClick();
        idle(1000);
        // Five right-to-left swipes of 300 px each are meant to bring the last rows on screen. The
        // assertion then checks that the last visible child carries a lock.
        for (int i = 0; i < 5; i++) {
            touch(list, MotionEvent.ACTION_DOWN, 300, 20);
            touch(list, MotionEvent.ACTION_MOVE, 150, 20);
            touch(list, MotionEvent.ACTION_MOVE, 0, 20);
            touch(list, MotionEvent.ACTION_UP, 0, 20);
            idle(0);
        }
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals(View.VISIBLE, last.findViewById(R.id.lock).getVisibility());
        touch(list, MotionEvent.ACTION_DOWN, last.getLeft() + 5, last.getTop() + 5);
        touch(list, MotionEvent.ACTION_UP, last.getLeft() + 5, last.getTop() + 5);
        idle(1000);
        // A tap on a locked template opens the dialog with the buy button and leaves the earlier
        // selection, Princess, in place.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.buy));
        assertEquals("Princess", board.getSelectedLabelTemplate().getName());

        // Blossom's preview writes its name with the template's text shadow (mid-body, by the text)
        LabelTemplate blossom = new LabelManager(activity).getLabelTemplates().get(3);
        LabelTemplateView preview = new LabelTemplateView(activity);
        preview.setLabel(blossom);
        // The test renders the preview at 60x140 and crops a 60x80 band starting at y 20, the
        // middle part where the name is drawn. Clearing the text shadow on the template and
        // rendering again must change those pixels.
        Bitmap shadowed = Bitmap.createBitmap(render(preview, 60, 140), 0, 20, 60, 80);
        // setTextShadow changes the template instance itself, so setLabel is called again to
        // redraw with the cleared shadow.
        blossom.setTextShadow(null);
        preview.setLabel(blossom);
        assertFalse(shadowed.sameAs(Bitmap.createBitmap(render(preview, 60, 140), 0, 20, 60, 80)));
    }

    @Test
    public void pickingPhotoShowsItUprightAndEnablesSaveAndUpload() throws Exception {
        // MediaStore10 is registered before launch so any media writes the activity makes reach
        // it.
        Robolectric.setupContentProvider(MediaStore10.class, "media");
        launch();
        View save = view(R.id.saveButton);
        assertFalse(save.isEnabled());
        File notes = new File(activity.getCacheDir(), "notes.jpg");
        FileOutputStream out = new FileOutputStream(notes);
        out.write("not an image".getBytes());
        out.close();
        // a text file, or a provider's answer without a row or a path column, is refused
        for (Uri picked : new Uri[] { Uri.fromFile(notes), WebClientTest.noRow(),
                WebClientTest.noPathColumn() }) {
            // The toast record is reset before each pick, so the asserted text comes from this
            // pick and not an earlier one.
            ShadowToast.reset();
            pickFromLibrary(picked);
            assertEquals("This file is not supported", ShadowToast.getTextOfLatestToast());
        }
        // Refused picks leave Save disabled and the tutorial overlay showing.
        assertFalse(save.isEnabled());
        assertEquals(View.VISIBLE, view(R.id.tutorial).getVisibility());

        // A 300x200 landscape photo is kept upright as 200x300, which enables both Save and Upload
        // and hides the tutorial.
        pickFromLibrary(writeImage("wide.png", 300, 200, Color.RED));
        LabelBoardSurfaceView board = view(R.id.imageView);
        assertTrue(board.isSelectedImage());
        Bitmap shown = ReflectionHelpers.getField(activity, "selectedImageBitmap");
        assertEquals(200, shown.getWidth());
        assertEquals(300, shown.getHeight());
        assertEquals(View.GONE, view(R.id.tutorial).getVisibility());
        assertTrue(save.isEnabled());
        assertTrue(view(R.id.uploadButton).isEnabled());

        // an unreadable pick leaves the photo on the board: Save still writes it
        pickFromLibrary(notes);
        view(R.id.saveButton).performClick();
        waitForToast(activity.getString(R.string.save_success_message));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Labelbox")
                .listFiles();
        Bitmap photo = BitmapFactory.decodeStream(new java.io.FileInputStream(saved[0]));
        assertEquals(300, photo.getHeight());
        // ORing both sides with 0x0f0f0f ignores the low 4 bits of each channel, so small encoding
        // differences do not fail the check. Pixel (100,150) is the centre of the 200x300 photo.
        assertEquals(Color.RED | 0x0f0f0f, photo.getPixel(100, 150) | 0x0f0f0f);

        // the camera choice asks for a capture into a new media entry
        view(R.id.cameraButton).performClick();
        // Chooser item 1 is the camera. Its capture intent must carry an output extra naming where
        // the picture goes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
        assertNotNull(capture.getParcelableExtra("output"));
    }

    @Test
    public void dragDrawsLabelAndHiddenFieldSetsItsText() {
        launch();
        selectTemplate(1);
        // A 5 px drag is below the minimum label length, so it shows the too-short toast and adds
        // no label.
        drag(40, 200, 45, 200);
        assertEquals(activity.getString(R.string.label_too_short),
                ShadowToast.getTextOfLatestToast());
        assertTrue(labels().isEmpty());

        // This 200 px drag makes one label from template 1, Red. Its start x and stop y are kept
        // in the coordinates of the drag.
        drag(40, 200, 240, 260);
        assertEquals(1, labels().size());
        Label label = labels().get(0);
        assertEquals("Red", label.getName());
        assertEquals(40f, label.getStartX(), 0);
        assertEquals(260f, label.getStopY(), 0);
        ((android.widget.EditText) view(R.id.e)).setText("Hello");
        assertEquals("Hello", label.getText().toString());
    }

    @Test
    public void longPressFadesLabelAwayAndShakeClearsAll() throws Exception {
        launch();
        pickFromLibrary(writeImage("tall.png", 200, 300, Color.BLUE));
        selectTemplate(0);
        // Two 200 px labels at y 150 and y 250. finishInput ends text entry after each one, so the
        // next drag starts a new label.
        drag(60, 150, 260, 150);
        ((LabelBoardSurfaceView) view(R.id.imageView)).finishInput();
        drag(60, 250, 260, 250);
        ((LabelBoardSurfaceView) view(R.id.imageView)).finishInput();
        assertEquals(2, labels().size());
        Label first = labels().get(0);

        // The press lands on the middle of the first label; holding it there starts the fade.
        touch(view(R.id.imageView), MotionEvent.ACTION_DOWN, 160, 150);
        touch(view(R.id.imageView), MotionEvent.ACTION_MOVE, 164, 153); // a resting finger's jitter
        // Real sleeps combined with looper idles make the timeline: by about 0.8 s the label is
        // fading but still listed, and by about 1.9 s it has been removed.
        Thread.sleep(400);
        idle(300);
        assertTrue(first.getAlpha() < 255);
        assertTrue(labels().contains(first));
        Thread.sleep(700);
        idle(300);
        assertFalse(labels().contains(first));
        // Lifting the finger after the removal neither restores the label nor adds a new one, so
        // one label remains.
        touch(view(R.id.imageView), MotionEvent.ACTION_UP, 160, 150);
        assertEquals(1, labels().size());

        // Two accelerometer readings 150 ms apart, going from rest to 30 on each axis, count as a
        // shake. The shake asks for confirmation, and confirming clears every label and vibrates
        // for 1000 ms.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        activity.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer,
                new float[] {0, 0, 0}).build());
        Thread.sleep(150);
        activity.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer,
                new float[] {30, 30, 30}).build());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(labels().isEmpty());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void labelBoardShowsPhotoAndKeepsOneLabelPerDrag() {
        launch();
        // A LabelBoard built directly rather than from the layout needs its labels list and
        // template set before it gets any touches.
        LabelBoard board = new LabelBoard(activity);
        ArrayList<Label> list = new ArrayList<Label>();
        board.setLabels(list);
        board.resetLabelboxImageView();
        board.setSelectedLabelTemplate(new LabelManager(activity).getLabelTemplates().get(1));
        render(board, 1000, 1000); // laid out before the photo comes, as on screen
        Bitmap photo = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        board.setImageBitmap(photo);
        // The blue centre pixel shows that the photo, set after layout, fills the board.
        assertEquals(Color.BLUE, render(board, 1000, 1000).getPixel(500, 500));

        // a tap leaves no label behind
        touch(board, MotionEvent.ACTION_DOWN, 500, 500);
        touch(board, MotionEvent.ACTION_UP, 500, 500);
        assertTrue(list.isEmpty());

        // a drag on the photo beyond 800 px opens the keyboard; closing it keeps one label
        touch(board, MotionEvent.ACTION_DOWN, 900, 900);
        touch(board, MotionEvent.ACTION_MOVE, 900, 700);
        touch(board, MotionEvent.ACTION_MOVE, 900, 500);
        touch(board, MotionEvent.ACTION_UP, 900, 500);
        // A 400 px upward drag from (900,900) to (900,500) adds exactly one label and shows the
        // soft keyboard. finishInput closes the entry without dropping or duplicating that label.
        assertEquals(1, list.size());
        assertTrue(shadowOf((InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        board.finishInput();
        assertEquals(1, list.size());
    }

    /** The device's media store as an app of this target sees it: it takes the file path. */
    public static class MediaStore10 extends ContentProvider {
        /**
         * Records the values of each insert. The returned row id is the insert count, so the first
         * insert gives the uri plus /1.
         */
        final List<ContentValues> inserted = new ArrayList<ContentValues>();

        public boolean onCreate() { return true; }
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            return ContentUris.withAppendedId(uri, inserted.size());
        }
        /**
         * Queries always return null, and the other operations change nothing.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void saveWritesPhotoWithLabelsAndRegistersIt() throws Exception {
        // setupContentProvider returns the registered instance, so the test can later read what
        // was inserted.
        MediaStore10 media = Robolectric.setupContentProvider(MediaStore10.class, "media");
        launch();
        pickFromLibrary(writeImage("save.png", 200, 300, Color.WHITE));
        selectTemplate(1);
        // A Red label across y 100, from x 20 to 180, on a white 200x300 photo.
        drag(20, 100, 180, 100);
        LabelBoardSurfaceView board = view(R.id.imageView);
        board.finishInput();
        view(R.id.saveButton).performClick();
        waitForToast(activity.getString(R.string.save_success_message));

        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Labelbox")
                .listFiles();
        assertEquals(1, saved.length);
        Bitmap out = BitmapFactory.decodeStream(new java.io.FileInputStream(saved[0]));
        assertEquals(200, out.getWidth());
        // Board point (100,100) is mapped into saved-image pixels by multiplying by getScale().
        // There the pixel must be strongly red with little green, showing the label was drawn into
        // the file.
        int onLabel = out.getPixel((int) (100 * board.getScale()), (int) (100 * board.getScale()));
        assertTrue(Color.red(onLabel) > 180 && Color.green(onLabel) < 60);
        // A point near the bottom-left corner, far from the label, must still be white.
        assertEquals(Color.WHITE, out.getPixel(5, 290) | 0x0f0f0f);
        ContentValues entry = media.inserted.get(0);
        // The media entry's DATA column holds the saved file's absolute path.
        assertEquals(saved[0].getAbsolutePath(), entry.getAsString(MediaStore.Images.Media.DATA));
        // added and modified in seconds, taken in milliseconds
        long now = System.currentTimeMillis();
        assertEquals(now / 1000, entry.getAsLong(MediaStore.Images.Media.DATE_ADDED), 60);
        assertEquals(now / 1000, entry.getAsLong(MediaStore.Images.Media.DATE_MODIFIED), 60);
        assertEquals(now, entry.getAsLong(MediaStore.Images.Media.DATE_TAKEN), 60000);

        // a folder that cannot be made: the failure message
        for (File f : saved) {
            f.delete();
        }
        // The folder is replaced by a plain file of the same name, so the folder cannot be made
        // and saving shows the failure toast.
        saved[0].getParentFile().delete();
        saved[0].getParentFile().createNewFile();
        view(R.id.saveButton).performClick();
        waitForToast(activity.getString(R.string.save_failure_message));
    }

    @Test
    public void uploadHandsSavedFileToSteplyAndSteplyButtonLaunchesIt() throws Exception {
        // A steply user is logged in before launch. Upload then saves the photo first, shown by
        // the success toast, and starts UploadPhoto with the saved path.
        Steply.getInstance().logUserIn("ann", "secret", "c");
        launch();
        pickFromLibrary(writeImage("up.png", 200, 300, Color.GREEN));
        view(R.id.uploadButton).performClick();
        waitForToast(activity.getString(R.string.save_success_message));
        idle(0);
        // The upload and Main screens are read from the application's started activities, not the
        // activity's.
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UploadPhoto.class.getName(), upload.getComponent().getClassName());
        File file = new File(upload.getStringExtra(UploadPhoto.IMAGE_PATH));
        // The uploaded file sits two levels under DCIM, in the app's folder inside it.
        assertEquals("DCIM", file.getParentFile().getParentFile().getName());
        assertTrue(file.length() > 0);

        view(R.id.steplyButton).performClick();
        idle(0);
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void firstLaunchDialogMenuKeyAndAnalyticsSessions() {
        // This test skips launch(), so no idle has run and the storage state has not been set to
        // mounted here.
        ActivityController<LabelboxActivity> controller =
                Robolectric.buildActivity(LabelboxActivity.class).setup();
        activity = controller.get();
        // The first launch shows the cannot-connect dialog. Its negative button opens a help page
        // whose URL ends with hl=en&gl=us.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.cannot_connect_title),
                shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertTrue(help.getDataString().endsWith("hl=en&gl=us"));

        // A menu key down and up dispatched through the decor view starts Settings, which is then
        // built on its own to check the version text.
        activity.getWindow().getDecorView().dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.getWindow().getDecorView().dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        idle(0);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
        Settings screen = Robolectric.buildActivity(Settings.class, settings).setup().get();
        assertEquals("Version 1.0",
                ((TextView) screen.findViewById(R.id.version)).getText().toString());

        // Running the lifecycle through to destroy leaves exactly two FlurryAgent log lines: one
        // for the session starting and one for it ending.
        controller.pause().stop().destroy();
        List<ShadowLog.LogItem> flurry = ShadowLog.getLogsForTag("FlurryAgent");
        assertEquals(2, flurry.size());
        assertTrue(flurry.get(0).msg.startsWith("session started"));
        assertTrue(flurry.get(1).msg.startsWith("session ended"));

        // the check runs on the first launch only
        ShadowDialog.reset();
        Robolectric.buildActivity(LabelboxActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
