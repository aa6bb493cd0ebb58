/*
 * Parses a user profile from JSON into display fields, counters, a chosen profile picture URL and
 * an AdditionalShare listing linked services. The shorter constructors chain to the three-argument
 * one with largeThumb false and thumbSize 100. Keys are read in a fixed order inside one try
 * block, so a type mismatch silently stops parsing and leaves later fields at their defaults.
 */
package com.rallenia.steply.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SteplyUser {
	private String userName;
	private String displayName;
	private String profilePicUrl;
	private int followersCnt;
	private int followingsCnt;
	private int photosCnt;
	private String web;
	private String description;
	private AdditionalShare share;
	
	public SteplyUser() {
	}
	
	public SteplyUser(JSONObject jobj) {
		this(jobj, false);
	}
	
	/**
	 * @param jobj
	 * @param largeThumb if this value is true, profile image will be the largest one
	 */
	public SteplyUser(JSONObject jobj, boolean largeThumb) {
		this(jobj, largeThumb, 100);
	}
	
	/**
	 * share is set before the try, so users built from JSON never return null from
	 * getAdditionalShare, even when parsing fails; the no-argument constructor leaves it null.
	 */
	public SteplyUser(JSONObject jobj, boolean largeThumb, int thumbSize) {
		share = new AdditionalShare();
		try{
			if(jobj.has("username"))
				userName = jobj.getString("username");
			
			// userName is read first because it is the fallback when both names are empty. With
			// only one key present, displayName stays null, and one empty name gives e.g. "Ann "
			// with a trailing space.
			if(jobj.has("first_name") && jobj.has("last_name")){
				String first_name = jobj.getString("first_name");
				String last_name = jobj.getString("last_name");
				if((first_name.equals("")) && (last_name.equals("")))
					displayName = userName;
				else
					displayName = first_name + " " + last_name;
			}
			if(jobj.has("followers_count"))
				followersCnt = jobj.getInt("followers_count");
			
			if(jobj.has("followings_count"))
				followingsCnt = jobj.getInt("followings_count");
			if(jobj.has("photos_count"))
				photosCnt = jobj.getInt("photos_count");
			if(jobj.has("profile_picture_url"))
				profilePicUrl = jobj.getString("profile_picture_url");
			
			// isNull is true for a missing key as well as for JSON null, so web stays null in both
			// cases.
			if(!jobj.isNull("web")){
				if(jobj.has("web"))
					web = jobj.getString("web");
			}
			if(jobj.has("description"))
				description = jobj.getString("description");

			// A non-empty array overrides profile_picture_url. With widths 50, 100, 200:
			// largeThumb picks 200 (a tie keeps the earlier entry), thumbSize 100 picks the last
			// 100, and thumbSize 75 keeps the first entry, 50, since nothing matches.
			if(jobj.has("profile_pictures")){
				SteplyImage picture = null;
				JSONArray profilePictures = jobj.getJSONArray("profile_pictures");
				for(int i = 0, size = profilePictures.length(); i<size; i++){
					SteplyImage candidate = new SteplyImage(profilePictures.getJSONObject(i));
					if(picture == null)
						picture = candidate;
					else{
						if(largeThumb){
							if(picture.getWidth() < candidate.getWidth())
								picture = candidate;
						}else{
							if(candidate.getWidth() == thumbSize)
								picture = candidate;
						}
					}
				}
				if(picture != null)
					profilePicUrl = picture.getUrl();
			}

			if(jobj.has("services")){
				share = new AdditionalShare(jobj.getJSONArray("services"));
			}

			
		}catch(JSONException e){
		}
	}
	public String getUserName() {
		return userName;
	}
	public String getDisplayName() {
		return displayName;
	}
	public String getProfilePicUrl() {
		return profilePicUrl;
	}
	public int getFollowersCount() {
		return followersCnt;
	}
	public int getPhotosCount() {
		return photosCnt;
	}
	public int getFollowingsCount() {
		return followingsCnt;
	}
	public String getWeb() {
		return web;
	}
	public String getDescription() {
		return description;
	}
	public AdditionalShare getAdditionalShare() {
		return share;
	}

	/**
	 * Inner class, so it needs an enclosing SteplyUser. A field holds the id itself when that
	 * service is listed, so a non-null getter means present; unknown ids and entries without "id"
	 * are skipped, and a malformed entry is printed without stopping the loop.
	 */
	public class AdditionalShare{
		String facebook;
		String twitter;
		String flickr;
		String tumblr;
		String weibo;
		String posterous;
		
		public AdditionalShare(){}
		public AdditionalShare(JSONArray services){
			for(int i = 0, size = services.length(); i<size; i++){
				JSONObject obj;
				try {
					obj = services.getJSONObject(i);
					if(obj.has("id")){
						String id = obj.getString("id");

						if(id.equals("twitter")){
							twitter = id;
						}else if(id.equals("facebook")){
							facebook = id;
						}else if(id.equals("tumblr")){
							tumblr = id;
						}else if(id.equals("weibo")){
							weibo = id;
						}else if(id.equals("flickr")){
							flickr = id;
						}else if(id.equals("posterous")){
							posterous = id;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}	
			}
		}
		public String getFacebook() {
			return facebook;
		}
		public String getTwitter() {
			return twitter;
		}
		public String getFlickr() {
			return flickr;
		}
		public String getTumblr() {
			return tumblr;
		}
		public String getWeibo() {
			return weibo;
		}
		public String getPosterous() {
			return posterous;
		}
		
	}
}
