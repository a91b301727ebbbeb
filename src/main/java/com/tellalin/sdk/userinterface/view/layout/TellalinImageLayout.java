/*
 * Builds, in code, a black full-screen RelativeLayout with three children stacked in the order
 * they are added. The first is a full-size image, scaled to fit inside the screen while keeping
 * its proportions, then a 30 dp close button pinned top-right, then an indeterminate progress bar
 * in the centre. It sets no listeners and changes no visibility after construction; that is left
 * to whoever takes the views from the getters.
 */
package com.tellalin.sdk.userinterface.view.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.tellalin.sdk.userinterface.view.icons.ViewIcons;
import com.tellalin.sdk.utils.StringUtils;

/**
 * Full-screen image card: the image, a close button in the top-right corner and a centred
 * progress bar. The image starts invisible and the close button and progress bar hidden; the
 * card's presenter reveals them. The views carry the tags the card dispatches clicks on.
 */
public class TellalinImageLayout extends RelativeLayout {
    private final ImageView imgViewAd;
    private final ImageView imgBtnClose;
    private final ProgressBar progressBar;

    public TellalinImageLayout(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.BLACK);

        imgViewAd = new ImageView(context);
        imgViewAd.setTag("tellalin_tag_img_view_ad");
        imgViewAd.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // INVISIBLE, unlike GONE, keeps the image in layout at full size, so it can appear without
        // a new layout pass once shown.
        imgViewAd.setVisibility(INVISIBLE);
        addView(imgViewAd, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        imgBtnClose = new ImageView(context);
        imgBtnClose.setTag("tellalin_tag_img_btn_close");
        imgBtnClose.setImageBitmap(ViewIcons.getCloseIcon());
        imgBtnClose.setVisibility(GONE);
        int closeSize = StringUtils.dpToPixels(context, 30);
        LayoutParams closeParams = new LayoutParams(closeSize, closeSize);
        // Together the two rules pin the close button to the top-right corner, and the 10 dp
        // margin on every side keeps it off the screen edges.
        closeParams.addRule(ALIGN_PARENT_TOP);
        closeParams.addRule(ALIGN_PARENT_RIGHT);
        int margin = StringUtils.dpToPixels(context, 10);
        closeParams.setMargins(margin, margin, margin, margin);
        addView(imgBtnClose, closeParams);

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(GONE);
        LayoutParams progressParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressParams.addRule(CENTER_IN_PARENT);
        // Added last, so RelativeLayout draws the spinner above both the image and the close
        // button.
        addView(progressBar, progressParams);
    }

    public ImageView getTellalinImgViewAd() {
        return imgViewAd;
    }

    public ImageView getTellalinImgBtnClose() {
        return imgBtnClose;
    }

    public ProgressBar getTellalinProgressBar() {
        return progressBar;
    }
}
