package com.rallenia.labelbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;

import com.rallenia.labelbox.model.Label;
import com.rallenia.labelbox.model.LabelManager;
import com.rallenia.labelbox.model.LabelTemplate;
import com.rallenia.labelbox.model.ShadowInfo;
import com.rallenia.labelbox.util.BitmapHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Checks the image rules in BitmapHelper and the rules of the Label and LabelManager models
 * against real bitmaps, using native graphics mode. The image rules are downsampled decoding, null
 * on a file that cannot be decoded or does not exist, scaling to fit bounds, turning landscape
 * upright and making mutable copies. Each test builds its own objects. The only shared state is
 * the app's default preferences and the static LabelboxActivity.displayMetrics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardRulesTest {

    @Test
    public void bitmapHelperDecodesDownsampledAndNullWhenUndecodable() throws Exception {
        // A 3000x1000 file decodes at half size, 1500x500, so for this size the decode samples
        // down by a factor of 2.
        File big = LabelboxActivityTest.writeImage("big.png", 3000, 1000, Color.RED);
        Bitmap decoded = BitmapHelper.getBitmapImageFromPath(big.getPath());
        assertEquals(1500, decoded.getWidth());
        assertEquals(500, decoded.getHeight());

        // The file is named .png but holds text: decoding it must return null rather than throw,
        // and a path that does not exist also gives null.
        File text = new File(big.getParent(), "text.png");
        FileOutputStream out = new FileOutputStream(text);
        out.write("plain text".getBytes());
        out.close();
        assertNull(BitmapHelper.getBitmapImageFromPath(text.getPath()));
        assertNull(BitmapHelper.getBitmapImageFromPath(big.getParent() + "/missing.jpg"));
    }

    @Test
    public void bitmapHelperScalesIntoBoundsAndTurnsLandscapeUpright() {
        // A 2560x1000 bitmap fit into 1280x1280 is bound by its width, so the factor is 0.5 and
        // the result is 1280x500 with the aspect kept. A bitmap already within bounds comes back
        // as the same object.
        Bitmap wide = Bitmap.createBitmap(2560, 1000, Bitmap.Config.ARGB_8888);
        Bitmap scaled = BitmapHelper.scaleBitmap(wide, 1280, 1280);
        assertEquals(1280, scaled.getWidth());
        assertEquals(500, scaled.getHeight());
        assertSame(scaled, BitmapHelper.scaleBitmap(scaled, 1280, 1280));

        // Landscape 1280x500 turns into portrait 500x1280, and input that is already portrait is
        // returned as the same instance.
        Bitmap upright = BitmapHelper.rotateBitmapToPortrait(scaled);
        assertEquals(500, upright.getWidth());
        assertEquals(1280, upright.getHeight());
        assertSame(upright, BitmapHelper.rotateBitmapToPortrait(upright));

        // Even an already-built bitmap gets a new mutable instance rather than being returned as
        // is.
        Bitmap copy = BitmapHelper.convertToMutable(upright);
        assertNotSame(upright, copy);
        assertTrue(copy.isMutable());
    }

    @Test
    public void labelLengthHitAreaAndText() {
        Context context = RuntimeEnvironment.getApplication();
        LabelTemplate template = new LabelManager(context).getLabelTemplates().get(0);
        Label label = template.makeLabel();
        // head and tail art are 20 px long and 60 px high: 19 + 19 + 20 is the shortest label
        label.setStartX(10);
        label.setStartY(100);
        label.setStopXY(67, 100);
        // From x 10 to 67 the span is 57 px, one short of the 58 minimum (19 + 19 + 20). Stopping
        // at 68 gives exactly 58 and passes, and the label's height is the 60 px height of the
        // art.
        assertFalse(label.isWidthLongEnough());
        label.setStopXY(68, 100);
        assertTrue(label.isWidthLongEnough());
        assertEquals(60, label.getHeight());

        // At x 40, y 125 hits and y 135 misses, which fits a 60 px band centred on y 100 (70 to
        // 130). At x 80 the point lies past the stop at 68, so it misses.
        assertTrue(label.contains(40, 125));
        assertFalse(label.contains(40, 135));
        assertFalse(label.contains(80, 100));

        // The trailing newline is dropped from the stored text, and the label's name comes from
        // its template.
        label.setText("Jam\n");
        assertEquals("Jam", label.getText().toString());
        assertEquals(template.getName(), label.getName());

        // a text shadow offset only across is drawn across, not down
        LabelboxActivity.displayMetrics.setTo(context.getResources().getDisplayMetrics());
        template.setTextShadow(new ShadowInfo(1, 3, 0, Color.BLACK));
        // The private paint is read by reflection, and its shadow getters are also called
        // reflectively.
        Paint text = ReflectionHelpers.getField(template.makeLabel(), "mTextPaint");
        float density = LabelboxActivity.displayMetrics.density;
        assertEquals(3 * density, (Float) ReflectionHelpers.callInstanceMethod(text, "getShadowLayerDx"), 0.01);
        assertEquals(0, (Float) ReflectionHelpers.callInstanceMethod(text, "getShadowLayerDy"), 0.01);
    }

    @Test
    public void templatesFreeUntilClothLabelsBought() {
        Context context = RuntimeEnvironment.getApplication();
        LabelManager manager = new LabelManager(context);
        // There are 15 templates: positions 0 to 10 are free, and 11 to 14 are paid, with Fabric
        // last at 14.
        assertEquals(15, manager.getLabelTemplates().size());
        LabelTemplate fabric = manager.getLabelTemplates().get(14);
        for (int i = 0; i < 15; i++) {
            assertEquals(i < 11, manager.getLabelTemplates().get(i).isFree());
        }
        assertFalse(LabelManager.hasBoughtLabelTemplate(context, fabric));
        // One boolean preference, isPurchased, decides whether paid templates count as bought.
        // commit writes it synchronously, so the next read sees it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("isPurchased", true).commit();
        assertTrue(LabelManager.hasBoughtLabelTemplate(context, fabric));
    }
}
