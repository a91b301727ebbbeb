package com.tellalin.sdk.net;

import android.content.Context;

import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.utils.CacheFileUtils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Fetches an HTML page and saves it in the campaign folder, under the cache file name of its URL.
 * The listener gets the saved file's path, or the failure reason, on the main thread.
 */
public class HtmlDownloader extends NetworkTask<Void, Void, String> {

    public interface Listener {
        void onError(Object error);

        void onComplete(Object filePath);
    }

    private final String url;
    private final Listener listener;

    public HtmlDownloader(Context context, String url, Listener listener) {
        super(context);
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected String getUrl() {
        return url;
    }

    @Override
    protected RequestMethodType getRequestMethod() {
        return RequestMethodType.GET;
    }

    @Override
    protected String getName() {
        return "HtmlDownloader";
    }

    @Override
    protected String doCleanupForString(String response) {
        if (response == null) {
            return null;
        }
        String filePath = CacheFileUtils.getCampaignFolder(context, AdManager.getInstance().getApplicationId())
                + "/" + CacheFileUtils.buildCacheFileName(url, "TELLALIN");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filePath);
            // Written in the platform charset, the one HttpClient decoded the page with.
            out.write(response.getBytes());
            Logger.d("HTML saved to " + filePath);
            return filePath;
        } catch (IOException e) {
            Logger.printStackTrace("Could not save HTML", e);
            error = "Could not save HTML to " + filePath;
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.printStackTrace(e);
                }
            }
        }
    }

    @Override
    protected void onPostExecute(String filePath) {
        super.onPostExecute(filePath);
        if (filePath != null) {
            listener.onComplete(filePath);
        } else {
            listener.onError(error);
        }
    }
}
