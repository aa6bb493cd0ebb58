/*
 * Moves a point in a straight line from a start to a stop position over a fixed duration, timed
 * from construction. Each step() call writes the current position into the caller's Point and
 * reports when the move is done.
 */
package com.rallenia.labelbox.model.view;

import android.graphics.Point;

public class TranslationAnimation {
	private static final String TAG = TranslationAnimation.class.getSimpleName();

	private int startX;
	private int startY;
	private int stopX;
	private int stopY;
	private long duration;
	private long startTimestamp;
	
	private Point result;
	

	public TranslationAnimation(int startX, int startY, int stopX, int stopY, long duration, Point result) {
		super();
		this.startTimestamp = System.currentTimeMillis();
		this.startX = startX;
		this.startY = startY;
		this.stopX = stopX;
		this.stopY = stopY;
		this.duration = duration;
		this.result = result;
	}
	
	public boolean step() {
		long timestamp = System.currentTimeMillis();
		long elapsed = timestamp - startTimestamp;
		
		// The offset is computed in long, then scaled by elapsed/duration. For example, start 0,
		// stop 100, duration 1000 ms and 250 ms elapsed gives x = 25.
		result.x = (int)(startX + ((float)((stopX - startX) * elapsed) / duration));
		result.y = (int)(startY + ((float)((stopY - startY) * elapsed) / duration));
		
		// Once the duration has passed, the point snaps exactly to the stop position and the move
		// reports done. This also covers a zero duration, since elapsed is then at least zero.
		if(elapsed >= duration) {
			result.x = stopX;
			result.y = stopY;
			return true;
		}
		return false;
	}
}
