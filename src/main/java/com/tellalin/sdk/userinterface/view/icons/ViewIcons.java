package com.tellalin.sdk.userinterface.view.icons;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Placeholder icons drawn in code, one solid shape each, so the SDK ships no image files. Every
 * call draws a new bitmap.
 */
public class ViewIcons {
    private static final int ICON_SIZE = 48;

    /**
     * A filled red circle.
     */
    public static Bitmap getCloseIcon() {
        Bitmap bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(ICON_SIZE / 2f, ICON_SIZE / 2f, ICON_SIZE / 2f, newPaint(Color.rgb(211, 47, 47)));
        return bitmap;
    }

    /**
     * A filled grey square.
     */
    public static Bitmap getMutedIcon() {
        Bitmap bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(0, 0, ICON_SIZE, ICON_SIZE, newPaint(Color.GRAY));
        return bitmap;
    }

    /**
     * A filled green square.
     */
    public static Bitmap getUnmutedIcon() {
        Bitmap bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(0, 0, ICON_SIZE, ICON_SIZE, newPaint(Color.rgb(56, 142, 60)));
        return bitmap;
    }

    private static Paint newPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        return paint;
    }
}
