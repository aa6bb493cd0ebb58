/*
 * Lets the user draw labels ("stripes") over the displayed image, type their text and delete them
 * with a long press. A drag that starts inside the image bounds builds the in-progress stripe from
 * the down point to the latest accepted point. On lift, a long enough stripe opens the soft
 * keyboard and slides the view up. Sliding back down commits the stripe to stripesList. Committed
 * stripes are painted into a screen-sized off-screen bitmap that resetBuffer rebuilds, and onDraw
 * copies it before drawing the in-progress stripe. A nonzero yOffset marks text-input mode and
 * redirects touches and the Back key.
 */
package com.rallenia.labelbox.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.rallenia.labelbox.Labelbox;
import com.rallenia.labelbox.R;
import com.rallenia.labelbox.Stripe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LabelboxImageView extends ImageView implements
		DummyEditText.TextUpdateListener {

	private static final String TAG = "LabelboxImageView";

	private Bitmap bufferBitmap;
	private Canvas bufferCanvas;
	/**
	 * Gates both drawing the in-progress stripe in onDraw and committing it in touch_up;
	 * resetLabelboxImageView sets it true.
	 */
	private boolean imageSelected;

	/**
	 * Set on each ACTION_DOWN; move and lift do nothing unless that down landed inside
	 * realImageBounds.
	 */
	private boolean startTouchPointWithinBounds;
	/**
	 * Last accepted touch point. It changes only after a move past TOUCH_TOLERANCE, so while a
	 * long press lasts it still holds the down point used by the hit test.
	 */
	private float mX, mY;
	private static final float TOUCH_TOLERANCE = 20;
	/**
	 * Static and zero until resetLabelboxImageView sets it to 75 dp in pixels (density 2 gives
	 * 150), so before that any stripe width passes.
	 */
	private static float MIN_LABEL_LENGTH;
	/**
	 * In-progress stripe, not yet in stripesList; created on the first accepted move and committed
	 * by imageSlideDown.
	 */
	private Stripe stripe;
	private Stripe stripeTouched;
	
	/**
	 * Once a fade has started, moves stop creating stripes until touch_up clears this.
	 */
	private boolean mDeletingLabel = false;
	private boolean mAllowDraw = true;
	
	private boolean longTouch;
	private Handler alphaHandler = new Handler();
	/**
	 * Each tick, while longTouch holds, finds the topmost stripe under the down point (searching
	 * from the list end) and fades it. If nothing is hit, no repost happens and the chain ends.
	 * Timing: the first tick at 50 ms sets 130, then 110, 90, 70, 50, 30, 10, and the tick at 750
	 * ms reaches -10 and removes the stripe.
	 */
	private Runnable updateAlpha = new Runnable() {
		@Override
		public void run() {
			if(longTouch){
				if(stripeTouched == null){
					for (int i = stripesList.size() - 1; i >= 0; i--) {
						Path path = new Path();
						Stripe stripe = stripesList.get(i);

						// Only the head bitmap's width is used, as the half-width of the hit
						// rectangle.
						Bitmap bitmap = BitmapFactory.decodeResource(
								getResources(), stripe.getHead());

						// Hit test: the stripe becomes a rectangle around its start-stop line,
						// extending the head bitmap's width on each side. (dy, -dx) is the
						// unit perpendicular to that line.
						float dx = stripe.getStartX() - stripe.getStopX();
						float dy = stripe.getStartY() - stripe.getStopY();
						float length = (float) Math.sqrt(dx * dx
								+ dy * dy);
						dx = dx / length;
						dy = dy / length;

						float x = stripe.getStopX() + bitmap.getWidth()
								* dy;
						float y = stripe.getStopY() - bitmap.getWidth()
								* dx;
						path.moveTo(x, y);
						x = stripe.getStartX() + bitmap.getWidth() * dy;
						y = stripe.getStartY() - bitmap.getWidth() * dx;
						path.lineTo(x, y);
						x = stripe.getStartX() - bitmap.getWidth() * dy;
						y = stripe.getStartY() + bitmap.getWidth() * dx;
						path.lineTo(x, y);
						x = stripe.getStopX() - bitmap.getWidth() * dy;
						y = stripe.getStopY() + bitmap.getWidth() * dx;
						path.lineTo(x, y);

						RectF rectF = new RectF();
						path.computeBounds(rectF, true);
						Region region = new Region();
						// Clipping the path to its own integer bounds turns it into a pixel region
						// that contains can test.
						region.setPath(
								path,
								new Region((int) rectF.left, (int) rectF.top,
										(int) rectF.right, (int) rectF.bottom));
						if (region.contains(Math.round(mX), Math.round(mY))) {
							stripeTouched = stripe;
							break;
						}
					}
				}
				
				if(stripeTouched != null){
					mDeletingLabel = true;
					int alpha = stripeTouched.getAlpha();
					if( 255 == alpha ){
						alpha = 130;
					}else{
						alpha -= 20;
					}
					if(alpha < 0){
						longTouch = false;
						stripesList.remove(stripeTouched);
						stripeTouched = null;
					}else{
						stripeTouched.setAlpha(alpha);
					}
					// Reposts even after removal; longTouch is false by then, so the next tick
					// does nothing.
					alphaHandler.postDelayed(updateAlpha, 100);
					// Rebuilds the buffer so the new alpha, or the removal, shows.
					resetBuffer();
					invalidate();
				}
			}
		}
	};
	
	/**
	 * Computed lazily in onDraw once a drawable exists; touch_start reads it, so the image must
	 * have been drawn before the first touch.
	 */
	private Rect realImageBounds;
	private Animation slideUp, slideDown;
	/**
	 * True when the in-progress stripe's width reached MIN_LABEL_LENGTH at the last draw; touch_up
	 * commits only then.
	 */
	private boolean stripeDrawn;
	/**
	 * Index into the parallel Labelbox stripe arrays; -1 turns off touch drawing and in-progress
	 * drawing.
	 */
	private int selectedStripe = 0;
	/**
	 * Nonzero while the view is slid up for text input; also serves as the input-mode flag.
	 */
	private float yOffset;
	private List<Stripe> stripesList = new ArrayList<Stripe>();
	private Map<String, Typeface> typefaceMap = new HashMap<String, Typeface>();
	private InputMethodManager imm;

	public LabelboxImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		resetBuffer();
		imm = (InputMethodManager) this.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * @return the imageSelected
	 */
	public boolean isImageSelected() {
		return imageSelected;
	}

	/**
	 * @param imageSelected
	 *            the imageSelected to set
	 */
	public void setImageSelected(boolean imageSelected) {
		this.imageSelected = imageSelected;
	}

	/**
	 * @return the selectedStripe
	 */
	public int getSelectedStripe() {
		return selectedStripe;
	}

	/**
	 * @param selectedStripe
	 *            the selectedStripe to set
	 */
	public void setSelectedStripe(int selectedStripe) {
		this.selectedStripe = selectedStripe;
	}

	public void clearStripes() {
		stripe = null;
		stripesList.clear();
	}

	/**
	 * Allocates the ARGB buffer once at display size. Later calls erase it to transparent and
	 * repaint every committed stripe in list order, so later stripes overlap earlier ones.
	 */
	public void resetBuffer() {
		if (bufferBitmap == null) {
			bufferBitmap = Bitmap.createBitmap(getResources()
					.getDisplayMetrics().widthPixels, getResources()
					.getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
			bufferCanvas = new Canvas(bufferBitmap);
		} else {
			bufferBitmap.eraseColor(0);
		}
		// re-draw the buffer
		if (!stripesList.isEmpty()) {
			for (Stripe stripe : stripesList) {
				drawStripe(bufferCanvas, stripe);
			}
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		canvas.drawBitmap(bufferBitmap, 0, 0, null);

		if (getDrawable() != null && realImageBounds == null) {
			realImageBounds = getRealImageBounds();
		}

		// if the stripe is currently selected, also draw the stripe
		if (imageSelected && selectedStripe != -1 && stripe != null
				&& stripe.getStartX() != -1 && stripe.getStartY() != -1
				&& stripe.getStopX() != -1 && stripe.getStopY() != -1) {
			drawStripe(canvas, stripe);
			if (stripe.getWidth() >= MIN_LABEL_LENGTH) {
				stripeDrawn = true;
			} else {
				stripeDrawn = false;
			}
		}
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Returning false lets the events go to other handlers while drawing is off.
		if(!mAllowDraw){
			return false;
		}
		
		// if the stripe is in an input state, do not process the touch event,
		// just scroll the image
		if (0 != yOffset) {
			// Any touch during input commits the typed stripe instead of starting a new one.
			imageSlideDown();
			return false;
		}

		float x = event.getX();
		float y = event.getY();
		if (selectedStripe != -1) { // if a stripe is selected, draw the stripe
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touch_start(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				touch_move(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				touch_up();
				invalidate();
				break;
			default:
				break;
			}
		}

		// Consuming ACTION_DOWN is what makes the view receive the following moves and lift.
		return true;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		Log.e(TAG, "in onKeyUp");
		if (stripe != null) {
			stripe.getText().append(event.getCharacters());
			invalidate();
		}

		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.e(TAG, "in onKeyUp");
		if (stripe != null) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				imageSlideDown();
			} else {
				// Keys with no character map to '\0' and are skipped; Enter commits instead of
				// appending.
				char c = (char) event.getUnicodeChar();
				if (c != '\0') {
					stripe.getText().append(c);
				}
			}

			invalidate();
		}

		return false;
	}

	public void updateText(CharSequence text) {
		if (stripe != null) {
			stripe.setText(text);

			invalidate();
		}
	}

	/**
	 * Listener callback from DummyEditText; the full text s replaces the stripe text, and the
	 * changed range is ignored.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		updateText(s);
	}

	public void resetLabelboxImageView() {
		clearStripes();
		resetBuffer();
		imageSelected = true;
		realImageBounds = null;
		MIN_LABEL_LENGTH = 75 * Labelbox.displayMetrics.density;
	}

	/**
	 * Reverses the slide from yOffset to 0, then commits the stripe and repaints the buffer. The
	 * field is cleared only after stripe is null, so any text callback from clearing it finds no
	 * stripe and does nothing.
	 */
	public void imageSlideDown() {
		if (stripe != null) {
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
			slideDown = new TranslateAnimation(0, 0, yOffset, 0);
			slideDown.setDuration(500);
			slideDown.setFillAfter(true);
			startAnimation(slideDown);
			yOffset = 0;
			stripesList.add(stripe);
			resetBuffer();
			stripe = null;
			((EditText) ((Labelbox) getContext()).findViewById(R.id.e))
					.setText("");
			invalidate();
		}
	}

	// draw the stripe
	private void touch_start(float x, float y) {
		if (realImageBounds.contains((int) x, (int) y)) {
			startTouchPointWithinBounds = true;
		} else {
			startTouchPointWithinBounds = false;
		}
		if(startTouchPointWithinBounds){
			longTouch = true;
			// Long-press fade and delete starts 50 ms later unless a move or lift clears longTouch
			// first. A tick still pending from the last touch is dropped, so one chain runs.
			alphaHandler.removeCallbacks(updateAlpha);
			alphaHandler.postDelayed(updateAlpha, 50);
		}
		if (startTouchPointWithinBounds) {
			// A new press discards any unfinished stripe that was not committed.
			stripe = null;
			stripeDrawn = false;
			mX = x;
			mY = y;
		}
	}

	private void touch_move(float x, float y) {
		if (startTouchPointWithinBounds) {
			
			// Movement under 20 px on both axes is ignored: from (100,100), a move to (110,115) is
			// dropped and one to (100,125) is accepted.
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				longTouch = false;
				if(mDeletingLabel){
					if(stripeTouched != null){
						stripeTouched.setAlpha(255);
						stripeTouched = null;
						resetBuffer();
					}
				}else{
					// Points outside the image are ignored, so the stop point stays at the last
					// point inside.
					if (realImageBounds.contains((int) x, (int) y)) {
						if (stripe == null) {
							// Every attribute is read at index selectedStripe; drawable ids come
							// from the stripe name with the _head, _body and _tail suffixes.
							stripe = new Stripe(
									Labelbox.stripesName[selectedStripe],
									Labelbox.stripesFont[selectedStripe],
									getStripeHeadIdentifier(Labelbox.stripesName[selectedStripe]),
									getStripeBodyIdentifier(Labelbox.stripesName[selectedStripe]),
									getStripeTailIdentifier(Labelbox.stripesName[selectedStripe]),
									Labelbox.stripesTextColor[selectedStripe],
									getResources().getIntArray(
											R.array.fontSize)[selectedStripe],
									Labelbox.stripesShadowInfo[selectedStripe],
									Labelbox.textShadowInfo[selectedStripe],
									getContext());
							// mX/mY still hold the previous point here, the down point when the
							// stripe is first created.
							stripe.setStartX(mX);
							stripe.setStartY(mY);
						}
						stripe.setStopX(x);
						stripe.setStopY(y);
						mX = x;
						mY = y;
					}
				}
			}
		}
	}

	private void touch_up() {
		if (startTouchPointWithinBounds) {
			longTouch = false;
			mDeletingLabel = false;
			// Lifting during a fade restores full opacity rather than deleting.
			if(stripeTouched != null){
				stripeTouched.setAlpha(255);
				stripeTouched = null;
				resetBuffer();
			}
			
			// stripeDrawn is only set in onDraw while stripe is non-null, so stripe is non-null
			// here.
			if (imageSelected && stripeDrawn) {
				if (stripe.getStartX() != -1 && stripe.getStartY() != -1
						&& stripe.getStopX() != -1 && stripe.getStopY() != -1) {
					// show soft keyboard
					stripe.stop();
					EditText e = (EditText) ((Labelbox) getContext())
							.findViewById(R.id.e);
					e.requestFocus();
					imm.showSoftInput(e, 0);

					// Slides the stripe's vertical midpoint to a quarter of the display height:
					// height 800 and midpoint 500 give 200 - 500 = -300, moving the view up 300
					// px.
					yOffset = Math.abs((stripe.getStartY() + stripe.getStopY()) / 2);
					yOffset = Labelbox.display.getHeight() / 4 - yOffset;
					slideUp = new TranslateAnimation(0, 0, 0, yOffset);
					slideUp.setDuration(500);
					slideUp.setFillAfter(true);
					startAnimation(slideUp);
				}
			} else {
				// Too short or never drawn, so the stripe is dropped.
				stripe = null;
				resetBuffer();
				invalidate();
			}
		}
	}

	public Rect getRealImageBounds() {
		float[] values = new float[9];
		Matrix m = this.getImageMatrix();
		Rect rect = new Rect();
		m.getValues(values);
		// Reads translate and scale only, so it assumes no rotation or skew.
		// Example: intrinsic width 400, scale 1.5, translate 40 gives left 41, right 640.
		rect.left = (int) values[Matrix.MTRANS_X];
		rect.top = (int) values[Matrix.MTRANS_Y];
		rect.right = (int) (rect.left + this.getDrawable()
				.getIntrinsicWidth() * values[Matrix.MSCALE_X]);
		rect.bottom = (int) (rect.top + this.getDrawable()
				.getIntrinsicHeight() * values[Matrix.MSCALE_Y]);
		// shift left and top inward by one pixel
		rect.left++;
		rect.top++;
		return rect;
	}

	private int getStripeHeadIdentifier(String stripeName) {
		// A name such as "Big Arrow" becomes "drawable/big_arrow_head"; getIdentifier returns 0
		// when no such resource exists.
		String str = "drawable/"
				+ stripeName.toLowerCase().replace(" ", "_") + "_head";
		return getResources().getIdentifier(str, null,
				getContext().getPackageName());

	}

	private int getStripeBodyIdentifier(String stripeName) {
		String str = "drawable/"
				+ stripeName.toLowerCase().replace(" ", "_") + "_body";
		return getResources().getIdentifier(str, null,
				getContext().getPackageName());

	}

	private int getStripeTailIdentifier(String stripeName) {
		String str = "drawable/"
				+ stripeName.toLowerCase().replace(" ", "_") + "_tail";
		return getResources().getIdentifier(str, null,
				getContext().getPackageName());
	}

	private void drawStripe(Canvas canvas, Stripe stripe) {
		stripe.draw(canvas);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean status = false;
		Log.e(TAG, "in onKeyPreIme");
		// Back is consumed only while slid up; status is taken before imageSlideDown resets
		// yOffset, and the commit runs on the key-down only.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(0 != yOffset){
				status = true;
			}
			if(event.getAction() == KeyEvent.ACTION_DOWN){
				imageSlideDown();
			}
		}
		return status;
	}
	
	public void finishInput(){
		// Simulates a Back key-down, so the commit runs and the view slides down only if it is in
		// input mode.
		onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
	
	public void allowDraw(boolean allow){
		mAllowDraw = allow;
	}
}
