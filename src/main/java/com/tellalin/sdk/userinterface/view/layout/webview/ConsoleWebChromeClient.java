/*
 * Routes a WebView's JavaScript console output, dialogs and permission requests through the SDK's
 * Logger, with no user interface. Console messages are logged and reported as handled. While
 * dialogs are off, alert, confirm and prompt calls are logged and answered at once without showing
 * anything. Camera and microphone requests are denied, and every other request goes to the default
 * WebChromeClient handling.
 */
package com.tellalin.sdk.userinterface.view.layout.webview;

import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.tellalin.sdk.debugging.Logger;

import java.util.ArrayList;
import java.util.List;

public class ConsoleWebChromeClient extends WebChromeClient {
    /**
     * Starts false and is not changed anywhere in this class, so each JavaScript dialog takes the
     * answer-without-UI branch in the three onJs handlers.
     */
    private boolean dialogsEnabled = false;

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Stays false only when the message or its text is null; true tells the WebView the
        // message was handled here.
        boolean result = false;
        if (consoleMessage != null && consoleMessage.message() != null) {
            Logger.d("FROM JS Console :: " + consoleMessage.message());
            // Messages containing "Uncaught ReferenceError" get only the short log line above,
            // without the source id and line number.
            if(!consoleMessage.message().contains("Uncaught ReferenceError")) {
                Logger.d("JS console " + consoleMessage.message() + (consoleMessage.sourceId() == null ? "" : " at " + consoleMessage.sourceId()) + ":" + consoleMessage.lineNumber());
            }
            result = true;
        }
        return result;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        Logger.d("JS alert" + message);
        if (dialogsEnabled == true) {
            return super.onJsAlert(view, url, message, result);
        }
        // Confirming lets the page's alert() call return right away, as if the user pressed OK.
        result.confirm();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        Logger.d("JS confirm " + message);
        if (dialogsEnabled == true) {
            return super.onJsConfirm(view, url, message, result);
        }
        // Cancelling makes the page's confirm() call return false, as if the user pressed Cancel.
        result.cancel();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        Logger.d("JS prompt " + message);
        if (dialogsEnabled == true) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        // Cancelling makes the page's prompt() call return null, the same result as a dismissed
        // prompt.
        result.cancel();
        return true;
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        try {
            // Collects the camera and microphone entries from the request, matched
            // case-insensitively; an empty or null resource array leaves it empty.
            List<String> grantableResources = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String[] requestedResources = request.getResources();
                if (requestedResources != null) {
                    for (String permission : requestedResources) {
                        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equalsIgnoreCase(permission) ||
                                PermissionRequest.RESOURCE_AUDIO_CAPTURE.equalsIgnoreCase(permission)) {
                            grantableResources.add(permission);
                        }
                    }
                }
            }

            // the page gets no camera or microphone: no user has agreed to it
            if (!grantableResources.isEmpty()) {
                // A request with one camera or microphone entry is denied in full, including any
                // other resources it also asked for.
                request.deny();
            } else {
                super.onPermissionRequest(request);
            }
        } catch (Throwable tr) {
            Logger.printStackTrace(tr);
            // On any failure while reading the request, the request goes to the default handling,
            // the same as one without camera or microphone.
            super.onPermissionRequest(request);
        }
    }
}
