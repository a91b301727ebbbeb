/*
 * Shows an out-stream video ad as one extra row inside a host ListView. setup stores the list, the
 * activity and the ad's row index, and wrapAdapter then swaps the list's adapter for an inner
 * wrapper that inserts the ad row at that index and moves every later host row down by one. The
 * wrapper builds the player layout the first time the ad row is drawn and hands back that same
 * instance on every later pass. Playback starts only when the ad row lies in the list's visible
 * range and the base class's pixel check passes; otherwise the player is marked as paused by
 * scroll.
 */
package com.tellalin.sdk.userinterface.view.video;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.tellalin.sdk.osvad.TellalinOutStreamAdPlayerLayout;

public class ListOutStreamAdFragment extends OutStreamAdFragment {

    /**
     * Index of the ad row among the wrapped list's positions; host rows at or after it sit one
     * position further down.
     */
    private int adPosition = 0;
    private ListView listView;
    /**
     * Written by both setup and onAttach, so whichever ran last wins; used for orientation reads
     * and to build the player.
     */
    private Context context;
    /**
     * Last orientation seen, seeded in onAttach; orientationChanged compares against it and
     * overwrites it.
     */
    private int orientation;

    /**
     * Returns true only on the first call after the configured orientation differs from the stored
     * one, because the new value is stored as the change is reported.
     */
    private boolean orientationChanged() {
        boolean changed = false;
        int currentOrientation = context.getResources().getConfiguration().orientation;
        if (orientation != currentOrientation) {
            orientation = currentOrientation;
            changed = true;
        }

        return changed;
    }

    /**
     * Must run before wrapAdapter and isPlayerVisible, as both read listView.
     */
    public void setup(ListView listView, Activity activity, int adPosition) {
        context = activity;
        this.adPosition = adPosition;
        this.listView = listView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        orientation = context.getResources().getConfiguration().orientation;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Video area fills the width at a fixed 300-pixel height, centred in its parent.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoLayout.setLayoutParams(params);


        // Expects the player layout to exist already, built by the adapter when it first drew the
        // ad row; started keeps setupSurface to a single call.
        if (isPlayerVisible() && !started) {
            started = true;
            setupSurface();
        } else {
            // Not visible, or already started: the player is flagged as paused by scroll.
            playerLayout.isPausedDuetoScroll = true;
        }
        playerLayout.setScrollListener();
    }

    @Override
    public boolean isPlayerVisible() {
        // Both list bounds are adapter positions, so adPosition counts the ad row itself; with
        // rows 3 to 8 on screen and adPosition 5 the row check passes and the base pixel check
        // decides.
        return (adPosition >= listView.getFirstVisiblePosition() && adPosition <= listView.getLastVisiblePosition() && super.isPlayerVisible());
    }

    /**
     * Maps list position i below adPosition to host row i, and above it to host row i - 1; with
     * adPosition 2, list rows 0, 1, 3 and 4 map to host rows 0, 1, 2 and 3.
     */
    private class AdInjectingAdapter extends BaseAdapter {

        private final BaseAdapter wrappedAdapter;

        AdInjectingAdapter(BaseAdapter adapter) {
            this.wrappedAdapter = adapter;
        }

        // the list hears of the host's changes to its adapter
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            wrappedAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            wrappedAdapter.unregisterDataSetObserver(observer);
        }

        // the host's row types and the ad row's own, so no row is handed a view of another type to reuse
        @Override
        public int getViewTypeCount() {
            return wrappedAdapter.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int i) {
            // The ad row takes the type number just past the host's range: with 2 host types, 0
            // and 1, the ad row is type 2, within the count of 3 reported above.
            if (i == adPosition) {
                return wrappedAdapter.getViewTypeCount();
            } else if (i > adPosition) {
                return wrappedAdapter.getItemViewType(i - 1);
            } else {
                return wrappedAdapter.getItemViewType(i);
            }
        }

        @Override
        public int getCount() {
            int extra = 0;
            // The ad row is counted only when its index falls within or just after the host rows:
            // with 10 host rows, adPosition 10 gives 11 rows with the ad last, while adPosition 12
            // gives 10 and the ad row never appears.
            if (adPosition <= wrappedAdapter.getCount()) {
                extra = 1;
            }

            return wrappedAdapter.getCount() + extra;
        }

        @Override
        public Object getItem(int i) {
            if (i == adPosition) {
                // The ad row has no host item, so a boxed Integer -1 is returned in its place.
                return -1;
            } else if (i > adPosition) {
                return wrappedAdapter.getItem(i - 1);
            } else {
                return wrappedAdapter.getItem(i);
            }
        }

        @Override
        public long getItemId(int i) {
            if (i == adPosition) {
                // The ad row's id is simply its own position.
                return i;
            } else if (i > adPosition) {
                return wrappedAdapter.getItemId(i - 1);
            } else {
                return wrappedAdapter.getItemId(i);
            }
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View newView = null;
            if (i == adPosition) {
                // Built once, on the first draw of the ad row; later passes reuse the same view,
                // so scrolling away and back keeps the same player.
                if (playerLayout == null) {
                    playerLayout = new TellalinOutStreamAdPlayerLayout(context, ListOutStreamAdFragment.this);
                    playerLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // Acts once per orientation switch, since orientationChanged
                                    // records the new value; both orientations reapply the same
                                    // centred 300-pixel layout.
                                    if (orientationChanged()) {
                                        int orientation = context.getResources().getConfiguration().orientation;
                                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                            if (videoLayout != null) {
                                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300);
                                                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                                                videoLayout.setLayoutParams(params);
                                            }
                                        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                            if (videoLayout != null) {
                                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300);
                                                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                                                videoLayout.setLayoutParams(params);
                                            }
                                        }
                                    }
                                }
                            });
                    // AbsListView params, because the player is itself a list row; its height
                    // matches the video area's 300 pixels.
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300);
                    playerLayout.setLayoutParams(params);
                    playerLayout.setId(1012);
                }

                // Redrawing the ad row starts or resumes playback when nothing is playing, a
                // presenter exists and the play button is in state 1.
                if (playerLayout != null && !isPlaying() && presenter != null &&
                        getPlayButtonState() == 1) {
                    onPlayClicked();
                }
                newView = playerLayout;
            } else {
                // Steps back past the ad row to reach the host's own index.
                if (i > adPosition) {
                    i--;
                }

                // A recycled ad player must never reach the host adapter, so null is passed and
                // the host builds a fresh row.
                if (view instanceof TellalinOutStreamAdPlayerLayout) {
                    newView = wrappedAdapter.getView(i, null, viewGroup);
                } else {
                    newView = wrappedAdapter.getView(i, view, viewGroup);
                }
            }

            return newView;
        }
    }

    public void wrapAdapter() {
        // The list's current adapter must be a BaseAdapter for this cast; call once, after setup,
        // so only one wrapper and one ad row are added.
        BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
        AdInjectingAdapter wrapper = new AdInjectingAdapter(adapter);
        listView.setAdapter(wrapper);
    }

}
