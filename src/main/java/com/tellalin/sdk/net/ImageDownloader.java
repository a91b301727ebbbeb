package com.tellalin.sdk.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.tellalin.sdk.debugging.Logger;

import java.net.HttpURLConnection;

/**
 * Downloads an image and decodes it into a Bitmap, handed to the listener on the main thread. Any
 * failure, including data that does not decode, reaches onFailure with a message.
 */
public class ImageDownloader extends AsyncTask<Void, Void, Bitmap> {

    /**
     * Called on the main thread; onComplete receives the decoded Bitmap.
     */
    public interface Listener {
        void onFailure(String message);

        void onComplete(Object bitmap);
    }

    private final Context context;
    private final String url;
    private final Listener listener;

    public ImageDownloader(Context context, String url, Listener listener) {
        this.context = context;
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        HttpURLConnection conn = null;
        try {
            conn = AttachmentDownloader.connect(context, url);
            // decodeStream returns null instead of throwing for data it cannot decode, and
            // onPostExecute reports that null as a failure.
            return BitmapFactory.decodeStream(conn.getInputStream());
        } catch (Exception e) {
            Logger.printStackTrace("Image download failed", e);
            return null;
        } finally {
            // Disconnecting also closes the response stream.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            listener.onComplete(bitmap);
        } else {
            listener.onFailure("Could not load image " + url);
        }
    }
}
