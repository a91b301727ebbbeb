/*
 * Shows a static image card for the start or end of an ad inside a TellalinAdActivity.
 * onCreateView builds an ImageCard presenter from the is_card_type_start argument and takes the
 * image, close button and progress bar from its layout. The presenter then drives this fragment
 * back through showProgress, showImage and the close and display callbacks. onViewCreated sends
 * both clicks to the presenter and calls showCard, so the view fields are set before the presenter
 * is first asked to show anything. Pause and resume are passed straight to the presenter.
 */
package com.tellalin.sdk.userinterface.view.video;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.userinterface.card.AdActionListener;
import com.tellalin.sdk.userinterface.card.ImageCard;
import com.tellalin.sdk.userinterface.card.ImageCardCallback;
import com.tellalin.sdk.userinterface.view.layout.TellalinImageLayout;

public class ImageCardFragment extends Fragment
        implements View.OnClickListener, ImageCardCallback {
    /**
     * These three views are filled in onCreateView and used by the presenter's callbacks. A call
     * that arrives before then would find them null.
     */
    private ImageView imageView;
    private ImageView closeButton;
    private ProgressBar progressBar;
    /**
     * Built in onCreateView. reloadCard, onClick, onPause and onResume use it without a null
     * check.
     */
    private ImageCard presenter;
    private boolean isStartCard;

    /**
     * Asks the presenter to show the card again. onCreateView must have run first.
     */
    public void reloadCard() {
        presenter.showCard();
    }

    @Override
    public void showImage(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void onAdClosed(boolean shouldVibrate) {
        // getActivity() can be null after detach. The cast assumes the host is always a
        // TellalinAdActivity.
        if (getActivity() != null) {
            // isStartCard picks START_CARD. Otherwise the close is reported as END_CARD.
            if (isStartCard) {
                ((TellalinAdActivity) getActivity()).onAdClosed(AdActionListener.AdType.AD_TYPE_START_CARD, shouldVibrate);
            } else {
                ((TellalinAdActivity) getActivity()).onAdClosed(AdActionListener.AdType.AD_TYPE_END_CARD, shouldVibrate);
            }
        }
    }

    @Override
    public void showProgress(boolean show) {
        // Showing progress hides only the close button and shows the spinner, and leaves the image
        // as it is. Hiding progress reveals the image and the close button together, so the close
        // button stays hidden for as long as loading is shown.
        if (show) {
            closeButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAdDisplayed() {
        // Dropped when the fragment is detached, as in onAdClosed.
        if (getActivity() != null) {
            if (isStartCard) {
                ((TellalinAdActivity) getActivity()).onAdDisplayed(AdActionListener.AdType.AD_TYPE_START_CARD);
            } else {
                ((TellalinAdActivity) getActivity()).onAdDisplayed(AdActionListener.AdType.AD_TYPE_END_CARD);
            }
        }
    }

    @Override
    public void onAdClicked() {

    }

    @Override
    public void onAdPaused() {

    }

    @Override
    public void onAdResumed() {

    }

    @Override
    public void onRewardEarned() {

    }

    @Override
    public void onClick(View view) {
        // The image and the close button both send their clicks here. The presenter tells them
        // apart by the view it is passed.
        presenter.onCardClick(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() must be set. A missing key reads as false, which gives an end card.
        isStartCard = getArguments().getBoolean("is_card_type_start");
        presenter = new ImageCard(getActivity(), isStartCard, this, ((TellalinAdActivity) getActivity()).getAdData());
        // The cast assumes the presenter builds a TellalinImageLayout. The child views are taken
        // from it before it is returned, so the callbacks can use them.
        TellalinImageLayout layout = (TellalinImageLayout) presenter.createView();
        imageView = layout.getTellalinImgViewAd();
        closeButton = layout.getTellalinImgBtnClose();
        progressBar = layout.getTellalinProgressBar();
        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            // End cards let the device choose the orientation again, and start cards keep the
            // current request.
            if (!isStartCard) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            // Listeners are attached before showCard, so taps on the image or the close button
            // reach the presenter as soon as the card is shown.
            imageView.setOnClickListener(this);
            closeButton.setOnClickListener(this);
            presenter.showCard();
        }
    }
}
