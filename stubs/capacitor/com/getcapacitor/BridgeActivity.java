/*
 * Stand-in for Capacitor's com.getcapacitor.BridgeActivity, which can't be had here: a plain
 * Activity that shows the WebView of stubs/res/layout/bridge_main.xml, enables JavaScript as
 * Capacitor's bridge does, and whose load() loads the app's page from its assets. Capacitor's
 * plugins, local server and native bridge are not rebuilt.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.android.R;

public class BridgeActivity extends Activity {
    /**
     * Capacitor itself serves the page from a localhost address through its local server, not from
     * this file URL.
     */
    static final String PAGE = "file:///android_asset/public/index.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bridge_main);
        ((WebView) findViewById(R.id.webview)).getSettings().setJavaScriptEnabled(true);
        load();
    }

    protected void load() {
        ((WebView) findViewById(R.id.webview)).loadUrl(PAGE);
    }
}
