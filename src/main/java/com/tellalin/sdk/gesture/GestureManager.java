/*
 * Downloads a zip of gesture templates, images and a sound into the cache folder and loads the
 * templates as a GestureLibrary, then parses JSON items keyed by a start id. activate picks the
 * item whose time window covers the given id, starts its timeout and lays a web view (showing the
 * gesture's gif) and a gesture overlay over the parent view, with background audio. A drawn
 * gesture, or the timeout, yields one result: a gif, a tracker request and a listener call, then a
 * one-second timer calls reset, which tears the layer down. The library must finish loading before
 * init succeeds, and the listener must be set before init, since most calls use it without a null
 * check.
 */
package com.tellalin.sdk.gesture;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.net.AttachmentDownloader;
import com.tellalin.sdk.net.TrackerRequest;
import com.tellalin.sdk.utils.StringUtils;
import com.tellalin.sdk.utils.CacheFileUtils;
import com.tellalin.sdk.utils.CountDownTimer;
import com.tellalin.sdk.utils.Validator;
import com.tellalin.sdk.utils.ZipExtractor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * activeItem, timer, gestureLayer, webView and mediaPlayer are shared by activate, the timers'
 * callbacks and the overlay's gesture callback, and reset is the one place that clears them all.
 */
@RequiresApi(api = Build.VERSION_CODES.DONUT)
public class GestureManager {

    private ViewGroup parentView;
    private GestureListener listener;

    /**
     * Keys are start ids parsed from the JSON keys; findItem removes an entry when it matches, so
     * each item can be activated once per init.
     */
    private Hashtable<Long, GestureItem> gestureItems;
    private Hashtable<Long, GestureItem> completedItems;
    /**
     * Non-null from a successful activate until reset; isActive reports exactly this.
     */
    private GestureItem activeItem;
    /**
     * Holds either the item's timeout timer or, after a result, the one-second timer that ends the
     * session.
     */
    private CountDownTimer timer;
    private RelativeLayout gestureLayer;
    private WebView webView;
    /**
     * Stops destroyWebView from running its teardown twice on the same web view.
     */
    private boolean webViewDestroyed;
    private MediaPlayer mediaPlayer;
    private GestureLibrary gestureLibrary;
    private String reportToken;

    /**
     * Example: an item keyed 10000 with tmot 5000 gets a window of 10000 to 16999 in findItem, so
     * activate(12000) selects it. Calling again while active replaces activeItem and restarts the
     * timeout, but attachGestureLayer keeps the layer already shown.
     */
    public void activate(long itemId) {
        GestureItem item = findItem(itemId);
        if (item != null) {
            if (listener != null) {
                Logger.i("IMMERSIONlistening for gesture: " + item.gestureName);
                listener.onListening();
            }
            activeItem = item;

            // The timeout starts even if attaching is skipped for a missing parent, so such an
            // item still ends in a failure and a reset.
            startTimeout(activeItem);
            attachGestureLayer(activeItem);
        }
    }

    /**
     * Runs through AttachmentDownloader.execute; until onComplete has extracted and loaded the
     * library, gestureLibrary stays null and init reports onInitFailed.
     */
    public void loadGestureLibrary(final Context context, String gesturesUrl) {
        final String cacheDir = context.getCacheDir() + "/pkt_gestures";

        AttachmentDownloader libraryInitializer = new AttachmentDownloader(context, gesturesUrl, "pkt_gestures_data.zip", "", new AttachmentDownloader.DownloadListener() {
            @Override
            public void onProgress(double progress) {

            }

            @Override
            public void onError(Object errorReason) {
                // logFailure prints a fixed message; the reason itself is not logged.
                logFailure((String) errorReason);
            }

            private void extractZip(String targetFile) {

                ZipExtractor zipExtractor = new ZipExtractor(targetFile, cacheDir);
                try {
                    zipExtractor.extract();
                    // The zip is expected to hold gestures_data/gestures plus the gif and mp3
                    // files that loadImage and attachGestureLayer read from the same folder.
                    gestureLibrary = GestureLibraries.fromFile(cacheDir + "/gestures_data/gestures");

                    // A failed load is only logged; init calls load() again and fails if it still
                    // returns false.
                    if (!gestureLibrary.load())
                        Logger.e("failed to load gesture library!");

                } catch (Exception ex) {
                    Logger.printStackTrace("failed to load gesture library!", ex);
                }

                // delete file from cache
                File file = new File(targetFile);
                // The downloaded zip is deleted whether or not extraction worked; the extracted
                // files stay in the cache.
                if (file.exists()) {
                    CacheFileUtils.deleteFile(file);
                }
            }

            @Override
            public void onComplete(Object targetFileObject) {
                extractZip((String) targetFileObject);
            }

            private void logFailure(String errorReason) {
                Logger.e("failed to initialize library!");
            }

        });
        libraryInitializer.execute();
    }

