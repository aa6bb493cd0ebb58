/*
 * Shows an image and lets the user drag stripe-shaped labels onto it using the selected template,
 * then type each label's text. A touch-down inside the image bounds creates a label, adds it to
 * the shared list and starts a delayed check; dragging moves its stop point, and a long press
 * without moving fades out and removes the label under the finger. On release, a long enough
 * stripe focuses the text box, shows the keyboard and slides the view up; key events then append
 * text until imageSlideDown returns the view and ends the edit. Every redraw paints all listed
 * labels over the image.
 */
package com.rallenia.labelbox.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.rallenia.labelbox.LabelboxActivity;
import com.rallenia.labelbox.R;
import com.rallenia.labelbox.model.Label;
import com.rallenia.labelbox.model.LabelTemplate;
import com.rallenia.labelbox.model.view.TranslationAnimation;

import java.util.ArrayList;
import java.util.Date;

public class LabelBoard extends ImageView {
  private static final String TAG = "LabelBoard";

  private Point slideOffset;
  private TranslationAnimation slideAnimation;

  private Bitmap bufferBitmap;
  private Canvas bufferCanvas;
  private ArrayList<Label> labels;
  private boolean imageSelected;
  private Rect realImageBounds;
  private Rect bound;

  private static final float TOUCH_TOLERANCE = 20;

  private float mX, mY;
  private Label label;
  private boolean startTouchPointWithinBounds;
  private boolean stripeDrawn;
  private float yOffset;
  private LabelTemplate selectedLabelTemplate;

  private Path textPath;

  private Paint textPaint;
  private Paint labelPaint;
  private InputMethodManager imm;

  private boolean longTouch;
  private Handler alphaHandler = new Handler();
  private Label touchedLabel;

  private LabelView labelView;

  private Label selectedLabel;

  private Animation slideDown;
  private Animation slideUp;

  /**
   * Set only by resetLabelboxImageView and shared by all instances. Until then it is 0, so any
   * move past the tolerance counts as a drawn stripe.
   */
  private static float MIN_LABEL_LENGTH;

  private Rect src;

  /**
   * Runs 50 ms after a touch-down. If no label is under the finger yet, it hit-tests the labels
   * from last to first, so the most recently added one wins. It reposts itself only while a
   * touched label is fading.
   */
  private Runnable updateAlpha = new Runnable() {

    @Override
    public void run() {
      if (longTouch) {
        if (touchedLabel == null) {
          for (int i = labels.size() - 1; i >= 0; i--) {
            Path path = new Path();
            Label stripe = labels.get(i);
            Bitmap headBitmap = stripe.getHeadBitmap();
            float dx = stripe.getStartX() - stripe.getStopX();
            float dy = stripe.getStartY() - stripe.getStopY();
            float dist = (float) Math.sqrt(dx * dx + dy * dy);
            dx /= dist;
            dy /= dist;

            // (dx, dy) is the unit vector from stop to start, and (dy, -dx) is perpendicular to
            // it, so the four corners form a band one head-bitmap width to each side of the
            // segment. Example: start (100,50), stop (300,50), width w gives the band y = 50-w to
            // 50+w between x = 100 and 300.
            float x = stripe.getStopX() + headBitmap.getWidth() * dy;
            float y = stripe.getStopY() - headBitmap.getWidth() * dx;
            path.moveTo(x, y);
            x = stripe.getStartX() + headBitmap.getWidth() * dy;
            y = stripe.getStartY() - headBitmap.getWidth() * dx;
            path.lineTo(x, y);
            x = stripe.getStartX() - headBitmap.getWidth() * dy;
            y = stripe.getStartY() + headBitmap.getWidth() * dx;
            path.lineTo(x, y);
            x = stripe.getStopX() - headBitmap.getWidth() * dy;
            y = stripe.getStopY() + headBitmap.getWidth() * dx;
            path.lineTo(x, y);

            RectF rectF = new RectF();
            path.computeBounds(rectF, true);
            Region stripeRegion = new Region();
            // The bounds region is the clip that Region.setPath needs to turn the path into pixels
            // for the contains test.
            stripeRegion.setPath(path, new Region((int) rectF.left,
                (int) rectF.top, (int) rectF.right, (int) rectF.bottom));
            if (stripeRegion.contains(Math.round(mX), Math.round(mY))) {
              touchedLabel = stripe;
              break;
            }
          }
        }

        if (touchedLabel != null) {
          // Once set, onTouchMove stops extending the label made at touch-down. Because no move
          // happened, stripeDrawn stays false and onTouchUp removes that label again.
          mDeletingLabel = true;
          int alpha = touchedLabel.getAlpha();
          // The first tick drops 255 to 130, then each tick subtracts 20: 110, 90, …, 10, and the
          // eighth tick reaches -10 and removes the label. That is about 750 ms after touch-down.
          if (255 == alpha) {
            alpha = 255 - 125;
          } else {
            alpha -= 20;
          }
          if (alpha < 0) {
            longTouch = false;
            labels.remove(touchedLabel);
            touchedLabel = null;
          } else {
            touchedLabel.setAlpha(alpha);
          }

          // Still posted after removal, but longTouch is false by then, so that run does nothing.
          alphaHandler.postDelayed(updateAlpha, 100);
          resetBuffer();
          invalidate();
        }
      }
    }

  };

