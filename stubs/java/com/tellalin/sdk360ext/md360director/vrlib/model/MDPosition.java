// Stand-in for the 360-degree video renderer library that VrVideoFragment uses: not served here.
package com.tellalin.sdk360ext.md360director.vrlib.model;

/**
 * Where a hotspot sits: its pixel position in the video frame.
 */
public class MDPosition {
    private double pixelX;
    private double pixelY;

    public static MDPosition newInstance() {
        return new MDPosition();
    }

    public MDPosition setPixelX(double pixelX) {
        this.pixelX = pixelX;
        return this;
    }

    public MDPosition setPixelY(double pixelY) {
        this.pixelY = pixelY;
        return this;
    }

    /**
     * The real renderer turns the hotspot to face the given look-at point; the stand-in draws
     * nothing, so the facing is not kept.
     */
    public MDPosition calculateLookAt(double lookAtX, double lookAtY) {
        return this;
    }

    public double getPixelX() {
        return pixelX;
    }

    public double getPixelY() {
        return pixelY;
    }
}