    public void setParentView(ViewGroup parentView) {
        this.parentView = parentView;
    }

    public void setListener(GestureListener listener) {
        this.listener = listener;
    }

    /**
     * gestureItems is cleared first, so any failed init leaves nothing to activate. Data that
     * parses but has no "gt" object still calls onInitialized, yet every later activate finds no
     * item.
     */
    public void init(String data, String reportToken) {
        gestureItems = null;
        if (gestureLibrary == null || !gestureLibrary.load()) {
            listener.onInitFailed("gesture library in not loaded, failed to init gestures!");
        } else if (Validator.isUsableString(data)) {
            try {
                JSONObject jObj = new JSONObject(data);
                JSONObject parsedObj = jObj.optJSONObject("gt");
                if (parsedObj != null) {
                    gestureItems = parseItems(parsedObj);
                    // Recreated on every successful parse, dropping items completed under earlier
                    // data.
                    completedItems = new Hashtable<>();
                }
                this.reportToken = reportToken;
                listener.onInitialized();
            } catch (Throwable e) {
                Logger.printStackTrace(e);
                listener.onInitFailed("failed to initialize gestures!");
            }
        } else {
            listener.onInitFailed("no gesture data, failed to init gestures!");
        }
    }

    public boolean isActive() {
        return activeItem != null;
    }

    /**
     * Interception keeps the touches used for drawing from reaching the views below, and the
     * multiple stroke type lets one gesture span several strokes before onGesturePerformed fires.
     */
    private GestureOverlayView createOverlayView(Context context, GestureOverlayView.OnGesturePerformedListener listener) {

        GestureOverlayView gestureOverlayView = new GestureOverlayView(context);
        gestureOverlayView.setEventsInterceptionEnabled(true);
        gestureOverlayView.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);
        gestureOverlayView.setOrientation(GestureOverlayView.ORIENTATION_VERTICAL);
        gestureOverlayView.addOnGesturePerformedListener(listener);

