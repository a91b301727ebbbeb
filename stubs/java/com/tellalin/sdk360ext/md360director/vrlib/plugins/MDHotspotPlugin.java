// Stand-in for the 360-degree video renderer library that VrVideoFragment uses: not served here.
// The hotspot is hit-tested by the flat mapping described in MDVRLibrary instead of a ray cast.
package com.tellalin.sdk360ext.md360director.vrlib.plugins;

import com.tellalin.sdk360ext.md360director.vrlib.model.MDHotspotBuilder;
import com.tellalin.sdk360ext.md360director.vrlib.model.MDRay;

public class MDHotspotPlugin implements IMDHotspot {

    private final MDHotspotBuilder builder;

    public MDHotspotPlugin(MDHotspotBuilder builder) {
        this.builder = builder;
    }

    /**
     * Tells the click listener when the tapped point (degrees of the panorama) lies within half the
     * hotspot's size of its pixel position mapped over a frame of the given size.
     *
     * @return true if the hotspot was hit
     */
    public boolean pick(double yaw, double pitch, int frameWidth, int frameHeight, MDRay ray) {
        double hotspotYaw = builder.position.getPixelX() * 360.0 / frameWidth;
        double hotspotPitch = builder.position.getPixelY() * 180.0 / frameHeight;
        if (Math.abs(yaw - hotspotYaw) > builder.width / 2 || Math.abs(pitch - hotspotPitch) > builder.height / 2) {
            return false;
        }
        builder.clickListener.onHotspotHit(this, ray);
        return true;
    }
}
