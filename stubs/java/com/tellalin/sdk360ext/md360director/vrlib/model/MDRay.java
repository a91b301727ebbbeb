// Stand-in for the 360-degree video renderer library that VrVideoFragment uses: not served here.
package com.tellalin.sdk360ext.md360director.vrlib.model;

/**
 * Direction of a tap; the flat mapping described in MDVRLibrary keeps nothing in it.
 */
public class MDRay {
}
