package com.tellalin.sdk.net;

import android.content.Context;

import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.utils.CacheFileUtils;

/**
 * Downloads an HTML page into the campaign folder (see CacheFileUtils.getCampaignFolder), under
 * the cache file name of its URL. The listener gets the saved file's path, or the failure reason,
 * on the main thread.
 */
public class HtmlDownloader extends AttachmentDownloader {

    /**
     * Both calls get the download listener's values unchanged, on the main thread.
     */
    public interface Listener {
        void onError(Object error);

        void onComplete(Object filePath);
    }

    public HtmlDownloader(Context context, String url, final Listener listener) {
        // The folder name carries the application id, so each application's pages go into their
        // own folder.
        super(context, url, CacheFileUtils.buildCacheFileName(url, "TELLALIN"),
                ".Tellalin/PCC_" + AdManager.getInstance().getApplicationId(), new DownloadListener() {
                    // Progress is not passed on; the listener hears only the end result.
                    @Override
                    public void onProgress(double progress) {
                    }

                    @Override
                    public void onError(Object error) {
                        listener.onError(error);
                    }

                    @Override
                    public void onComplete(Object filePath) {
                        listener.onComplete(filePath);
                    }
                });
    }
}
