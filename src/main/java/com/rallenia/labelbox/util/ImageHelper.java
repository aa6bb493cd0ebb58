package com.rallenia.labelbox.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class ImageHelper {
	
	/**
	 * Registers an already written JPEG with the MediaStore and returns the inserted row's Uri.
	 * date is in milliseconds: the taken column keeps it so, the added and modified columns take it
	 * in seconds. The title is also used as the display name.
	 */
	public static Uri saveMediaEntry(Context context, File imageFile, String title, String description, long date, Location loc) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.TITLE, title);
		values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title);
		values.put(MediaStore.Images.ImageColumns.DESCRIPTION, description);
		values.put(MediaStore.Images.ImageColumns.DATE_ADDED, date / 1000);
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, date);
		values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, date / 1000);
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		// The size is read from the file now, so the file must be fully written first.
		values.put(MediaStore.Images.ImageColumns.SIZE, imageFile.length());
		values.put(MediaStore.Images.ImageColumns.DATA, imageFile.getAbsolutePath());
		// Without a location, no coordinates are stored.
		if(loc != null) {
			values.put(MediaStore.Images.ImageColumns.LATITUDE, loc.getLatitude());
	    	values.put(MediaStore.Images.ImageColumns.LONGITUDE, loc.getLongitude());
		}
    	
		ContentResolver contentResolver = context.getContentResolver();
		return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
}
