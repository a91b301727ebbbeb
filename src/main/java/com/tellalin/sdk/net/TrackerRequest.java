package com.tellalin.sdk.net;

import android.content.Context;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.utils.RequestTokens;

/**
 * Fires one tracker URL and ignores the answer. The URL's [SDK_...] tokens are filled when the
 * task runs; [SDK_OFFER_ID] gets the offer id (or token) given, or nothing.
 */
public class TrackerRequest extends NetworkTask<Void, Void, String> {

    private final String url;
    private final RequestMethodType requestMethod;
    private final String offerId;

    public TrackerRequest(Context context, String url, RequestMethodType requestMethod) {
        super(context);
        this.url = url;
        this.requestMethod = requestMethod;
        // No offer id, so [SDK_OFFER_ID] is filled with nothing.
        this.offerId = null;
    }

    public TrackerRequest(Context context, String url, String offerId) {
        super(context);
        this.url = url;
        // Trackers made with an offer id are always sent with GET.
        this.requestMethod = RequestMethodType.GET;
        this.offerId = offerId;
    }

    @Override
    protected String getUrl() {
        // Tokens are filled here, on the background thread when the task runs, so their values are
        // the ones at send time, not at construction.
        return RequestTokens.fillUrlTokens(context, url, null, offerId);
    }

    @Override
    protected RequestMethodType getRequestMethod() {
        return requestMethod;
    }

    @Override
    protected String handleResponse(String response) {
        if (response != null) {
            // Logs the URL as given, with its tokens unfilled.
            Logger.logTracker("Tracker sent: " + url);
        } else {
            Logger.logTracker("Tracker failed: " + url + " " + error);
        }
        return response;
    }
}
