/*
 * Builds the report popup and its trigger button by hand, then hands the chosen reason to a
 * listener. The constructor lays out a title, one radio button per reason row and a close/submit
 * button row. addWithInfoButton places the hidden info button and the hidden popup on a
 * RelativeLayout screen, both tagged so a presenter can toggle them by tag. Close and submit only
 * call the ReportSubmitListener, which must be set before either button can be tapped, since both
 * call it directly. The overridden setVisibility plays the stored animations on show and hide.
 */
package com.tellalin.sdk.userinterface.view.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellalin.sdk.utils.StringUtils;

/**
 * Feedback popup built in code: a list of report reasons with submit and close buttons. It never
 * hides itself; the owner hides it through setVisibility when told of a dismiss. The in and out
 * animations run when the visibility turns VISIBLE and GONE.
 */
public class InfoPopupView extends LinearLayout {
    /**
     * Each reason is {type, description, category}, the three values passed to onReportSubmit.
     */
    private static final String[][] REASONS = {
            {"1", "Offensive or inappropriate", "content"},
            {"2", "Misleading", "content"},
            {"3", "Seen too often", "experience"},
            {"4", "Not relevant to me", "experience"}
    };

    /**
     * Holds one radio button per REASONS row; each button's tag is its row index, which submit
     * reads back.
     */
    private final RadioGroup reasonGroup;
    private ReportSubmitListener reportSubmitListener;
    private Animation inAnimation;
    private Animation outAnimation;

    public InfoPopupView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.parseColor("#E6202020"));
        // 16 dp converted to pixels by screen density, e.g. density 2.0 gives 32 px of padding on
        // each side.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        // A clickable view consumes the taps it receives, so taps on the popup's background do not
        // reach the views behind it.
        setClickable(true);

        TextView title = new TextView(context);
        title.setText("Report this ad");
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        addView(title);

        reasonGroup = new RadioGroup(context);
        for (int i = 0; i < REASONS.length; i++) {
            RadioButton reasonButton = new RadioButton(context);
            // RadioGroup tracks the checked button by id, so each button needs its own; with none
            // checked getCheckedRadioButtonId returns -1, and findViewById then gives null.
            reasonButton.setId(View.generateViewId());
            reasonButton.setTag(i);
            reasonButton.setText(REASONS[i][1]);
            reasonButton.setTextColor(Color.WHITE);
            reasonGroup.addView(reasonButton);
        }
        addView(reasonGroup);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(HORIZONTAL);
        buttons.setGravity(Gravity.END);

        Button closeButton = new Button(context);
        closeButton.setText("Close");
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reportSubmitListener.onDismiss();
            }
        });
        buttons.addView(closeButton);

        Button submitButton = new Button(context);
        submitButton.setText("Submit");
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent until a reason is chosen.
                View checked = reasonGroup.findViewById(reasonGroup.getCheckedRadioButtonId());
                if (checked != null) {
                    // The tag indexes REASONS, e.g. picking "Seen too often" (index 2) passes "3",
                    // "Seen too often" and "experience".
                    String[] reason = REASONS[(Integer) checked.getTag()];
                    reportSubmitListener.onReportSubmit(reason[0], reason[1], reason[2]);
                }
            }
        });
        buttons.addView(submitButton);

        addView(buttons);
    }

    /**
     * Adds the info button (top left) and then this popup (at the bottom) to a screen, both hidden
     * until the screen shows them, as the video, MRAID and VPAID screens have them.
     *
     * @return the info button
     */
    ImageView addWithInfoButton(RelativeLayout screen) {
        ImageView infoButton = new ImageView(getContext());
        // Same tag that VideoAdPlayer.onViewClicked matches to show or hide the popup.
        infoButton.setTag("tellalin_tag_trigger_info_button");
        ShapeDrawable infoIcon = new ShapeDrawable(new OvalShape());
        infoIcon.getPaint().setColor(Color.WHITE);
        infoButton.setImageDrawable(infoIcon);
        infoButton.setColorFilter(Color.parseColor("#50ffffff"));
        infoButton.setVisibility(GONE);
        int infoSize = StringUtils.dpToPixels(getContext(), 24);
        RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(infoSize, infoSize);
        infoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        infoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        int margin = StringUtils.dpToPixels(getContext(), 10);
        infoParams.setMargins(margin, margin, margin, margin);
        screen.addView(infoButton, infoParams);

        // VideoAdPlayer shows and hides the popup through setTagVisibility with this tag.
        setTag("tellalin_tag_info_pop_up");
        // Goes through the overridden setVisibility, so an out animation set before this call
        // plays once here as the view goes from visible to gone.
        setVisibility(GONE);
        RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        popupParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        screen.addView(this, popupParams);
        return infoButton;
    }

    public void setOnReportSubmitListener(ReportSubmitListener reportSubmitListener) {
        this.reportSubmitListener = reportSubmitListener;
    }

    public void setInAnimation(Animation inAnimation) {
        this.inAnimation = inAnimation;
    }

    public void setOutAnimation(Animation outAnimation) {
        this.outAnimation = outAnimation;
    }

    @Override
    public void setVisibility(int visibility) {
        // Animations start only on a real change of visibility, so repeated calls with the same
        // value do not restart them; INVISIBLE never animates.
        if (visibility != getVisibility()) {
            if (visibility == VISIBLE && inAnimation != null) {
                startAnimation(inAnimation);
            } else if (visibility == GONE && outAnimation != null) {
                startAnimation(outAnimation);
            }
        }
        // Runs in every case, so the visibility is applied even when no animation is set.
        super.setVisibility(visibility);
    }

    public interface ReportSubmitListener {
        /**
         * Called by the close button; the owner is expected to hide the popup itself.
         */
        void onDismiss();

        void onReportSubmit(String feedbackReasonType, String feedbackReasonDesc, String feedbackCategory);
    }
}
