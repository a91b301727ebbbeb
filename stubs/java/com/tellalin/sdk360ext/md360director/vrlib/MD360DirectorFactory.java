// Stand-in for the 360-degree video renderer library that VrVideoFragment uses: not served here.
package com.tellalin.sdk360ext.md360director.vrlib;

/**
 * Makes the director (camera) for each view index.
 */
public abstract class MD360DirectorFactory {
    public abstract MD360Director createDirector(int index);
}
