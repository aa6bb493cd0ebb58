package com.rallenia.labelbox.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;

import com.rallenia.labelbox.LabelboxActivity;

import java.util.HashMap;
import java.util.Map;

public class Label {
    private static final String TAG = "Label";

    private static final int flags = Paint.FILTER_BITMAP_FLAG
            | Paint.ANTI_ALIAS_FLAG;

    private static final int SHORTEST_LENGTH = 20;

    private static Map<String, Typeface> sTypefaces = new HashMap<String, Typeface>();

    // drawing start coordinate
    private float startX;
    private float startY;
    // drawing stop coordinate
    private float stopX;
    private float stopY;
    private StringBuffer text;

    private String name;
    private String typeface;
    private int head;
    private int body;
    private int tail;
    // RGB color of text
    private TextColor textColor;
    // text size in sp unit
    private int textSize;
    private ShadowInfo labelShadow;
    // text shadow info
    private ShadowInfo textShadow;

    private boolean mStopped;

    private int alpha;
    private Context context;
    private Bitmap mHeadBitmap;
    private Bitmap mBodyBitmap;
    private Bitmap mTailBitmap;
    private Typeface mTypeface;
    private float mComputedTextSize;
    private Paint mTextPaint;
    private Paint mLabelPaint;
    private int mHeadBitmapWidth;
    private int mBodyBitmapWidth;
    private int mTailBitmapWidth;
    private int mBodyWidth;
    private int mHeight;
    private int mWidth;

    private Path path;
    private RectF rectF;

    // A label is successfully drawn.
    private boolean drawn = false;

    private BitmapDrawable mBodyBitmapDrawable;

    /**
     * @param context
     *            Context
     * @param name
     *            name of the label template
     * @param typeface
     *            asset name of the typeface
     * @param head
     *            R.drawable resource ID of the left edge
     * @param body
     *            R.drawable resource ID of the fill portion
     * @param tail
     *            R.drawable resource ID of the right edge
     * @param textColor
     *            RGB color of the text in the label
     * @param textSize
     *            text size in sp unit
     * @param labelShadow
     *            shadow info for the label stripe
     * @param textShadow
     *            shadow info for the label text
     */
    public Label(Context context, String name, String typeface, int head,
            int body, int tail, TextColor textColor, int textSize,
            ShadowInfo labelShadow, ShadowInfo textShadow) {
        this.context = context;
        this.name = name;
        this.typeface = typeface;
        this.head = head;
        this.body = body;
        this.tail = tail;
        this.textColor = textColor;
        this.textSize = textSize;
        // 255 is fully opaque on the 0-255 paint alpha scale.
        this.alpha = 255;
        // All four points start at -1, so the width and rotation are 0 until points are set.
        startX = startY = stopX = stopY = -1;
        text = new StringBuffer();
        this.labelShadow = labelShadow;
        this.textShadow = textShadow;

        mStopped = false;

        // Initialization of labels
        mHeadBitmap = BitmapFactory.decodeResource(context.getResources(), head);
        mBodyBitmap = BitmapFactory.decodeResource(context.getResources(), body);
        mTailBitmap = BitmapFactory.decodeResource(context.getResources(), tail);

        // Repeat tiling lets the fill bitmap cover a body of any length.
        mBodyBitmapDrawable = new BitmapDrawable(context.getResources(), mBodyBitmap);
        mBodyBitmapDrawable.setDither(true);
        mBodyBitmapDrawable.setFilterBitmap(true);
        mBodyBitmapDrawable.setGravity(Gravity.LEFT);
        mBodyBitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        // The edge and fill bitmaps are stored rotated, so a strip's length along the label is the
        // bitmap's height. Each piece's width is read from getHeight().
        mHeadBitmapWidth = mHeadBitmap.getHeight();
        mBodyBitmapWidth = mBodyBitmap.getHeight();
        mTailBitmapWidth = mTailBitmap.getHeight();

        // Width and height of the bitmaps are swapped
        mHeight = mHeadBitmap.getWidth();
        mLabelPaint = new Paint();
        mLabelPaint.setAntiAlias(true);
        mLabelPaint.setFilterBitmap(true);

        // Fonts are cached in a static map keyed by asset name, so each font file is loaded once
        // and shared by every label using it.
        if (!sTypefaces.containsKey(getTypefaceName())) {
            sTypefaces
                    .put(getTypefaceName(), Typeface.createFromAsset(context.getAssets(), getTypefaceName()));
        }
        mTypeface = sTypefaces.get(getTypefaceName());
        // Converts sp to pixels with the user's font scale. For example, 20 sp at scaledDensity
        // 2.0 gives 40 px.
        mComputedTextSize = getTextSize() * LabelboxActivity.displayMetrics.scaledDensity;
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.rgb(getTextColor().getR(), getTextColor()
                .getG(), getTextColor().getB()));
        mTextPaint.setTypeface(mTypeface);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(mComputedTextSize);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setFakeBoldText(false);
        // Drawing text shadows
        if (getTextShadow() != null) {
            // Shadow radius and offsets are stored in dp and scaled to pixels by display density.
            mTextPaint.setShadowLayer(getTextShadow().getShadowRadius()
                            * LabelboxActivity.displayMetrics.density,
                    getTextShadow().getDx()
                            * LabelboxActivity.displayMetrics.density,
                    getTextShadow().getDy()
                            * LabelboxActivity.displayMetrics.density,
                    getTextShadow().getColor());
        }

