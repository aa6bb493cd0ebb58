/*
 * Holds three color channels and packs them into one color int on demand.
 */
package com.rallenia.labelbox.model;

import android.graphics.Color;

/**
 * RGB color of a label's text.
 */
public class TextColor {
    private int r;
    private int g;
    private int b;

    public TextColor(int r, int g, int b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }

    public int getR() {
        return r;
    }

    public int getG() {
        return g;
    }

    public int getB() {
        return b;
    }

    /**
     * Color.rgb sets alpha to 255, so the result is always fully opaque.
     */
    public int getValue() {
        return Color.rgb(r, g, b);
    }
}
