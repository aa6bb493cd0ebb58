/*
 * Loads and fits images: getBitmapImageFromPath decodes a file in two passes, first bounds only
 * and then sampled, and the other methods rotate, scale or copy a bitmap that is already decoded.
 * Several methods return their input itself when no change is needed, so callers must not assume
 * they get a new object.
 */
package com.rallenia.labelbox.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

public class BitmapHelper {
	private static final String TAG = "BitmapHelper";
	// longest side a picked photo is decoded at, in pixels
	private static final int MAX_DECODE_SIZE = 1280;

	/**
	 * Decodes the file at path, sampled down by a power of two so its longest side stays near
	 * MAX_DECODE_SIZE. Returns null when the file is missing or is not an image.
	 */
	public static Bitmap getBitmapImageFromPath(String path) {
		if (path == null) {
			return null;
		}
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			// The bounds-only pass allocates no pixels and only fills outWidth and outHeight,
			// which stay at or below zero when the file does not decode as an image.
			decode(path, bounds);
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
				return null;
			}
			int scale = 1;
			// Doubles the sample size while halving once more would still leave the longest side
			// at 1280 or above. For a 5000 px side the check first sees 2500 (scale becomes 2),
			// then 1250 (stop), so the bitmap decodes at about 2500 px.
			while (Math.max(bounds.outWidth, bounds.outHeight) / (scale * 2) >= MAX_DECODE_SIZE) {
				scale *= 2;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			return decode(path, options);
		} catch (IOException e) {
			Log.e(TAG, "cannot read " + path, e);
			return null;
		}
	}

	private static Bitmap decode(String path, BitmapFactory.Options options) throws IOException {
		FileInputStream in = new FileInputStream(path);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/**
	 * A landscape bitmap comes back as a new bitmap turned 90 degrees; a portrait or square one is
	 * returned itself.
	 */
	public static Bitmap rotateBitmapToPortrait(Bitmap bitmap) {
		if (bitmap.getWidth() <= bitmap.getHeight()) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}

	/**
	 * Scales the bitmap down, keeping its aspect ratio, to fit maxWidth x maxHeight. A bitmap that
	 * already fits is returned itself.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
		if (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight) {
			return bitmap;
		}
		// The smaller ratio keeps both limits: 2000x1000 into 800x800 gives min(0.4, 0.8) = 0.4,
		// so the result is 800x400.
		float scale = Math.min((float) maxWidth / bitmap.getWidth(),
				(float) maxHeight / bitmap.getHeight());
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Returns a mutable ARGB_8888 copy of src, which is left untouched.
	 */
	public static Bitmap convertToMutable(Bitmap src) {
		return src.copy(Bitmap.Config.ARGB_8888, true);
	}
}
