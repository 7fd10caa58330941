// Stand-in for Capacitor's Bridge: Capacitor's Android library can't be built here (it needs
// Gradle and Android's build plugin), so this holds only what MainActivity calls. It creates the
// WebView and opens the start page given as server.url in the app's capacitor.config.json.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Bridge {
    private final WebView webView;

    public Bridge(Activity activity) {
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new BridgeWebChromeClient(this));
        String startUrl = readStartUrl(activity);
        if (startUrl != null) webView.loadUrl(startUrl);
    }

    public WebView getWebView() {
        return webView;
    }

    private static String readStartUrl(Activity activity) {
        try (InputStream in = activity.getAssets().open("capacitor.config.json")) {
            JSONObject server = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .optJSONObject("server");
            return server == null ? null : server.optString("url", null);
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
