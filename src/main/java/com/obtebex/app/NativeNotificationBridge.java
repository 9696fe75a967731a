/*
 * Lets the page in a WebView save its alert slots and mode: install registers this object under
 * NativeNotifications and keeps the WebView, which saveAlerts later needs to report the save's
 * outcome, so install must run before the page calls in. ClosureSyncService.saveUserAlerts does
 * the checking and storing, and its IllegalArgumentException becomes the false answer.
 */
package com.obtebex.app;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/** The page's way to the alert preferences, as window.NativeNotifications. */
public class NativeNotificationBridge {
    private final Activity activity;
    private WebView webView;

    public NativeNotificationBridge(Activity activity) {
        this.activity = activity;
    }

    public void install(WebView webView) {
        this.webView = webView;
        webView.addJavascriptInterface(this, "NativeNotifications");
    }

    /**
     * Answers false when the slots or the mode are refused, and nothing is saved; else true, and
     * the page's window.onAlertsSaved later receives the save's result.
     */
    @JavascriptInterface
    public boolean saveAlerts(String slotsJson, String mode) {
        try {
            ClosureSyncService.saveUserAlerts(activity, slotsJson, mode,
                saved -> activity.runOnUiThread(() -> webView.evaluateJavascript(
                    "window.onAlertsSaved && window.onAlertsSaved(" + saved + ")", null)));
            return true;
        } catch (IllegalArgumentException refused) {
            return false;
        }
    }
}