        rectF = new RectF();
        path = new Path();
    }

    public Bitmap getHeadBitmap() {
        return mHeadBitmap;
    }

    public Bitmap getBodyBitmap() {
        return mBodyBitmap;
    }

    public Bitmap getTailBitmap() {
        return mTailBitmap;
    }

    public Typeface getTypeface() {
        return mTypeface;
    }

    /**
     * Length of the line from start to stop, rounded up. For example, (0,0) to (3,4) gives 5 and
     * (0,0) to (1,1) gives 2. It is 0 while all four coordinates still hold their initial -1.
     */
    public int getWidth() {
        return (int) Math
                .ceil(Math.sqrt(Math.pow(stopX - startX, 2) + Math.pow(stopY - startY, 2)));
    }

    public boolean isStopped() {
        return this.mStopped;
    }

    public void stop() {
        this.mStopped = true;
    }

    public int getHead() {
        return head;
    }

    public int getBody() {
        return body;
    }

    public int getTail() {
        return tail;
    }

    // Getting transparency
    public int getAlpha() {
        return alpha;
    }

    // Setting transparency
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public String getName() {
        return name;
    }

    // Get the starting point X coordinate
    public float getStartX() {
        return startX;
    }

    // Setting the starting X coordinate
    public void setStartX(float startX) {
        this.startX = startX;
    }

    // Get the starting point Y coordinates
    public float getStartY() {
        return startY;
    }

    // Setting the starting Y coordinates
    public void setStartY(float startY) {
        this.startY = startY;
    }

    // Get the stop X coordinate
    public float getStopX() {
        return stopX;
    }

    // Setting stop X coordinate
    public void setStopX(float stopX) {
        this.stopX = stopX;
    }

    // Get stop Y coordinate
    public float getStopY() {
        return stopY;
    }

    // Setting stop Y coordinate
    public void setStopY(float stopY) {
        this.stopY = stopY;
    }

    // Setting stop points coordinates
    public void setStopXY(float stopX, float stopY) {
        this.stopX = stopX;
        this.stopY = stopY;
    }

    // Setting the label template name
    public void setName(String name) {
        this.name = name;
    }

    // Getting font name
    public String getTypefaceName() {
        return typeface;
    }

    // Setting font name
    public void setTypefaceName(String typeface) {
        this.typeface = typeface;
    }

    // Getting text content
    public StringBuffer getText() {
        return text;
    }

    // Setting text contents
    public void setText(CharSequence text) {
        // Copies the input and drops only a single trailing newline. Empty input is left empty.
        this.text = new StringBuffer(text);
        // Processing line feed codes
        int lastPosition = this.text.length() - 1;
        if (lastPosition >= 0 && this.text.charAt(lastPosition) == '\n') {
            this.text.deleteCharAt(lastPosition);
        }
    }

    // Setting text contents
    public void setText(StringBuffer text) {
        this.text = text;
    }

    // Getting text color
    public TextColor getTextColor() {
        return textColor;
    }

    // Setting text colors
    public void setTextColor(TextColor color) {
        this.textColor = color;
    }

    // Getting text size
    public int getTextSize() {
        return textSize;
    }

    // Setting text size
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    // To get the label shadow information
    public ShadowInfo getLabelShadow() {
        return labelShadow;
    }

    // To set the label shadow information
    public void setLabelShadow(ShadowInfo labelShadow) {
        this.labelShadow = labelShadow;
    }

    // To get the shadow information of text
    public ShadowInfo getTextShadow() {
        return textShadow;
    }

    // To set the shadow information of the text
    public void setTextShadow(ShadowInfo textShadow) {
        this.textShadow = textShadow;
    }

    public boolean hasDrawn() {
        return this.drawn;
    }

    public void setDrawn(boolean drawn) {
        this.drawn = drawn;
    }

    // Getting the context
    public Context getContext() {
        return context;
    }

    // Getting the width of the left end
    public int getHeadWidth() {
        return mHeadBitmapWidth - 1;
    }

    public int getBodyWidth() {
        return getWidth() - getHeadWidth() - getTailWidth() + 2;
    }

    public int getTailWidth() {
        return mTailBitmapWidth - 1;
    }

    // Get the rotation angle (degree)
    public float getRotation() {
        return (float) (Math.atan2(stopY - startY, stopX - startX)
                * 180 / Math.PI);
    }

    // Judgment whether the width is long enough, the width between the points
    // and the widths of the left end and the right end of the labels are
    // compared
    public boolean isWidthLongEnough() {
        return getWidth() >= getHeadWidth() + getTailWidth() + SHORTEST_LENGTH;
    }

    public int getHeight() {
        return mHeight;
    }

    public BitmapDrawable getBodyBitmapDrawable() {
        return mBodyBitmapDrawable;
    }

    public void setBodyBitmapDrawable(BitmapDrawable mBodyBitmapDrawable) {
        this.mBodyBitmapDrawable = mBodyBitmapDrawable;
    }

    /**
     * Judge whether the coordinates of the points belong to the specified label
     *
     * @param x
     * @param y
     */
    public boolean contains(float x, float y) {
        // The path is reused across calls instead of allocated per test.
        path.rewind();
        // Calculate deltaX, deltaY, using startX, stopX, startY, stopY
        float deltaX = getStartX() - getStopX();
        float deltaY = getStartY() - getStopY();

        // Because getWidth() rounds up, the direction vector can come out slightly shorter than
        // unit length.
        float modulus = getWidth();

        // Normalized direction
        float normalX = deltaX / modulus;
        float normalY = deltaY / modulus;

        // Integer division: a height of 41 gives an offset of 20.
        float offsetY = getHeight() / 2;

        // The four corner points of the label are offset by half its height
        // perpendicular to the line between start and stop.
        float offsetX1 = offsetY * normalY;
        float offsetY1 = offsetY * normalX;

        // Stop
        float x2 = getStopX() + offsetX1;
        float y2 = getStopY() - offsetY1;
        path.moveTo(x2, y2);

        // Start
        float x3 = getStartX() + offsetX1;
        float y3 = getStartY() - offsetY1;
        path.lineTo(x3, y3);

        // Start
        float x4 = getStartX() - offsetX1;
        float y4 = getStartY() + offsetY1;
        path.lineTo(x4, y4);

        // Stop
        float x5 = getStopX() - offsetX1;
        float y5 = getStopY() + offsetY1;
        path.lineTo(x5, y5);

        // Return to the starting point
        path.close();
        // The bounds become the clip region, because Region.setPath only keeps the part of the
        // path inside the clip.
        path.computeBounds(rectF, true);

        /*
         * Build Region, determine whether coordinate (x,y) is within the region
         * of the path
         */
        Region region = new Region();
        region.setPath(path, new Region((int) rectF.left, (int) rectF.top, (int) rectF.right,
                (int) rectF.bottom));
        // Touch coordinates are rounded to whole pixels, since Region works in integers.
        return region.contains(Math.round(x), Math.round(y));
    }

}
