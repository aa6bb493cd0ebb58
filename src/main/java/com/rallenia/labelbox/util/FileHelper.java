/*
 * Static helpers for saving pictures. One checks whether external storage is mounted for writing
 * and shows a long toast saying why when it is not. The other builds a timestamped JPEG file name.
 */
package com.rallenia.labelbox.util;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FileHelper {
	
	/**
	 * Returns true only for a read-write mount. A read-only mount and every other state return
	 * false after showing a toast, so the context must be able to show one.
	 */
	public static Boolean checkStorage(Context context){
	    Boolean result ;
	    String state = Environment.getExternalStorageState();
	     
	    //Do we have read and write Access?
	    if(Environment.MEDIA_MOUNTED.equals(state)) {
	    	result = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	    	result = false;
	    	Toast.makeText(context, "Mounted Media is Read-only " +
	                "cannot store pictures", Toast.LENGTH_LONG).show();
	    } else {
	    	result = false;
	    	Toast.makeText(context, "Cannot store Images on SD Card. Disconnect SD card from USB and try again.", Toast.LENGTH_LONG).show();
	    }
	    return result;
	}
	
	public static String getDateFileName(String prefix) {
    	StringBuffer fileName = new StringBuffer();
    	Date currentDate = Calendar.getInstance().getTime();
    	// The pattern kk gives hours 1 to 24, and the name only changes once per second. So two
    	// calls with the same prefix in the same second give the same name, shaped
    	// prefix_yyyyMMdd_kkmmss.jpg.
    	SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_kkmmss");
    	fileName.append(prefix).append("_").append(format.format(currentDate)).append(".jpg");
    	return fileName.toString();
    }
}
