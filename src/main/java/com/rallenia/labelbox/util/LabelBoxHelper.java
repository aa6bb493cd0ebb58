/*
 * Draws labels onto a mutable bitmap made from a source image. Each label is a head bitmap, a
 * tiled body bitmap and a tail bitmap, laid end to end in a frame rotated about the label's start
 * point, with its text centred along the body. There are two output routes. One draws straight
 * onto the result through a scaled canvas. The other draws at unscaled size into a layer and then
 * draws that layer onto the result, scaled. The static paints and path are shared by every call
 * and reset for each label, so concurrent calls would overwrite each other's settings.
 */
package com.rallenia.labelbox.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.Log;

import com.rallenia.labelbox.model.Label;
import com.rallenia.labelbox.model.ShadowInfo;

import java.util.ArrayList;

public class LabelBoxHelper {
	private static final String TAG = LabelBoxHelper.class.getSimpleName();
	
	private static Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static Path textPath = new Path();
	private static Rect bound = new Rect();
	
	public static Bitmap createOutputImage(Context ctx, Bitmap src, ArrayList<Label> labels, float scale) {
		
		Bitmap result = BitmapHelper.convertToMutable(src);
		Canvas canvas = new Canvas(result);
		canvas.save();
		// Scaling the whole canvas multiplies every label coordinate. With scale 2, a label
		// starting at (50, 30) lands at (100, 60).
		canvas.scale(scale, scale);
        for(Label label : labels) {
        	Log.d(TAG, "Time before drawing labels: "+System.currentTimeMillis());
        	drawLabel(ctx, canvas, label, scale);
        	Log.d(TAG, "Time after drawing labels: "+System.currentTimeMillis());
        }
        
        canvas.restore();
        
        return result;
	}
	
	
	
