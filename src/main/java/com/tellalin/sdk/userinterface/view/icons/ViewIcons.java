package com.tellalin.sdk.userinterface.view.icons;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The SDK's icons: small placeholder images shipped beside this class, one solid shape with a
 * word each. Every call decodes a new bitmap.
 */
public class ViewIcons {

    public static Bitmap getCloseIcon() {
        return load("close.png");
    }

    public static Bitmap getMutedIcon() {
        return load("muted.png");
    }

    public static Bitmap getUnmutedIcon() {
        return load("unmuted.png");
    }

    private static Bitmap load(String name) {
        // The name resolves relative to this class's package, so the image files must sit beside
        // this class.
        return BitmapFactory.decodeStream(ViewIcons.class.getResourceAsStream(name));
    }
}
