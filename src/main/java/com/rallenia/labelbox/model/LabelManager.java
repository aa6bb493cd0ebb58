/*
 * Builds a fixed catalog of fifteen label templates when constructed and hands it out as a list.
 * It also answers whether a purchase was made, using the app's default shared preferences. Each
 * template is a full Label, so building the catalog decodes three drawables per template and loads
 * fonts. It also reads the static displayMetrics of LabelboxActivity, which must therefore be set
 * before a LabelManager is created. The list order is the order of the add calls below.
 */
package com.rallenia.labelbox.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rallenia.labelbox.R;

import java.util.ArrayList;

public class LabelManager {

    private Context context;
    /**
     * Holds the templates in insertion order; getLabelTemplates returns this same list object, so
     * changes a caller makes to it show up in later calls.
     */
    private ArrayList<LabelTemplate> labelTemplates;

    // Initialization of the label list
    public LabelManager(Context context) {
        this.context = context;
        labelTemplates = new ArrayList<LabelTemplate>();

        // Each template's constructor decodes its head, body and tail drawables. It loads the font
        // asset only if the static typeface map shared by all labels lacks that name, so a
        // repeated font such as Schoolbell.ttf is read from assets once. The size 15 is in sp and
        // becomes pixels by multiplying with scaledDensity.
        LabelTemplate labelTemplate = new LabelTemplate(context, "Princess",
                "Schoolbell.ttf", R.drawable.little_princess_head,
                R.drawable.little_princess_body, R.drawable.little_princess_tail,
                new TextColor(114, 95, 87), 15, null, null);
        labelTemplates.add(labelTemplate);

        labelTemplate = new LabelTemplate(context, "Red",
                "ImpactLabelReversed.ttf", R.drawable.label_r_head,
                R.drawable.label_r_body, R.drawable.label_r_tail,
                new TextColor(255, 255, 255), 20, null,
                null);
        labelTemplates.add(labelTemplate);

        // This template passes a ShadowInfo for the label stripe and null for the text shadow; a
        // null text shadow means the text paint gets no shadow layer.
        labelTemplate = new LabelTemplate(context, "Tricolor",
                "Corben-Bold.ttf", R.drawable.tricolor_head,
                R.drawable.tricolor_body, R.drawable.tricolor_tail,
                new TextColor(235, 224, 199), 13,
                new ShadowInfo(1, 0, 0, 0xcc000000), null);
        labelTemplates.add(labelTemplate);

        // Blossom is the first template given both a label shadow and a text shadow. The text
        // shadow's radius and offsets are multiplied by the display density when the text paint is
        // set up.
        labelTemplate = new LabelTemplate(context, "Blossom",
                "MarketingScript.ttf", R.drawable.blossom_head,
                R.drawable.blossom_body, R.drawable.blossom_tail, new TextColor(48, 25, 16), 22,
                new ShadowInfo(1, 0, 0, 0xcc000000), new ShadowInfo(1, 1, 1,
                0x80000000));
        labelTemplates.add(labelTemplate);

        labelTemplate = new LabelTemplate(context, "Steply Blue",
                "TimesI.ttf", R.drawable.steply_blue_head,
                R.drawable.steply_blue_body, R.drawable.steply_blue_tail,
                new TextColor(225, 255, 255), 20, new ShadowInfo(1, 0, 0,
                0xcc000000), null);
        labelTemplates.add(labelTemplate);

        labelTemplate = new LabelTemplate(context, "LABEL",
                "ImpactLabelReversed.ttf", R.drawable.label_head,
                R.drawable.label_body, R.drawable.label_tail,
                new TextColor(255, 255, 255), 20,
                new ShadowInfo(1, 0, 0, 0xcc000000), null);
        labelTemplates.add(labelTemplate);

        labelTemplate = new LabelTemplate(context, "Masking it",
                "PermanentMarker.ttf", R.drawable.masking_it_head,
                R.drawable.masking_it_body, R.drawable.masking_it_tail,
                new TextColor(41, 36, 31), 20, null, null);
        labelTemplates.add(labelTemplate);

        labelTemplate = new LabelTemplate(context, "Stamp",
                "Corben-Bold.ttf", R.drawable.stamp_head, R.drawable.stamp_body,
                R.drawable.stamp_tail, new TextColor(0, 0, 0), 17, new ShadowInfo(
                1, 0, 0, 0xcc000000), null);
        labelTemplates.add(labelTemplate);

        labelTemplate = new LabelTemplate(context, "Plastic",
                "Schoolbell.ttf", R.drawable.plastic_head,
                R.drawable.plastic_body, R.drawable.plastic_tail, new TextColor(
                0, 51, 102), 16, null, null);
        labelTemplates.add(labelTemplate);

        // The text shadow here carries an opaque colour of its own instead of the translucent
        // black used by most templates.
        labelTemplate = new LabelTemplate(context, "Rainbow",
                "MarketingScript.ttf", R.drawable.rainbow_head,
                R.drawable.rainbow_body, R.drawable.rainbow_tail, new TextColor(
                0, 0, 0), 16, new ShadowInfo(1, 0, 0,
                0xcc000000), new ShadowInfo(1, 0, 0, 0xfff2e852));
        labelTemplates.add(labelTemplate);

        labelTemplate = new LabelTemplate(context, "Candy",
                "Schoolbell.ttf", R.drawable.candy_head,
                R.drawable.candy_body, R.drawable.candy_tail,
                new TextColor(229, 229, 229), 18, new ShadowInfo(1, 0,
                0, 0xcc000000), null);
        labelTemplates.add(labelTemplate);

        // The trailing false marks this template and the three after it as not free. The
        // ten-argument constructor used for the eleven templates above passes true.
        labelTemplate = new LabelTemplate(context, "Floral",
                "DancingScript-Regular.ttf", R.drawable.floral_head,
                R.drawable.floral_body, R.drawable.floral_tail,
                new TextColor(72, 7, 4), 18, new ShadowInfo(1, 0,
                0, 0xcc000000), null, false);
        labelTemplates.add(labelTemplate);

        labelTemplate = new LabelTemplate(context, "Polka Dots",
                "Copse-Regular.ttf", R.drawable.polka_dots_head,
                R.drawable.polka_dots_body, R.drawable.polka_dots_tail,
                new TextColor(239, 75, 129), 14, new ShadowInfo(1, 0,
                0, 0xcc000000), new ShadowInfo(2, 0, 0,
                0xff000000), false);
        labelTemplates.add(labelTemplate);

        labelTemplate = new LabelTemplate(context, "Camouflage",
                "ArialBI.ttf", R.drawable.camouflage_head,
                R.drawable.camouflage_body, R.drawable.camouflage_tail,
                new TextColor(255, 255, 255), 14, new ShadowInfo(1, 0,
                0, 0xcc000000), new ShadowInfo(2, 0, 0,
                0xff000000), false);
        labelTemplates.add(labelTemplate);

        labelTemplate = new LabelTemplate(context, "Fabric",
                "Corben-Bold.ttf", R.drawable.fabric_head,
                R.drawable.fabric_body, R.drawable.fabric_tail,
                new TextColor(255, 255, 255), 18, new ShadowInfo(1, 0,
                0, 0xcc000000), new ShadowInfo(2, 0, 0,
                0xff000000), false);
        labelTemplates.add(labelTemplate);
    }

    /**
     * Returns the stored list itself rather than a copy, so every caller shares one set of
     * template objects.
     */
    public ArrayList<LabelTemplate> getLabelTemplates() {
        return labelTemplates;
    }

    // Whether the purchase has been made, stored in the default preferences
    public static boolean hasBoughtLabelTemplate(Context context,
                                                 LabelTemplate labelTemplate) {
        // Reads the default preferences of the given context; getBoolean returns false when the
        // key isPurchased has never been written.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean purchased = sp.getBoolean("isPurchased", false);
        return purchased;

    }

}
