// Stand-in for the 360-degree video renderer library that VrVideoFragment uses: not served here.
package com.tellalin.sdk360ext.md360director.vrlib.texture;

import android.graphics.Bitmap;

public class MD360BitmapTexture {

    /**
     * Receives the bitmap a hotspot is drawn with.
     */
    public interface Callback {
        void texture(Bitmap bitmap);
    }
}