  private boolean mDeletingLabel = false;
  private boolean allowDraw = true;

  public LabelBoard(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public LabelBoard(Context context) {
    super(context);
    init();
  }

  public LabelBoard(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  @SuppressLint("NewApi")
  private void init() {
    selectedLabel = null;
    labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPath = new Path();
    bound = new Rect();
    slideOffset = new Point();

    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      // The view's layer is rendered in software, using textPaint as the layer paint.
      setLayerType(View.LAYER_TYPE_SOFTWARE, textPaint);
    }

    imm = (InputMethodManager) getContext().getSystemService(
        Context.INPUT_METHOD_SERVICE);

    labelView = new LabelView(getContext());
    // labels is still null here, so this only allocates the display-sized buffer.
    resetBuffer();

    // Default hit area until an image is set.
    realImageBounds = new Rect(0, 0, 800, 800);

    setDrawingCacheEnabled(true);
  }

  public void setLabels(ArrayList<Label> labels) {
    this.labels = labels;
  }

  public boolean isImageSelected() {
    return imageSelected;
  }

  public void setImageSelected(boolean imageSelected) {
    this.imageSelected = imageSelected;
  }

  public Label getSelectedLabel() {
    return selectedLabel;
  }

  public void setSelectedLabel(Label selectedLabel) {
    this.selectedLabel = selectedLabel;
  }

  /**
   * Clears all the labels on the image (stacks)
   */
  public void clearLabels() {
    label = null;

    if (labels != null) {
      labels.clear();
    }
  }

  /**
   * Resets the drawing stuff and draws labels stored in the labeller (stack)
   */
  public void resetBuffer() {
    // Allocated once at display size; later calls clear it to transparent and replay drawStripe
    // for every label.
    if (bufferBitmap == null) {
      bufferBitmap = Bitmap.createBitmap(getResources().getDisplayMetrics().widthPixels, getResources()
          .getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
      bufferCanvas = new Canvas(bufferBitmap);
    } else {
      bufferBitmap.eraseColor(0);
    }

    if (labels != null && !labels.isEmpty()) {
      for (Label stripe : labels) {
        drawStripe(bufferCanvas, stripe);
      }
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    Log.d("TEST", "before background: " + new Date().getTime());
    super.onDraw(canvas);

    Log.d("TEST", "before label: " + new Date().getTime());

    // draw labels
    if (labels != null) {
      Log.d("TEST", "label count: " + labels.size());
      for (Label label : labels) {
        drawLabel(label, canvas);
      }
    }

    Log.d("TEST", "after: " + new Date().getTime());
  }

  private void drawLabel(Label label, Canvas canvas) {
    labelPaint.reset();
    labelPaint.setAlpha(label.getAlpha());

    canvas.save();
    // Centres the strip across the rotated axis. Example: height 40 gives x from -20 to 20.
    int posX = -label.getHeight() / 2;
    int posY = 0;
    canvas.translate(label.getStartX(), label.getStartY());
    // Rotates the canvas so that its y axis, which head, body and tail are stacked along, points
    // in the label's direction.
    canvas.rotate(-90 + label.getRotation());
    canvas.drawBitmap(label.getHeadBitmap(), posX, posY, labelPaint);
    posY += label.getHeadWidth();
    bound.set(posX, posY, posX + label.getHeight(), posY
        + label.getBodyWidth());
    label.getBodyBitmapDrawable().setBounds(bound);
    label.getBodyBitmapDrawable().draw(canvas);
    posY += label.getBodyWidth();
    canvas.drawBitmap(label.getTailBitmap(), posX, posY, labelPaint);

    textPaint.reset();
    textPath.rewind();
    textPaint.setColor(label.getTextColor().getValue());
    // Scales sp to pixels. Example: 14 × scaledDensity 2.0 = 28 px.
    textPaint.setTextSize(label.getTextSize()
        * getResources().getDisplayMetrics().scaledDensity);
    textPaint.setTypeface(label.getTypeface());
    textPaint.setTextAlign(Paint.Align.CENTER);
    // The path runs along the body's centre line, from the end of the head to the start of the
    // tail.
    textPath.moveTo(posX + label.getHeight() / 2.0f, label.getHeadWidth());
    textPath.lineTo(posX + label.getHeight() / 2.0f, label.getHeadWidth()
        + label.getBodyWidth());
    // Shifting by half of -(ascent+descent) centres the glyphs vertically on the path rather than
    // sitting them on it.
    canvas.drawTextOnPath(label.getText().toString(), textPath, 0,
        -(textPaint.ascent() + textPaint.descent()) / 2, textPaint);

    canvas.restore();

    // Drawn after restore, so it is in view coordinates, straight from start to stop in the text
    // colour.
    canvas.drawLine(label.getStartX(), label.getStartY(), label.getStopX(),
        label.getStopY(), textPaint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    Log.d("TEST", "Touched: " + new Date().getTime());
    // When drawing is disabled, false lets the touch go to other handlers.
    if (allowDraw()) {
      // on touch down while tray is opened, slide down image and tray
      if (0.0f != yOffset) {
        imageSlideDown();
        return false;
      }

      float x = event.getX();
      float y = event.getY();

      // do not allow draw unless a template is selected
      if (selectedLabelTemplate != null) {

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          onTouchDown(x, y);
          invalidate();
          break;

        case MotionEvent.ACTION_MOVE:
          onTouchMove(x, y);
          invalidate();
          break;

        case MotionEvent.ACTION_UP:
          onTouchUp();
          invalidate();
          break;
        default:
          break;
        }
      }
      // Touches are consumed even with no template selected, so nothing is drawn and nothing
      // passes through.
      return true;
    }
    return false;
  }

  @Override
  public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
    Log.e("LabelboxImageView", "in onKeyUp");

    if (label != null) {
      // Handles ACTION_MULTIPLE events, whose text arrives as a character string.
      label.getText().append(event.getCharacters());
      invalidate();
    }
    return false;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    Log.e("LabelboxImageView", "in onKeyUp");
    if (label != null) {
      if (keyCode == KeyEvent.KEYCODE_ENTER) {
        imageSlideDown();
      } else {
        // getUnicodeChar gives 0 for keys with no printable character, and those are skipped.
        char c = (char) event.getUnicodeChar();
        if (c != 0) {
          label.getText().append(c);
        }
      }

      invalidate();
    }

    return false;
  }

  public void updateText(CharSequence text) {
    if (label != null) {
      label.setText(text);
      invalidate();
    }
  }

  /**
   * Resets the image region of the image labeller
   */
  public void resetLabelboxImageView() {
    clearLabels();
    resetBuffer();

    imageSelected = true;

    // An image must be set after this call, since onTouchDown reads these bounds.
    realImageBounds = null;

    // 75 dp in pixels. Example: density 2.0 gives 150 px.
    MIN_LABEL_LENGTH = 75 * LabelboxActivity.displayMetrics.density;
  }

  public void imageSlideDown() {
    if (label != null) {
      imm.hideSoftInputFromWindow(getWindowToken(), 0);
      // Animates from the slid-up offset back to 0. Fill-after keeps the final position.
      slideDown = new TranslateAnimation(0.0f, 0.0f, yOffset, 0.0f);
      slideDown.setDuration(500);
      slideDown.setFillAfter(true);
      startAnimation(slideDown);
      yOffset = 0.0f;
      // Does nothing unless a label is being edited, so repeated calls are harmless. The label is
      // in the list since touch-down.
      if (!labels.contains(label)) {
        labels.add(label);
      }

      resetBuffer();
      label = null;
      ((EditText) ((LabelboxActivity) getContext()).findViewById(R.id.e))
          .setText("");

      invalidate();
    }
  }

  private void onTouchDown(float x, float y) {

    if (realImageBounds.contains((int) x, (int) y)) {
      // Only touches that start on the image begin a label. Later moves and the release are
      // ignored otherwise.
      startTouchPointWithinBounds = true;
    } else {
      startTouchPointWithinBounds = false;
    }

    if (startTouchPointWithinBounds) {
      longTouch = true;
      // Starts the long-press check. Any move beyond TOUCH_TOLERANCE cancels it. A tick still
      // pending from the last touch is dropped, so one chain runs.
      alphaHandler.removeCallbacks(updateAlpha);
      alphaHandler.postDelayed(updateAlpha, 50);

      // Added at once so onDraw shows it while it is being dragged.
      label = selectedLabelTemplate.makeLabel();
      stripeDrawn = false;
      labels.add(label);
      label.setStartX(x);
      label.setStartY(y);
      label.setStopX(x);
      label.setStopY(y);
      mX = x;
      mY = y;
    }
  }

  private void onTouchMove(float x, float y) {
    if (startTouchPointWithinBounds) {
      float dx = Math.abs(x - mX);
      float dy = Math.abs(y - mY);
      // Tolerance is measured from the last accepted point, not from the touch-down, so the stop
      // point advances in steps of at least 20 px on one axis.
      if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
        longTouch = false;

        if (mDeletingLabel) {
          if (touchedLabel != null) {
            touchedLabel.setAlpha(255);
            touchedLabel = null;
            resetBuffer();
          }
        } else {
          // Points outside the image are dropped without moving mX/mY, so the stripe stays at its
          // last in-bounds stop.
          if (realImageBounds.contains((int) x, (int) y)) {
            label.setStopX(x);
            label.setStopY(y);
            // Example: with MIN_LABEL_LENGTH 150, a label width of 120 leaves stripeDrawn false
            // and the label is discarded on release.
            stripeDrawn = label.getWidth() >= MIN_LABEL_LENGTH;
            mX = x;
            mY = y;
          }
        }
      }
    }
  }

  private void onTouchUp() {
    if (startTouchPointWithinBounds) {
      longTouch = false;
      mDeletingLabel = false;

      // Restores full opacity to a label whose fade was interrupted before removal.
      if (touchedLabel != null) {
        touchedLabel.setAlpha(255);
        touchedLabel = null;
        resetBuffer();
      }

      if (imageSelected && stripeDrawn) {
        // -1 is treated as an unset coordinate, which blocks the input step.
        if (label.getStartX() != -1 && label.getStartY() != -1
            && label.getStopX() != -1 && label.getStopY() != -1) {

          label.stop();

          // focus on the input text box
          EditText t = (EditText) ((LabelboxActivity) getContext())
              .findViewById(R.id.e);
          t.requestFocus();

          // show the soft keyboard for the input text box
          imm.showSoftInput(t, 0);

          // Vertical midpoint of the stripe. Example: start y 600, stop y 800 gives 700.
          yOffset = Math.abs((label.getStartY() + label.getStopY()) / 2.0f);

          // offset that moves the label's middle to a quarter of the display height
          yOffset = (LabelboxActivity.display.getHeight() / 4) - yOffset;

          // Continuing the example, a display height of 1600 gives 400 - 700 = -300, so the view
          // slides up 300 px. yOffset stays non-zero until imageSlideDown resets it.
          slideUp = new TranslateAnimation(0, 0, 0, yOffset);
          slideUp.setDuration(500);
          slideUp.setFillAfter(true);
          startAnimation(slideUp);

        }
      } else {
        // no stripe drawn on a selected image; clear/reset and don't show the
        // input tray
        labels.remove(label);
        label = null;
        resetBuffer();
        invalidate();
      }
    }
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    // Uses the drawable's own bounds, not its scaled position in the view.
    realImageBounds = drawable.getBounds();
  }

  @Override
  public void setImageBitmap(Bitmap bm) {
    super.setImageBitmap(bm);
    // Recomputed from the image matrix so that hit tests match where the bitmap actually appears.
    realImageBounds = getRealImageBounds();
  }

  /**
   * This method calculates image bounds on a device
   */
  public Rect getRealImageBounds() {
    float[] values = new float[9];
    Matrix mat = getImageMatrix();
    Rect rect = new Rect();

    mat.getValues(values);

    // Translation and scale from the image matrix place the scaled bitmap. Example: intrinsic
    // 1000×500, scale 0.72, translate (0,420) gives (0,420)-(720,780), then (1,421) after the
    // shift.
    rect.left = (int) values[Matrix.MTRANS_X];
    rect.top = (int) values[Matrix.MTRANS_Y];
    rect.right = (int) (rect.left + getDrawable().getIntrinsicWidth()
        * values[Matrix.MSCALE_X]);
    rect.bottom = (int) (rect.top + getDrawable().getIntrinsicHeight()
        * values[Matrix.MSCALE_Y]);

    // shift the top-left corner inwards by one pixel
    rect.left = rect.left + 1;
    rect.top = rect.top + 1;

    return rect;
  }

  private void drawStripe(Canvas canvas, Label stripe) {
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    boolean status = false;
    Log.e("LabelboxImageView", "in onKeyPreIme");
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // consume back only while the image is slid up for input
      if (yOffset != 0.0f) {
        status = true;
      }
      // Both the down and the up of the back key come through here; only the down ends the edit.
      // If a label was being edited, yOffset is 0 by the time the up arrives, so that up is not
      // consumed.
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        imageSlideDown();
      }
    }
    return status;
  }
  
  public void finishInput() {
    // Sends a synthetic back-key down, which ends the edit as the back key would.
    onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
  }

  public void setAllowDraw(boolean allowDraw) {
    this.allowDraw = allowDraw;
  }

  public boolean allowDraw() {
    return allowDraw;
  }

  public LabelTemplate getSelectedLabelTemplate() {
    return selectedLabelTemplate;
  }

  public void setSelectedLabelTemplate(LabelTemplate selectedLabelTemplate) {
    this.selectedLabelTemplate = selectedLabelTemplate;
  }
}
