// Stand-in for Capacitor's BridgeWebChromeClient: Capacitor's Android library can't be built here
// (it needs Gradle and Android's build plugin), so this holds only what MainActivity calls: the
// (Bridge) constructor, with WebChromeClient's own behaviour.
package com.getcapacitor;

import android.webkit.WebChromeClient;

public class BridgeWebChromeClient extends WebChromeClient {
    public BridgeWebChromeClient(Bridge bridge) {
    }
}
