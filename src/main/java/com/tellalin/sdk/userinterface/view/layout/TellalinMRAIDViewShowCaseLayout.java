package com.tellalin.sdk.userinterface.view.layout;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.tellalin.sdk.utils.StringUtils;

/**
 * MRAID layout used while the analyser is on: it labels the ad with its audit id so the creative
 * on screen can be matched to its offer and card.
 */
public class TellalinMRAIDViewShowCaseLayout extends TellalinMRAIDViewLayout {

    /**
     * @param auditId offer id and card index, for example "abc_2"
     */
    public TellalinMRAIDViewShowCaseLayout(Context context, boolean expandable, String auditId) {
        super(context, expandable);
        // Added after the superclass's views, so the label is drawn above the web view.
        TextView auditLabel = new TextView(context);
        auditLabel.setText(auditId);
        auditLabel.setTextColor(Color.WHITE);
        // Half-transparent black behind white text keeps the creative visible beneath the label.
        auditLabel.setBackgroundColor(Color.parseColor("#80000000"));
        int padding = StringUtils.dpToPixels(context, 4);
        auditLabel.setPadding(padding, padding, padding, padding);
        LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelParams.addRule(ALIGN_PARENT_TOP);
        // The label sits in the top-right corner.
        labelParams.addRule(ALIGN_PARENT_RIGHT);
        addView(auditLabel, labelParams);
    }
}
