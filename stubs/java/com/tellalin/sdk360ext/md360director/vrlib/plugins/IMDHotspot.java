// Stand-in for the 360-degree video renderer library that VrVideoFragment uses: not served here.
package com.tellalin.sdk360ext.md360director.vrlib.plugins;

/**
 * A hotspot as handed to a touch-pick listener.
 */
public interface IMDHotspot {
}
