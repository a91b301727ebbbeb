package com.tellalin.sdk.userinterface.card;

import android.graphics.Bitmap;

/**
 * The screen an ImageCard draws into: it shows the loading state and the image, and hears the
 * card's events.
 */
public interface ImageCardCallback extends AdActionListener {

    /**
     * true shows the loading state, false hides it.
     */
    void showProgress(boolean show);

    void showImage(Bitmap bitmap);
}
