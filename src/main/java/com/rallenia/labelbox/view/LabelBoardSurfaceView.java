/*
 * Runs a drawing board on a surface where the user drags out labels over a background and a scaled
 * image, then types their text. A background LabelBoardThread locks the canvas in a loop, advances
 * the slide animation and calls onDraw. The UI thread changes the labels list and slideAnimation
 * while holding the holder's monitor, which the render thread also holds for each frame. Touch
 * down either picks an existing label for a long-touch fade-out or starts a new label from the
 * selected template. Moves stretch the new label, and touch up keeps it and slides the board up
 * for typing, or discards it. Typing ends through imageSlideDown, reached from Enter, Back,
 * finishInput or any touch.
 */
package com.rallenia.labelbox.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rallenia.labelbox.LabelboxActivity;
import com.rallenia.labelbox.R;
import com.rallenia.labelbox.model.Label;
import com.rallenia.labelbox.model.LabelTemplate;
import com.rallenia.labelbox.model.ShadowInfo;
import com.rallenia.labelbox.model.view.TranslationAnimation;

import java.util.ArrayList;

public class LabelBoardSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback, DummyEditText.TextUpdateListener {

	/**
	 * Delay in milliseconds after touch-down before a press counts as a long touch and the
	 * fade-out starts.
	 */
	private static final int LONG_TOUCH_TIME_THRESHOLD = 300;
	/**
	 * Fade span in milliseconds: alpha falls linearly from 255 to 0 over this time, measured from
	 * touch-down.
	 */
	private static final int ALPHA_UPDATE_DURATION = 1200;
	private static final String TAG = "LabelBoard";
	public static int SCREEN_WIDTH = 640;
	public static int SCREEN_HEIGHT = 960;

	/**
	 * The label currently being created or typed into; null when nothing is being edited, and key
	 * and text events are then ignored.
	 */
	private Label label;

	private Paint textPaint;
	private Paint labelPaint;
	private Path textPath;
	private InputMethodManager imm;
	private TranslationAnimation slideAnimation;

	private ArrayList<Label> labels;
	private LabelBoardThread thread;
	private Label selectedLabel;
	private Bitmap backgroundBitmap = null;
	/**
	 * Point that the slide animation drives; its y shifts the image and every label vertically
	 * when drawing.
	 */
	private Point slideOffset;
	private LabelTemplate selectedLabelTemplate;

	private OnTouchListener onTouchListener = null;

	private float mX;
	private float mY;
	/**
	 * Overwritten in init with the system's scaled touch slop; moves shorter than this from the
	 * last accepted point are ignored.
	 */
	private float touchSlop = 400;
	private boolean mDeletingLabel = false;
	/**
	 * Nonzero while the board is slid up for text entry; any touch or the Back key then slides it
	 * down instead of drawing.
	 */
	private float yOffset;
	private long touchDownTimestamp;
	private boolean startTouchPointWithinBounds;

	private boolean allowDraw = true;
	private Bitmap scaledImageBitmap;
	private Bitmap selectedImageBitmap;
	private boolean scaledImage;
	private Rect bound;
	private Rect imageBound;

	private Label touchedLabel;
	private boolean longTouch;
	private Handler handler = new Handler();
	private long lastTouchTimestamp = 0;

	// Fades out a long-touched label and removes it once it is nearly transparent
	private Runnable updateAlpha = new Runnable() {
		public void run() {
			if (longTouch) {
				if (touchedLabel != null) {
					// Alpha is measured from touch-down, not from when the fade began; at 600 ms
					// it is 255 × (1 − 600/1200) = 127, and it reaches 50 or less after about 965
					// ms.
					int alpha = (int) (255 * (1f - (System
							.currentTimeMillis() - touchDownTimestamp)
							/ (float) ALPHA_UPDATE_DURATION));
					alpha = Math.max(0, alpha);
					touchedLabel.setAlpha(alpha);
					if (alpha <= 50) {
						synchronized (getHolder()) {
							labels.remove(touchedLabel);
							touchedLabel = null;
						}
					} else {
						// Reposting longTouchDetector sets longTouch again and reposts this
						// runnable, so the fade advances in 100 ms steps until the label is
						// removed or longTouch is cleared.
						handler.postDelayed(longTouchDetector, 100);
					}
				}
			}
		}
	};

