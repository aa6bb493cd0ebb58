package com.rallenia.labelbox.model;

import android.content.Context;

/**
 * A template is a full Label with its own decoded bitmaps and cached font. It also serves as the
 * factory for placed labels.
 */
public class LabelTemplate extends Label {
    // Whether is free
    private boolean isFree = true;

    /**
     * @param context     context
     * @param name        name
     * @param typeface    typeface
     * @param head        head pic
     * @param body        body pic
     * @param tail        tail pic
     * @param textColor   text color
     * @param textSize    text size
     * @param labelShadow shadow effect
     * @param textShadow  text shadow effect
     */
    public LabelTemplate(Context context, String name, String typeface, int head,
                         int body, int tail, TextColor textColor, int textSize,
                         ShadowInfo labelShadow, ShadowInfo textShadow, boolean isFree) {
        super(context, name, typeface, head, body, tail, textColor, textSize, labelShadow,
                textShadow);
        this.isFree = isFree;
    }

    /**
     * Templates built without the flag are free.
     */
    public LabelTemplate(Context context, String name, String typeface, int head,
                         int body, int tail, TextColor textColor, int textSize,
                         ShadowInfo labelShadow, ShadowInfo textShadow) {
        this(context, name, typeface, head, body, tail, textColor, textSize, labelShadow,
                textShadow, true);

    }

    public boolean isFree() {
        return isFree;
    }

    /**
     * @return new label
     */
    public Label makeLabel() {
        return new Label(getContext(), getName(), getTypefaceName(),
                getHead(), getBody(), getTail(), getTextColor(), getTextSize(),
                getLabelShadow(), getTextShadow());
    }

}
