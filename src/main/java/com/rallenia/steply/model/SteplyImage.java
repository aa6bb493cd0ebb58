/*
 * Holds one image entry parsed from a JSON object: a missing url stays null, and a missing or
 * non-numeric width or height becomes 0 through optInt.
 */
package com.rallenia.steply.model;

import org.json.JSONObject;

/**
 * One image of a set the server lists ({url, width, height}): a thumbnail or a profile picture.
 */
public class SteplyImage {
    private String url;
    private int width;
    private int height;

    public SteplyImage(JSONObject jobj) {
        url = jobj.optString("url", null);
        width = jobj.optInt("width");
        height = jobj.optInt("height");
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }
}
