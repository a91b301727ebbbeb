package com.tellalin.sdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short messages to the user. Callers may be on any thread (download and media scan callbacks), so
 * the toast is always posted to the main thread.
 */
public class ToastUtils {

    /**
     * Returns at once; the toast shows later on the main thread, which has the looper Toast needs.
     */
    public static void showToast(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The context is held until the posted task runs.
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
