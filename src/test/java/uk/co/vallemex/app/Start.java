package uk.co.vallemex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity as the launcher would and prints the page its WebView opened.
 * Run by name (see README.md); the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() {
        // The same intent a launcher tap sends, limited to this app's package.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("uk.co.vallemex.app");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Prints null when nothing was loaded, such as when capacitor.config.json has no
        // server.url.
        System.out.println("Page opened: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }
}