        return gestureOverlayView;
    }

    private WebView createWebView(Context context) {
        WebView verificationWebView = new WebView(context);
        // The transparent background lets the parent show around the gif.
        verificationWebView.setFocusableInTouchMode(false);

        verificationWebView.setBackgroundColor(Color.TRANSPARENT);
        return verificationWebView;
    }

    /**
     * A key that is not a number makes Long.parseLong throw, which init catches and reports as
     * onInitFailed; values that are not objects are skipped. Missing "tmot" gives 5000 and missing
     * strings give empty strings.
     */
    private Hashtable<Long, GestureItem> parseItems(JSONObject obj) {
        Hashtable<Long, GestureItem> itemsHashtable = new Hashtable<>();
        for (Iterator<String> iterator = obj.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            JSONObject currentObject = obj.optJSONObject(key);
            if (currentObject != null) {
                GestureItem gesture = new GestureItem();
                gesture.itemId = Long.parseLong(key);
                gesture.gestureName = currentObject.optString("atp");
                gesture.message = currentObject.optString("msg");
                gesture.timeoutMillis = currentObject.optLong("tmot", 5000);
                gesture.successTrackerUrl = currentObject.optString("success_tracker");
                gesture.failureTrackerUrl = currentObject.optString("failure_tracker");
                itemsHashtable.put(gesture.itemId, gesture);
            }
        }
        return itemsHashtable;
    }


    /**
     * In a session the order is onListening, at most one of onSuccess or onFailure, then onStopped
     * from reset.
     */
    public interface GestureListener {
        void onListening();

        void onSuccess(String label);

        // when the gesture session ends
        void onStopped();

        // on wrong gesture or timeout
        void onFailure(String label);

        void onInitialized();

        void onInitFailed(String message);
    }

    /**
     * resultCode 0 is a failure and 1 a success; any other value is stored and still schedules
     * reset, but shows nothing and calls no listener.
     */
    private void showResult(int resultCode) {
        // An item shows one result: a gesture made while it shows changes nothing.
        if (activeItem != null && activeItem.result == -1) {
            // The application's context supplies the cache folder and sends the tracker, since no
            // web view exists when attaching was skipped for a missing parent.
            Context context = AdManager.getInstance().getApplicationContext();
            String cacheDir = context.getCacheDir() + "/pkt_gestures";
            activeItem.result = resultCode;
            String trackerUrl = null;
            if (activeItem.result == 0) {
                loadImage(webView, cacheDir + "/gestures_data/wrong.gif");
                trackerUrl = activeItem.failureTrackerUrl;
                listener.onFailure(activeItem.gestureName);
            } else if (activeItem.result == 1) {
                loadImage(webView, cacheDir + "/gestures_data/banana.gif");
                trackerUrl = activeItem.successTrackerUrl;
                listener.onSuccess(activeItem.gestureName);
            }

            if (StringUtils.isValidString(trackerUrl)) {
                new TrackerRequest(context, trackerUrl, reportToken).execute();
            }

            // Cancelling the item's timeout stops its onTick from firing showResult again, and the
            // new timer calls reset after 1000 ms so the result gif stays visible until then.
            timer.cancel();
            timer = new CountDownTimer(1000, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    reset();
                }
            };
            timer.start();
        }
    }

    //Recognizing Gestures
    private void recognizeGesture(Gesture gesture) {
        // A gesture can arrive after reset has cleared the item but before the overlay is gone.
        if (activeItem == null) {
            Logger.e("no active gesture, failed to process!");
            return;
        }

        ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);

        // Only the first prediction is checked; if it scores 1.0 or less nothing happens, and the
        // user can draw again until the timeout.
        if (predictions.size() > 0 && predictions.get(0).score > 1.0) {
            String gestureName = predictions.get(0).name;
            // The match ignores case, so a prediction named "Circle" passes for an item named
            // "circle".
            int resultCode = activeItem.gestureName.equalsIgnoreCase(gestureName) ? 1 : 0;
            showResult(resultCode);

        }
    }

    /**
     * On KitKat and below the web view is only cleared, blanked and paused, not destroyed.
     */
    private void destroyWebView(WebView webView) {
        // webViewDestroyed is cleared when attachGestureLayer makes a new web view.
        if (webView != null && !webViewDestroyed) {

            webView.clearHistory();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.loadUrl("about:blank");
            webView.onPause();
            webView.removeAllViews();
            webView.destroyDrawingCache();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
                webView.destroy();

            // Clearing the field lets the next attachGestureLayer create a fresh web view.
            this.webView = null;
            webViewDestroyed = true;
        }
    }

    private void loadImage(WebView webView, String url) {
        // Without a parent view no web view was made, so there is nowhere to show the image.
        if (webView == null)
            return;
        // The path is HTML-encoded before it goes into the img src, and the table centres the
        // image both ways.
        String templateString = "<html><body> <table width='100%' height='100%'> <tr> <td align='center' valign='center'> <img src='" + TextUtils.htmlEncode(url) + "'> </td> </tr> </table></body></html>";

        webView.loadDataWithBaseURL("file:///", templateString, "text/html", null, null);
    }


    /**
     * Example: after findItem an item with tmot 5000 has a timeoutMillis of 7000, so the first
     * tick whose remaining value is 1000 or less calls showResult(0); that replaces this timer, so
     * its onFinish does not run and reset follows one second later.
     */
    private void startTimeout(final GestureItem item) {
        // An earlier item's timer is cancelled, so it cannot end this item early.
        cancelTimer();
        timer = new CountDownTimer(item.timeoutMillis, 100) {

            @Override
            public void onTick(long l) {
                if (l <= 1000) {
                    showResult(0);
                }

            }

            @Override
            public void onFinish() {
                reset();
            }
        };
        timer.start();
    }

    /**
     * The first key found whose window holds itemId wins; Hashtable gives no enumeration order, so
     * for overlapping windows which item matches is not fixed.
     */
    private GestureItem findItem(long itemId) {
        GestureItem item = null;
        if (gestureItems != null && gestureItems.size() >= 1) {
            for (Enumeration<Long> e = gestureItems.keys(); e.hasMoreElements(); ) {
                Long startId = e.nextElement();

                long itemTimeout = 2000;
                GestureItem gestureItem = gestureItems.get(startId);
                // The item's own timeout plus 2000 ms sets both the window width and, through the
                // line below, the timeout startTimeout uses.
                itemTimeout = gestureItem.timeoutMillis + itemTimeout;

                if (itemId >= startId && (itemId < (startId + itemTimeout))) {
                    item = gestureItem;
                    item.timeoutMillis = itemTimeout;
                    gestureItems.remove(startId);
                    // The loop ends right after removing, so enumeration does not go on over the
                    // changed table.
                    break;
                }
            }
        }
        return item;
    }


    /**
     * Runs both after a shown result and when a timeout ends without one; onStopped is called even
     * when no item was active.
     */
    private void reset() {
        if (activeItem != null) {
            completedItems.put(activeItem.itemId, activeItem);
            activeItem = null;
        }

        listener.onStopped();
        cancelTimer();
        removeGestureLayer();

        // A player that finished or failed to prepare is released too; only a playing one is
        // stopped first.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Adds a full-size layer to the parent with the web view first and the overlay on top, so the
     * overlay takes the touches while the gif shows through.
     */
    private void attachGestureLayer(GestureItem gestureItem) {
        if (gestureLayer != null) {
            Logger.i("attachGestureListenerWithItem: listener is already added!");
            return;
        }

        if (parentView == null || parentView.getContext() == null) {
            Logger.e("attachGestureListenerWithItem: parent or context not available!");
            return;
        }

        gestureLayer = new RelativeLayout(parentView.getContext());
        parentView.addView(gestureLayer, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // webView is null after each removeGestureLayer, so a new one is normally made for each
        // session.
        if (webView == null) {
            webView = createWebView(parentView.getContext());
            webViewDestroyed = false;
            gestureLayer.addView(webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        String cacheDir = webView.getContext().getCacheDir() + "/pkt_gestures";
        // The gif is looked up by the item's gesture name, so each name in the data needs a
        // matching file in the zip.
        loadImage(webView, cacheDir + "/gestures_data/" + gestureItem.gestureName + ".gif");

        GestureOverlayView overlayView = createOverlayView(parentView.getContext(), new GestureOverlayView.OnGesturePerformedListener() {
            @Override
            public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
                recognizeGesture(gesture);
            }
        });
        gestureLayer.addView(overlayView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        try {
            // A player left from before is stopped and released before the new one is made.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(cacheDir + "/gestures_data/bg_humm.mp3");
            // prepare is synchronous; if it throws, the IOException is only logged and the gesture
            // layer stays without sound.
            mediaPlayer.prepare();
            mediaPlayer.start();

        } catch (IOException ex) {
            Logger.printStackTrace(ex);
        }
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * If parentView is null the layer and web view stay attached and gestureLayer is left set, so
     * a later attachGestureLayer returns early.
     */
    private void removeGestureLayer() {
        if (gestureLayer == null) {
            Logger.i("removeGestureListener: listener is not added!");
            return;
        }

        if (parentView == null) {
            Logger.i("removeGestureListener: parent is not available!");
            return;
        }

        // The web view is detached and destroyed before the layer holding it is removed from the
        // parent.
        gestureLayer.removeView(webView);
        destroyWebView(webView);
        webView = null;

        parentView.removeView(gestureLayer);
        gestureLayer = null;
    }

    private class GestureItem {
        long itemId;
        String gestureName;
        String message;
        /**
         * -1 means no result yet, which lets showResult act once; 0 is failure and 1 success.
         */
        int result = -1;
        long timeoutMillis;
        String successTrackerUrl;
        String failureTrackerUrl;
    }
}
