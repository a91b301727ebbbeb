package com.tellalin.sdk.models;

import android.graphics.Bitmap;

/**
 * A hotspot ready to be placed in a 360 video: its pixel position, the direction to look at, its
 * icon and the url its click opens.
 */
public class AdEventModel {

    /**
     * Pixel position in the video frame, as in Hotspot; lookAt is the direction to look at.
     */
    private final double pixelX;
    private final double pixelY;
    private final double lookAtX;
    private final double lookAtY;
    private final String actionUrl;
    private final Bitmap bitmap;

    /**
     * All values are fixed at construction; the bitmap is held by reference, not copied.
     */
    public AdEventModel(double pixelX, double pixelY, double lookAtX, double lookAtY, String actionUrl, Bitmap bitmap) {
        this.pixelX = pixelX;
        this.pixelY = pixelY;
        this.lookAtX = lookAtX;
        this.lookAtY = lookAtY;
        this.actionUrl = actionUrl;
        this.bitmap = bitmap;
    }

    public double getPixelX() {
        return pixelX;
    }

    public double getPixelY() {
        return pixelY;
    }

    public double getLookAtX() {
        return lookAtX;
    }

    public double getLookAtY() {
        return lookAtY;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
