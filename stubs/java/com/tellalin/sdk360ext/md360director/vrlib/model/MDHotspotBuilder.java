// Stand-in for the 360-degree video renderer library that VrVideoFragment uses: not served here.
// The bitmap provider is taken and never asked, since the stand-in draws nothing.
package com.tellalin.sdk360ext.md360director.vrlib.model;

import com.tellalin.sdk360ext.md360director.vrlib.MDVRLibrary;

/**
 * Describes a hotspot for MDHotspotPlugin: size (degrees in the stand-in), position and click
 * listener.
 */
public class MDHotspotBuilder {
    public float width;
    public float height;
    public MDPosition position;
    public MDVRLibrary.ITouchPickListener clickListener;

    public static MDHotspotBuilder create() {
        return new MDHotspotBuilder();
    }

    public MDHotspotBuilder size(float width, float height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public MDHotspotBuilder provider(MDVRLibrary.IBitmapProvider provider) {
        return this;
    }

    public MDHotspotBuilder position(MDPosition position) {
        this.position = position;
        return this;
    }

    public MDHotspotBuilder listenClick(MDVRLibrary.ITouchPickListener listener) {
        this.clickListener = listener;
        return this;
    }
}
