package com.tellalin.sdk.models;

import java.io.Serializable;

/**
 * A clickable point of a 360 video: where it sits (pixel position in the video frame), its icon
 * and the url opened on click.
 */
public class Hotspot implements Serializable {

    private final String clickURL;
    private final double pixelX;
    private final double pixelY;
    private final String iconURL;

    /**
     * All fields are final, so a hotspot never changes after it is built.
     */
    public Hotspot(String clickURL, double pixelX, double pixelY, String iconURL) {
        this.clickURL = clickURL;
        this.pixelX = pixelX;
        this.pixelY = pixelY;
        this.iconURL = iconURL;
    }

    public String getClickURL() {
        return clickURL;
    }

    public double getPixelX() {
        return pixelX;
    }

    public double getPixelY() {
        return pixelY;
    }

    public String getIconURL() {
        return iconURL;
    }

    @Override
    public String toString() {
        // Text for logs, e.g. Hotspot[click: u, x: 10.0, y: 20.0, icon: i]; doubles always print
        // with a decimal point.
        return "Hotspot[click: " + clickURL + ", x: " + pixelX + ", y: " + pixelY + ", icon: " + iconURL + "]";
    }
}
