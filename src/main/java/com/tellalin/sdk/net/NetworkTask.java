package com.tellalin.sdk.net;

import android.content.Context;
import android.os.AsyncTask;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.exceptions.TellalinException;
import com.tellalin.sdk.utils.HttpClient;

/**
 * Base of the SDK's background requests. doInBackground runs doWork, whose default
 * work sends getPostData() to getUrl() with getRequestMethod() (GET unless a task says otherwise)
 * through HttpClient and hands the answer (null when the request failed, with the reason in error)
 * to handleResponse, whose result reaches onPostExecute on the main thread. Tasks that do
 * local work instead override doWork.
 */
public abstract class NetworkTask<P, Pr, R> extends AsyncTask<P, Pr, R> {

    /**
     * Passed to HttpClient with every request.
     */
    protected Context context;

    /**
     * Why the request failed, as the TellalinException message (an ErrorCode string); null while
     * the request has not failed.
     */
    protected String error;

    public NetworkTask(Context context) {
        this.context = context;
    }

    protected abstract String getUrl();

    protected RequestMethodType getRequestMethod() {
        return RequestMethodType.GET;
    }

    /**
     * Names the task in log lines.
     */
    protected String getName() {
        return getClass().getSimpleName();
    }

    /**
     * Turns the server's answer into the task's result. Runs in the background; the answer is
     * null when the request failed.
     */
    protected abstract R handleResponse(String response);

    /**
     * Sent as the body, or appended to the URL as-is for GET (see HttpClient.makeRequest).
     */
    protected String getPostData() {
        // Empty by default, so a GET adds nothing to the URL.
        return "";
    }

    @Override
    protected R doInBackground(P... params) {
        return doWork(params);
    }

    /**
     * The task's background work. By default: one request, its answer handed to
     * handleResponse.
     */
    protected R doWork(P... params) {
        // Stays null if the request throws, so handleResponse still runs and sees null on failure.
        String response = null;
        try {
            String url = getUrl();
            Logger.i(getName() + " requesting " + url);
            response = HttpClient.makeRequest(url, getPostData(), getRequestMethod(), context);
        } catch (TellalinException e) {
            Logger.printStackTrace(getName() + " failed", e);
            error = e.getMessage();
        }
        // Runs on the background thread, also after a failed request.
        return handleResponse(response);
    }

    @Override
    protected void onPostExecute(R result) {
        Logger.d(getName() + " finished");
    }
}
