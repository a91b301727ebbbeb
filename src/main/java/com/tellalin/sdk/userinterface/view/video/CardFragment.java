/*
 * Hosts either an image card or an interstitial inside a TellalinAdActivity, choosing the
 * presenter from two boolean arguments. It forwards the presenter's display, close and reward
 * callbacks to that activity, each tagged with an ad type. onCreateView must run first: it reads
 * the arguments, builds the presenter and returns its view, and onViewCreated then triggers the
 * first content load. The two flags map to three types: start card, end card or the plain
 * interstitial type. Pause and resume reach the presenter only when it is an image card.
 */
package com.tellalin.sdk.userinterface.view.video;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.userinterface.card.AdActionListener;
import com.tellalin.sdk.userinterface.card.CardLifecycleListener;
import com.tellalin.sdk.userinterface.card.ImageCardViewer;
import com.tellalin.sdk.userinterface.card.InterstitialViewer;

/**
 * <p> Use this view for MRAID cards and interstitials only </p>
 */
public class CardFragment extends Fragment implements AdActionListener {
    /**
     * Set in onCreateView. reloadPresenter, onPause, onResume and onViewCreated use it directly,
     * so they need the view to have been created.
     */
    private CardLifecycleListener presenter;
    /**
     * Both are read from the arguments in onCreateView. isStartCard matters only when isMraidCard
     * is true.
     */
    private boolean isMraidCard, isStartCard;

    /**
     * Loads the presenter's content again. It must not be called before onCreateView has set the
     * presenter.
     */
    public void reloadPresenter() {
        presenter.loadContent();
    }

    @Override
    public void onAdClosed(boolean shouldVibrate) {
        // Callbacks can arrive after the fragment is detached, when getActivity() is null, and the
        // event is then dropped. For example, isMraidCard true and isStartCard false reports
        // END_CARD.
        if (getActivity() != null) {
            if (isMraidCard) {
                if (isStartCard) {
                    ((TellalinAdActivity) getActivity()).onAdClosed(AdActionListener.AdType.AD_TYPE_START_CARD, shouldVibrate);
                } else {
                    ((TellalinAdActivity) getActivity()).onAdClosed(AdActionListener.AdType.AD_TYPE_END_CARD, shouldVibrate);
                }
            } else {
                ((TellalinAdActivity) getActivity()).onAdClosed(AdActionListener.AdType.AD_TYPE_TELLALIN, shouldVibrate);
            }
        }
    }

    @Override
    public void onAdDisplayed() {
        if (getActivity() != null) {
            if (isMraidCard) {
                if (isStartCard) {
                    ((TellalinAdActivity) getActivity()).onAdDisplayed(AdActionListener.AdType.AD_TYPE_START_CARD);
                } else {
                    ((TellalinAdActivity) getActivity()).onAdDisplayed(AdActionListener.AdType.AD_TYPE_END_CARD);
                }
            } else {
                ((TellalinAdActivity) getActivity()).onAdDisplayed(AdActionListener.AdType.AD_TYPE_TELLALIN);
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
        if (getActivity() != null) {
            // Only the interstitial presenter reports a reward. A reward event from an image card
            // is ignored.
            if (presenter instanceof InterstitialViewer) {
                ((TellalinAdActivity) getActivity()).onAdGratified(AdActionListener.AdType.AD_TYPE_TELLALIN);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        Bundle bundle = getArguments();

        // getArguments() must be non-null here. A missing key reads as false, so a bundle without
        // either key selects the interstitial path.
        isStartCard = bundle.getBoolean("is_card_type_start");
        isMraidCard = bundle.getBoolean("is_mraid_ad_type_card");

        if (isMraidCard) {
            if (isStartCard) {
                // The second argument is 1 for a start card and 2 for an end card, following
                // isStartCard.
                presenter = new ImageCardViewer(activity, 1, this, ((TellalinAdActivity) activity).getAdData());
            } else {
                presenter = new ImageCardViewer(activity, 2, this, ((TellalinAdActivity) activity).getAdData());
            }
        } else {
            presenter = new InterstitialViewer(activity, this, ((TellalinAdActivity) activity).getAdData());
        }

        return presenter.createView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the image card presenter is paused. The interstitial presenter gets no pause or
        // resume call.
        if (presenter instanceof ImageCardViewer) {
            presenter.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter instanceof ImageCardViewer) {
            presenter.onResume();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            // An end card drops any orientation the activity requested and lets the device choose.
            // A start card and an interstitial keep the current request.
            if (isMraidCard && !isStartCard) {
                getActivity()
                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            // The first load happens here, after the presenter's view has been returned and
            // attached, and only while the fragment still has an activity.
            presenter.loadContent();
        }
    }
}
