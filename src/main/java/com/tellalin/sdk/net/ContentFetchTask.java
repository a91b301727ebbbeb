package com.tellalin.sdk.net;

import android.content.Context;

/**
 * Fetches a page's text with GET and hands it to the callback on the main thread, or the failure
 * reason.
 */
public class ContentFetchTask extends NetworkTask<Void, Void, String> {

    public interface Callback<T> {
        void onFailure(String message);

        void onSuccess(T result);
    }

    private final String url;
    private final Callback<String> callback;

    public ContentFetchTask(Context context, String url, Callback<String> callback) {
        super(context);
        this.url = url;
        this.callback = callback;
    }

    @Override
    protected String getUrl() {
        return url;
    }

    @Override
    protected String handleResponse(String response) {
        return response;
    }

    @Override
    protected void onPostExecute(String content) {
        // The base class only logs that the task finished, so that line comes before the callback.
        super.onPostExecute(content);
        if (content != null) {
            callback.onSuccess(content);
        } else {
            // Content is null only when the request gave no answer. error is set only if the
            // request threw a TellalinException, so it can still be null here.
            callback.onFailure("Could not fetch " + url + " : " + error);
        }
    }
}