	public static Bitmap createOutputImageViaLayer(Context ctx, Bitmap src, ArrayList<Label> labels, float scale) {
		// The layer is the source size divided by scale, truncated. A 1000x800 source with scale 2
		// gives a 500x400 layer, which the scaled draw below stretches back over the whole result.
		Bitmap labelImage = Bitmap.createBitmap((int)(src.getWidth() / scale), (int)(src.getHeight() / scale), src.getConfig());
		
		Log.d(TAG, "Time before converting result image: "+System.currentTimeMillis());
    	Bitmap result = BitmapHelper.convertToMutable(src);
    	Canvas drawCanvas = new Canvas(labelImage);
        Log.d(TAG, "Time before drawing labels: "+System.currentTimeMillis());
        for(Label label : labels) {
        	drawLabel(ctx, drawCanvas, label, 1.0f);
        }
        
        Log.d(TAG, "Time after drawing labels: "+System.currentTimeMillis());
        
        Canvas resultCanvas = new Canvas(result);
        resultCanvas.save();
        resultCanvas.scale(scale, scale);
        
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(true);
        // Bitmap filtering smooths the layer as it is scaled up.
        p.setFilterBitmap(true);
        
        resultCanvas.drawBitmap(labelImage, 0, 0, p);
        resultCanvas.restore();
        
        // The layer is only needed for the draw above, so its pixels are released before
        // returning.
        labelImage.recycle();
        
        return result;
	}
	
	
	public static void drawLabel(Context ctx, Canvas canvas, Label label, float scale) {
		
		labelPaint.reset();
		labelPaint.setAlpha(label.getAlpha());
		
		canvas.save();
		
		int top = 0;
		int left = label.getHeight();
		// The frame is moved to the start point and turned by rotation minus 90 degrees. So at
		// rotation 0, local +y points right on screen and the label runs rightward from the start
		// point.
		canvas.translate(label.getStartX(), label.getStartY());
		canvas.rotate(-90 + label.getRotation());
		// With left equal to the height, this shift places the strip drawn at x = left across
		// -height/2 to +height/2, centred on the start point. For example, height 40 puts the
		// strip at 40 to 80, which the shift of -60 moves to -20 to 20.
		canvas.translate(-label.getHeight() / 2 - left, 0);
		
		labelPaint.reset();
		labelPaint.setAntiAlias(true);
		labelPaint.setDither(true);
		labelPaint.setFilterBitmap(true);
		labelPaint.setAlpha(label.getAlpha());
        label.getBodyBitmapDrawable().getPaint().setAlpha(label.getAlpha());
		canvas.drawBitmap(label.getHeadBitmap(), left, top, labelPaint);
		// Head, body and tail are stacked along local y, so each piece starts where the previous
		// one ended.
		top += label.getHeadWidth();
		
		// The body is rebuilt at full size on every draw and recycled right after, so nothing is
		// kept between frames.
		Bitmap bodyBitmap = createBodyBitmap(label, labelPaint);
		if(bodyBitmap != null) {
			canvas.drawBitmap(bodyBitmap, left, top, labelPaint);
			bodyBitmap.recycle();
		}
		
		// Stepping back 2 pixels makes the tail overlap the last 2 pixels of the body.
		top += label.getBodyWidth() - 2;
		
		canvas.drawBitmap(label.getTailBitmap(), left, top, labelPaint);
		
		//Draw text paint
		textPaint.reset();
		// The shared path still holds the previous label's line, so it is cleared before reuse.
		textPath.rewind();
		
		ShadowInfo textShadow = label.getTextShadow();

        if(textShadow != null) {
	        textPaint.setShadowLayer(textShadow.getShadowRadius(), textShadow.getDx(),
	                textShadow.getDy(), textShadow.getColor());
        }
        
        textPaint.setColor(label.getTextColor().getValue());
        // The label's text size is multiplied by scaledDensity. A size of 16 with scaledDensity 2
        // draws at 32 pixels.
        textPaint.setTextSize(label.getTextSize() * ctx.getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTypeface(label.getTypeface());
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAlpha(label.getAlpha());
        textPaint.setAntiAlias(true);
        
        // The path runs down the strip's centre line from the end of the head to the end of the
        // body. With centre alignment, the text sits in the middle of the body.
        textPath.moveTo(left + label.getHeight() / 2.0f, label.getHeadWidth());
        textPath.lineTo(left + label.getHeight() / 2.0f, label.getHeadWidth() + label.getBodyWidth());
        // Ascent is negative, so this offset centres the glyphs on the line. For example, ascent
        // -30 and descent 8 give an offset of 11.
        canvas.drawTextOnPath(label.getText().toString(), textPath, 0, -(textPaint.ascent() + textPaint.descent()) / 2, textPaint);
		
		canvas.restore();
	}


	/**
	 * Returns null when the label height or body width is zero. Otherwise it returns a
	 * height-by-body-width bitmap filled with copies of the body tile stacked vertically.
	 */
	public static Bitmap createBodyBitmap(Label label, Paint paint) {
		Bitmap result = null;
		if(label.getHeight() != 0 && label.getBodyWidth() != 0) {
			Bitmap body = label.getBodyBitmap();
			Bitmap.Config config = body.getConfig();
	        if(config == null) {
	            // Some bitmaps report no config, so this falls back to 32-bit ARGB.
	            config = Bitmap.Config.ARGB_8888;
	        }
			result = Bitmap.createBitmap(label.getHeight(), label.getBodyWidth(), config);
			Canvas canvas = new Canvas(result);
			int tileHeight = body.getHeight();
			// The tile count comes from the label width. Width 100 with 30-pixel tiles gives
			// ceil(3.33) = 4 tiles at y 0, 30, 60 and 90, and anything past the bitmap's edge is
			// clipped.
			int tileCount = (int)Math.ceil((double)label.getWidth() / tileHeight);
			for(int i = 0; i < tileCount; i++) {
				canvas.drawBitmap(body, 0.0f, i * tileHeight, paint);
			}
		}
		return result;
	}
}
