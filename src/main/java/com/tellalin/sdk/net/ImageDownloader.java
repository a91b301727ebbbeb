package com.tellalin.sdk.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.utils.HttpClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image and decodes it into a Bitmap, handed to the listener on the main thread. Any
 * failure, including data that does not decode, reaches onFailure with a message.
 */
public class ImageDownloader extends AsyncTask<Void, Void, Bitmap> {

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
        InputStream is = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setReadTimeout(Store.getInstance(context).getHttpTimeout());
            conn.setConnectTimeout(Store.getInstance(context).getHttpTimeout());
            int responseCode = conn.getResponseCode();
            if (!HttpClient.isSuccessCode(responseCode)) {
                Logger.e("Image download response code : " + responseCode);
                return null;
            }
            is = conn.getInputStream();
            return BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            Logger.printStackTrace("Image download failed", e);
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
            }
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
