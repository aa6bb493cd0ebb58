/*
 * Single-bit masks, combined with bitwise OR into one share flag value.
 */
package com.rallenia.steply;

public class Constant {
    /** Share bits of an upload: facebook, twitter, tumblr, weibo, flickr, posterous. */
    public static final int[] SHARE_MASKS = {1, 2, 4, 8, 16, 32};
}
