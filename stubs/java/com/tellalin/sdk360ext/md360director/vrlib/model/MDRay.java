// Stand-in for the 360-degree video renderer library that VrVideoFragment uses: not served here.
package com.tellalin.sdk360ext.md360director.vrlib.model;

/**
 * Direction of a tap, in degrees of the panorama, from the flat mapping described in MDVRLibrary.
 */
public class MDRay {
    public final double yaw;
    public final double pitch;

    public MDRay(double yaw, double pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }
}
