/*
 * Runs as an AsyncTask. doInBackground opens the connection through connect, streams the body into
 * the target file in 8 KB chunks, and returns the path, or null with the reason kept in the error
 * field. onPostExecute uses the result to choose between onComplete and onError. The error field
 * is written on the worker thread and read on the main thread only after the background work ends.
 * connect is static and package-visible, so it can open a connection without a task.
 */
package com.tellalin.sdk.net;

import android.content.Context;
import android.os.AsyncTask;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.utils.CacheFileUtils;
import com.tellalin.sdk.utils.HttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file into the cache folder dirName (created if missing; "" is the cache base
 * itself) under fileName. The listener hears the progress in percent while the size is known,
 * then gets the local path, or the failure reason, on the main thread. A failed download leaves no
 * file behind.
 */
public class AttachmentDownloader extends AsyncTask<Void, Double, String> {

    public interface DownloadListener {
        void onProgress(double progress);

        void onError(Object error);

        void onComplete(Object filePath);
    }

    private final Context context;
    private final String url;
    private final String fileName;
    private final String dirName;
    private final DownloadListener listener;
    /**
     * Set only in the catch block. Both the finally cleanup and onPostExecute rely on it staying
     * null after a successful download.
     */
    private String error;

    public AttachmentDownloader(Context context, String url, String fileName, String dirName, DownloadListener listener) {
        this.context = context;
        this.url = url;
        this.fileName = fileName;
        this.dirName = dirName;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        // The target is resolved before connecting so that the finally block can delete it if the
        // download fails.
        File targetFile = new File(CacheFileUtils.getOrCreateFolder(context, dirName), fileName);
        HttpURLConnection conn = null;
        OutputStream os = null;
        try {
            conn = connect(context, url);
            // This is -1 when the server sends no length, and then no progress is published.
            long total = conn.getContentLength();
            long received = 0;
            InputStream is = conn.getInputStream();
            os = new FileOutputStream(targetFile);
            byte[] buffer = new byte[8192];
            int length;
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
                received += length;
                if (total > 0) {
                    // Percent as a double. For example, 4096 of 16384 bytes gives 25.0, and the
                    // value reaches 100.0 when received equals total.
                    publishProgress(received * 100.0 / total);
                }
            }
            // Closing here makes a write failure count as a failed download. Setting os to null
            // then stops the finally block from closing it again.
            os.close();
            os = null;
            Logger.d("Downloaded " + url + " to " + targetFile);
            return targetFile.getAbsolutePath();
        } catch (Exception e) {
            Logger.printStackTrace("Download failed", e);
            error = "Download of " + url + " failed: " + e;
            return null;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
            }
            // Disconnecting also closes the response stream.
            if (conn != null) {
                conn.disconnect();
            }
            // This runs after the stream is closed, so the file is no longer held open when it is
            // deleted.
            if (error != null) {
                CacheFileUtils.deleteFile(targetFile);
            }
        }
    }

    /**
     * Opens the url with the stored timeouts; a response code other than success is thrown.
     */
    static HttpURLConnection connect(Context context, String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setReadTimeout(Store.getInstance(context).getHttpTimeout());
        conn.setConnectTimeout(Store.getInstance(context).getHttpTimeout());
        // getResponseCode sends the request, and HttpClient.isSuccessCode decides whether the
        // response counts as success.
        int responseCode = conn.getResponseCode();
        if (!HttpClient.isSuccessCode(responseCode)) {
            // On failure the connection is closed here and nothing is returned. In doInBackground
            // conn then stays null, so its finally block skips the disconnect.
            conn.disconnect();
            throw new IOException("response code " + responseCode);
        }
        return conn;
    }

    @Override
    protected void onProgressUpdate(Double... values) {
        // Each publishProgress call passes exactly one value, so values[0] holds it.
        listener.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(String filePath) {
        // A null path means doInBackground failed, and in that case error holds the reason.
        if (filePath != null) {
            listener.onComplete(filePath);
        } else {
            listener.onError(error);
        }
    }
}
