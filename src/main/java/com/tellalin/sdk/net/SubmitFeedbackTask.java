package com.tellalin.sdk.net;

import android.content.Context;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.FeedbackRequest;
import com.tellalin.sdk.utils.RequestTokens;

/**
 * Sends a feedback report through the server's "submit_feedback" tracker, with the report's
 * values in the feedback tokens of its params. Without that tracker the request fails and is only logged.
 */
public class SubmitFeedbackTask extends TrackerSender {

    private final FeedbackRequest feedbackRequest;

    public SubmitFeedbackTask(Context context, FeedbackRequest feedbackRequest) {
        // The events list is null. That only works because getPostData is overridden and never
        // builds the events array.
        super(context, "submit_feedback", null);
        this.feedbackRequest = feedbackRequest;
    }

    @Override
    protected String getPostData() {
        // Without the tracker the body is empty, and getUrl is null as well.
        return tracker != null ? RequestTokens.fillWatchEventTokens(context, tracker.getParams(), feedbackRequest) : "";
    }

    @Override
    protected String handleResponse(String response) {
        if (response != null) {
            Logger.i("Feedback submitted for offer " + feedbackRequest.getOfferId());
        } else {
            Logger.e("Feedback submission failed: " + error);
        }
        // The answer is returned as is; only these log lines act on it.
        return response;
    }
}