	/**
	 * Posted 300 ms after touch-down; it is cancelled only when a move passes the touch slop, so a
	 * finger held still turns into a long touch.
	 */
	private Runnable longTouchDetector = new Runnable() {
		public void run() {
			longTouch = true;
			handler.post(updateAlpha);
		}
	};

	/**
	 * Does nothing unless a label is being edited; it hides the keyboard, replaces any running
	 * slide with one built from the current yOffset, and clears the text field so the next label
	 * starts empty.
	 */
	public void imageSlideDown() {
		if (label != null) {
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
			synchronized (getHolder()) {
				slideAnimation = new TranslationAnimation(0, (int) yOffset, 0, 0,
						500, slideOffset);
			}
			yOffset = 0;
			resetBuffer();
			label = null;
			((EditText) ((LabelboxActivity) getContext())
					.findViewById(R.id.e)).setText("");
		}
	}

	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		Log.e("LabelboxImageView", "in onKeyUp");
		if (label != null) {
			// Characters of a multi-character key event are appended to the label's existing text;
			// returning false leaves the event to other handlers.
			label.getText().append(event.getCharacters());
		}
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.e("LabelboxImageView", "in onKeyUp");
		if (label != null) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				imageSlideDown();
			} else {
				// getUnicodeChar gives 0 for keys that produce no character, such as modifiers,
				// which are skipped.
				char uc = (char) event.getUnicodeChar();
				if (uc != 0) {
					label.getText().append(uc);
				}
			}
		}
		return false;
	}

	/**
	 * Leaves imageBound null until scaleBitmapAndView or init sets it again.
	 */
	public void resetLabelboxImageView() {
		clearLabels();
		resetBuffer();
		imageBound = null;
	}

	public LabelBoardSurfaceView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public LabelBoardSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LabelBoardSurfaceView(Context context) {
		super(context);
		init();
	}

	/**
	 * Until an image is scaled, imageBound covers the whole display; the transparent format lets
	 * views behind the surface show through its empty areas.
	 */
	@SuppressLint("NewApi")
	private void init() {
		selectedLabel = null;
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPath = new Path();
		bound = new Rect();
		slideOffset = new Point();
		imm = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		resetBuffer();
		imageBound = new Rect(0, 0, getResources().getDisplayMetrics().widthPixels,
				getResources().getDisplayMetrics().heightPixels);
		getHolder().addCallback(this);
		getHolder().setFormat(PixelFormat.TRANSPARENT);
		setFocusable(true);
		requestLayout();
		requestFocus();

		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		touchSlop = configuration.getScaledTouchSlop();
	}

	public void setLabels(ArrayList<Label> labels) {
		this.labels = labels;
	}

	public Label getSelectedLabel() {
		return selectedLabel;
	}

	public void setSelectedLabel(Label selectedLabel) {
		this.selectedLabel = selectedLabel;
	}

	public void clearLabels() {
		label = null;
		synchronized (getHolder()) {
			if (labels != null) {
				labels.clear();
			}
		}
	}

	public void resetBuffer() {

	}

	/**
	 * Called from the render thread with the canvas it locked; a null canvas, which lockCanvas can
	 * return, draws nothing. Labels are drawn in list order, so later ones cover earlier ones.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		if (canvas != null) {
			super.onDraw(canvas);

			// backgroundBitmap must be set through setBackgroundBitmap before the surface starts
			// drawing.
			canvas.drawBitmap(backgroundBitmap, 0, 0, null);

			if (scaledImage && scaledImageBitmap != null
					&& !scaledImageBitmap.isRecycled()) {
				canvas.drawBitmap(scaledImageBitmap, 0, slideOffset.y, null);
			}

			if (labels != null) {
				for (Label label : labels) {
					drawLabel(label, canvas);
				}
			}
		}
	}

	/**
	 * The strip is drawn head, body, tail along the local y axis, rotated by the label's rotation
	 * about its start point. The first translate plus drawing at x = left centre the
	 * strip on that point. For height 40, the shift is -20 - 40 = -60 and drawing starts at x =
	 * 40, so the strip spans -20..20.
	 */
	private void drawLabel(Label label, Canvas canvas) {
		int top;
		labelPaint.reset();
		labelPaint.setAlpha(label.getAlpha());
		canvas.save();
		top = 0;

		int left = label.getHeight();

		canvas.translate(label.getStartX(), label.getStartY() + slideOffset.y);
		canvas.rotate(-90 + label.getRotation());

		canvas.translate(-label.getHeight()/2 - left, 0);

		labelPaint.reset();
		labelPaint.setAntiAlias(true);
		labelPaint.setAlpha(label.getAlpha());
		label.getBodyBitmapDrawable().getPaint().setAlpha(label.getAlpha());
		label.getBodyBitmapDrawable().getPaint().setAntiAlias(true);
		canvas.drawBitmap(label.getHeadBitmap(), left, top, labelPaint);
		top += label.getHeadWidth();
		bound.set(left, top,
				left + label.getHeight(),
				top + label.getBodyWidth());
		label.getBodyBitmapDrawable().setBounds(bound);
		label.getBodyBitmapDrawable().draw(canvas);
		// Starts the tail two pixels before the body's end, so tail and body overlap slightly.
		top += label.getBodyWidth() - 2;
		canvas.drawBitmap(label.getTailBitmap(), left, top, labelPaint);
		textPaint.reset();
		textPath.rewind();
		ShadowInfo textShadow = label.getTextShadow();
		if (textShadow != null) {
			textPaint.setShadowLayer(textShadow.getShadowRadius(), textShadow.getDx(),
					textShadow.getDy(), textShadow.getColor());
		}
		textPaint.setColor(label.getTextColor().getValue());
		textPaint.setTextSize(label.getTextSize()
				* getResources().getDisplayMetrics().scaledDensity);
		textPaint.setTypeface(label.getTypeface());
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAlpha(label.getAlpha());
		textPaint.setAntiAlias(true);
		// The text path runs down the body's centre line from the head's end to the body's end. In
		// the rotated frame the text follows the strip's direction, and the y offset of half of
		// ascent plus descent centres the glyphs on the line.
		textPath.moveTo(left + label.getHeight()/2.0f, label.getHeadWidth());
		textPath.lineTo(left + label.getHeight()/2.0f, label.getHeadWidth()
				+ label.getBodyWidth());
		canvas.drawTextOnPath(label.getText().toString(), textPath,
				0,
				-(textPaint.ascent() + textPaint.descent()) / 2, textPaint);
		canvas.restore();
	}

	public void setOnTouchListern(OnTouchListener onTouchListener) {
		this.onTouchListener = onTouchListener;
	}

	/**
	 * A registered listener that returns true takes the event first. When drawing is not allowed
	 * the event is left unhandled. Any other touch goes to the down, move and up handlers unless
	 * the board is slid up.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean status = false;
		if (onTouchListener == null || !onTouchListener.onTouch(this, event)) {
			if (allowDraw()) {
				if (0 != yOffset) {
					imageSlideDown();
				} else {
					float x = event.getX();
					float y = event.getY();
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						onTouchDown(x, y);
						break;
					case MotionEvent.ACTION_MOVE:
						onTouchMove(x, y);
						break;
					case MotionEvent.ACTION_UP:
						onTouchUp();
						break;
					}
					status = true;
				}
			}
		}
		return status;
	}

	/**
	 * A hit on an existing label makes it the long-touch candidate; otherwise a template creates a
	 * label whose start and stop are both the touch point. setLabels must have been called first,
	 * because the new label is added to that list.
	 */
	private void onTouchDown(float x, float y) {
		startTouchPointWithinBounds = true;
		if (startTouchPointWithinBounds) {
			touchedLabel = getTouchedLabel(x, y);
			longTouch = false;
			if (touchedLabel == null && selectedLabelTemplate != null) {
				label = selectedLabelTemplate.makeLabel();

				synchronized (getHolder()) {
					labels.add(label);
				}
				label.setStartX(x);
				label.setStartY(y);

				label.setStopX(x);
				label.setStopY(y);
			}
			mX = x;
			mY = y;
			postDelayed(longTouchDetector, LONG_TOUCH_TIME_THRESHOLD);
		}
		lastTouchTimestamp = System.currentTimeMillis();
		touchDownTimestamp = lastTouchTimestamp;
	}

	/**
	 * Leaving the long-touch candidate restores its opacity and drops it. After a long touch,
	 * moves are ignored. mX and mY change only on accepted moves, so the slop is measured from the
	 * last accepted point. With slop 16, a move from (100,100) to (110,110) gives 200 < 256 and is
	 * ignored, while (112,112) gives 288 and moves the stop point.
	 */
	private void onTouchMove(float x, float y) {
		long now = System.currentTimeMillis();
		if (startTouchPointWithinBounds) {
			float dx;
			float dy;
			dx = Math.abs(x - mX);
			dy = Math.abs(y - mY);
			final Label labelUnderTouch = getTouchedLabel(x, y);
			if (touchedLabel != null) {
				if (labelUnderTouch != touchedLabel) {
					touchedLabel.setAlpha(255);
					touchedLabel = null;
				}
			}
			if (longTouch) {
				return;
			} else if (dx * dx + dy * dy >= touchSlop * touchSlop) {
				removeCallbacks(longTouchDetector);
				imageBound.contains((int) x, (int) y);
				if (label != null) {
					label.setStopX(x);
					label.setStopY(y);
				}
				mX = x;
				mY = y;
			}
		}
		lastTouchTimestamp = System.currentTimeMillis();
	}

	/**
	 * A label that is long enough is fixed with stop(), then the hidden text field gets focus and
	 * the keyboard. Its middle y is moved to a quarter of the display height. For a display 960
	 * high and a label from y 500 to 540, the midpoint is 520, so yOffset = 240 − 520 = −280. A
	 * label that is too short is removed and a message is shown.
	 */
	private void onTouchUp() {
		if (startTouchPointWithinBounds) {
			longTouch = false;
			mDeletingLabel = false;
			if (touchedLabel != null) {
				touchedLabel.setAlpha(255);
				touchedLabel = null;
				resetBuffer();
			}
			if (label != null) {
				if (label.isWidthLongEnough()) {
					label.stop();
					EditText t = (EditText) ((LabelboxActivity) getContext())
							.findViewById(R.id.e);
					t.requestFocus();
					imm.showSoftInput(t, 0);
					yOffset = Math.abs((label.getStartY() + label.getStopY()) / 2);

					yOffset = LabelboxActivity.display.getHeight() / 4 - yOffset;
					synchronized (getHolder()) {
						// A slide that is still running, such as a slide-down, is not replaced by
						// the slide-up.
						if (slideAnimation == null) {
							slideAnimation = new TranslationAnimation(0,
									slideOffset.y, 0, (int) yOffset, 500,
									slideOffset);
						}
					}
				} else {
					synchronized (getHolder()) {
						labels.remove(label);
					}
					label = null;

					Toast.makeText(getContext(), R.string.label_too_short,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	public void setBackgroundBitmap(Bitmap backgroundBitmap) {
		this.backgroundBitmap = backgroundBitmap;
	}

	/**
	 * Back is consumed only while the board is slid up; the slide-down runs on the key's down
	 * action whether or not it is consumed.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean status = false;
		Log.e("LabelboxImageView", "in onKeyPreIme");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (yOffset != 0) {
				status = true;
			}
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				imageSlideDown();
			}
		}
		return status;
	}

	/**
	 * Ends typing the same way a Back key press does.
	 */
	public void finishInput() {
		onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_BACK));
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

	private int width = -1;
	private int height = -1;

	/**
	 * Only the first reported size is kept, with −1 marking it unset; later changes such as the
	 * shrink done by scaleBitmapAndView do not replace it.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (this.width < 0 || this.height < 0) {
			this.width = width;
			this.height = height;
		}

	}

	/**
	 * Scans from the end of the list because later labels are drawn on top, so the topmost label
	 * containing the point wins.
	 */
	public Label getTouchedLabel(float x, float y) {
		if (labels != null) {
			synchronized (getHolder()) {
				for (int i = labels.size() - 1; i >= 0; i--) {

					Label label = labels.get(i);

					if (label.contains(x, y)) {
						return label;
					}
				}
			}
		}
		return null;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A Thread can be started only once, so a new one is built when the previous one has
		// terminated.
		if (thread == null || thread.getState() == Thread.State.TERMINATED) {
			thread = new LabelBoardThread(getHolder(), this);
		}
		thread.setRunning(true);
		thread.start();

	}

	/**
	 * Stops the loop and waits for the thread to finish, retrying after interrupts, so no frame is
	 * drawn on a surface that is gone.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
		thread.setRunning(false);
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}

	}

	class LabelBoardThread extends Thread {
		/**
		 * Volatile so that setRunning(false) from the UI thread is seen by the drawing loop.
		 */
		private volatile boolean running = false;
		private SurfaceHolder surfaceHolder;
		private LabelBoardSurfaceView board;

		public LabelBoardThread(SurfaceHolder surfaceHolder,
				LabelBoardSurfaceView board) {
			this.surfaceHolder = surfaceHolder;
			this.board = board;
		}

		public void setRunning(boolean run) {
			this.running = run;
		}

		public void run() {
			Canvas c;

			while (running) {
				c = null;

				try {
					c = surfaceHolder.lockCanvas(null);
					// The animation is advanced before drawing so each frame shows the updated
					// slideOffset. It is dropped once step() returns true, under the lock the UI
					// thread holds to set a new one.
					synchronized (surfaceHolder) {
						startAnimation();
						board.onDraw(c);
					}
				} finally {
					// do this in a finally so that if an exception is thrown
					// during the above, we don't leave the Surface in an
					// inconsistent state
					if (c != null) {
						surfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}
		
		private void startAnimation() {
			if (slideAnimation != null) {
				if (slideAnimation.step()) {
					slideAnimation = null;
				}
			}
		}
	}

	/**
	 * Replaces the edited label's whole text with the field's current content on each change.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (label != null) {
			label.setText(s);
		}

	}

	/**
	 * A null bitmap is ignored. The old scaled bitmap is recycled under the holder lock so it is
	 * not recycled in the middle of a frame, and onDraw skips a recycled bitmap. The new image is
	 * scaled on the next layout.
	 */
	public void setImage(final Bitmap bm) {
		if (bm != null) {
			synchronized (getHolder()) {
				if (scaledImageBitmap != null) {
					scaledImageBitmap.recycle();
					System.gc();
				}
			}
			this.selectedImageBitmap = bm;
			this.scaledImage = false;
			requestLayout();
			invalidate();
		}
	}

	/**
	 * Ratio of scaled to original image size; getScale returns its inverse.
	 */
	private float scale = 1.0f;

	/**
	 * Fits the image to the stored height first and falls back to the width if it is too wide. For
	 * a 640×960 view and a 1000×1000 image, scale 0.96 gives width 960 > 640, so scale becomes
	 * 0.64 and the result is 640×640. The view then shrinks to the image, centred in a
	 * RelativeLayout parent, and the relayout is posted rather than run inside onLayout.
	 */
	private void scaleBitmapAndView() {
		if (selectedImageBitmap != null && !scaledImage) {
			scale = (float) height / selectedImageBitmap.getHeight();
			int newHeight = height;

			int newWidth = (int) (scale * selectedImageBitmap.getWidth());
			if (newWidth > width) {
				scale = (float) width / selectedImageBitmap.getWidth();
				newWidth = width;
				newHeight = (int) (scale * selectedImageBitmap.getHeight());
			}
			scaledImageBitmap = Bitmap.createScaledBitmap(selectedImageBitmap,
					newWidth, newHeight, true);

			final int left = (getWidth() - scaledImageBitmap.getWidth()) / 2;
			final int top = (getHeight() - scaledImageBitmap.getHeight()) / 2;
			final int right = left + scaledImageBitmap.getWidth();
			final int bottom = top + scaledImageBitmap.getHeight();
			imageBound.set(left, top, right, bottom);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					scaledImageBitmap.getWidth(), scaledImageBitmap.getHeight());
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			setLayoutParams(lp);

			scaledImage = true;

			post(new Runnable() {
				public void run() {
					requestLayout();
					invalidate();
				}
			});
		}
	}

	private void updateViewSize() {
		if (width <= 0 || height <= 0) {
			width = getWidth();
			height = getHeight();
		}
	}

	/**
	 * Converts scaled image pixels back to original image pixels; with scale 0.64 this returns
	 * 1.5625.
	 */
	public float getScale() {
		return 1.0f / scale;
	}

	public Rect getImageBound() {
		return imageBound;
	}

	/**
	 * Stays true once any image has been scaled, even after that bitmap is recycled.
	 */
	public boolean isSelectedImage() {
		return scaledImageBitmap != null;
	}

	/**
	 * Fills the stored size if it is still unset, then scales a pending image.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateViewSize();
		scaleBitmapAndView();
	}
}
