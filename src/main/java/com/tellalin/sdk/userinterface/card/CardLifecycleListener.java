package com.tellalin.sdk.userinterface.card;

import android.view.View;

/**
 * A card shown as HTML in a web view: CardFragment creates its view, then loads its content.
 */
public interface CardLifecycleListener extends CardHost {

    View createView();

    /**
     * Called after createView, so the view exists when content loads.
     */
    void loadContent();
}
