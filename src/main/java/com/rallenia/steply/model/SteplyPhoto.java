/*
 * Builds a photo entry from a JSON object, reading each field only when its key is present and
 * leaving the rest at Java defaults, and picks one entry from the "thumbnails" array. The nested
 * "user" object becomes a SteplyUser that asks for a 75px profile picture. getDateInWord turns
 * taken_at into a fuzzy distance phrase on each call, and like/unlike keep the flag and count in
 * step.
 */
package com.rallenia.steply.model;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.sf.jfuzzydate.FuzzyDateFormat;
import net.sf.jfuzzydate.FuzzyDateFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SteplyPhoto {
	private static final String TAG = "SteplyPhoto";
    private String pid;
	private String url;
	private String description;
	private int likesCount;
	private int commentsCount;
	private SteplyUser user;
	private String taken_at;
	private boolean liked;
	
	private SteplyImage thumb;
	
	public SteplyPhoto() {
	}
	
	/**
	 * A JSONException stops parsing at the failing key and is only printed, so fields read before
	 * it keep their values and callers get a partly filled object rather than an error.
	 */
	public SteplyPhoto(JSONObject jobj) {
		try{
			if(jobj.has("pid"))
				this.pid = jobj.getString("pid");
			if(jobj.has("url"))
				this.url = jobj.getString("url");
			if(jobj.has("description"))
				this.description = jobj.getString("description");
			if(jobj.has("likes_count"))
				this.likesCount = jobj.getInt("likes_count");
			if(jobj.has("comments_count"))
				this.commentsCount = jobj.getInt("comments_count");
			if(jobj.has("user"))
				this.user = new SteplyUser(jobj.getJSONObject("user"), false, 75);
			if(jobj.has("taken_at"))
				this.taken_at = jobj.getString("taken_at");
			if(jobj.has("liked"))
				this.liked = jobj.getBoolean("liked");
			if(jobj.has("thumbnails")){
				JSONArray thumbnails = jobj.getJSONArray("thumbnails");
				// keep the 100px thumbnail once found, otherwise take the latest one
				for(int i = 0, size = thumbnails.length(); i<size; i++){
					// Worked example: widths 50, 100, 200 give 50, then 100 (since 50 is not 100),
					// then 100 stays; widths 50, 200 end on 200.
					SteplyImage newThumb = new SteplyImage(thumbnails.getJSONObject(i));
					if(thumb == null)
						thumb = newThumb;
					else {
						if(thumb.getWidth() != 100)
							thumb = newThumb;
					}
						
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	public SteplyImage getThumb(){
		return thumb;
	}
	public SteplyUser getUser() {
		return user;
	}

	public String getUrl() {
		return url;
	}

	public String getDescription() {
		return description;
	}
	public String getPid(){
		return pid;
	}
	/**
	 * Returns "" when taken_at is absent and the raw string when it fails to parse; the pattern
	 * expects a zone offset such as 2012-05-01T10:00:00+0900.
	 */
	public String getDateInWord(){
		if(taken_at == null){
			return "";
		}else{
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");			    
		    try {
		    	Locale locale = Locale.getDefault();
		    	FuzzyDateFormatter fuzzyFormatter = FuzzyDateFormat.getInstance();
		    	Log.d(TAG, locale.toString());
		    	// Locale.equals is exact, so only plain ko and ko_KR get Korean output and every
		    	// other locale gets English.
		    	if(locale.equals(Locale.KOREAN) || locale.equals(Locale.KOREA)){
		    		Log.d(TAG, "korean");
		    		return fuzzyFormatter.formatDistance(sdf.parse(taken_at), Locale.KOREA);
		    	}else{
		    		return fuzzyFormatter.formatDistance(sdf.parse(taken_at), Locale.ENGLISH);		    		
		    	}
			} catch (ParseException e) {
				e.printStackTrace();
				return taken_at;
			}			
		}
	}

	public int getLikesCount() {
		return likesCount;
	}

	public int getCommentsCount() {
		return commentsCount;
	}

	public boolean getLiked() {
		return liked;
	}	
	
	/**
	 * The count changes only when the state changes, so repeating like or unlike leaves likesCount
	 * as it is.
	 */
	public void like(){
		if(!liked)
			++likesCount;
		liked = true;
	}
	
	public void unlike(){
		if(liked)
			--likesCount;
		liked = false;
	}
}
