/*
 * Holds shadow parameters that the constructor sets once and the getters only read back, with no
 * range checking.
 */
package com.rallenia.labelbox.model;

/**
 * Shadow of a label stripe or its text: blur radius, offset (dx, dy) and ARGB color.
 */
public class ShadowInfo {
    private float shadowRadius;
    private float dx;
    private float dy;
    /**
     * Full ARGB value, so the shadow's alpha is part of this int.
     */
    private int color;

    public ShadowInfo(float shadowRadius, float dx, float dy, int color) {
        this.shadowRadius = shadowRadius;
        this.dx = dx;
        this.dy = dy;
        this.color = color;
    }

    public float getShadowRadius() {
        return shadowRadius;
    }

    public float getDx() {
        return dx;
    }

    public float getDy() {
        return dy;
    }

    public int getColor() {
        return color;
    }
}
