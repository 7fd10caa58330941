/*
 * Wraps the web app in an activity that adapts to televisions and offers picture-in-picture on
 * other devices. onCreate detects a television once and caches it in televisionDevice; on
 * televisions it forces landscape, hides the system bars, tags the user agent, may load the TV
 * start page, and shows web fullscreen video over the decor view. On other devices the page asks
 * for picture-in-picture through the JavaScript bridge. If the screen is not in landscape, the
 * activity rotates first and enters picture-in-picture on the next landscape configuration change
 * or after a delay, whichever comes first. Every change of picture-in-picture mode is reported
 * back to the page through a JavaScript hook.
 */
package uk.co.vallemex.app;

import android.app.PictureInPictureParams;
import android.app.UiModeManager;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

import java.net.URI;

public class MainActivity extends BridgeActivity {
    private static final String TV_HOME_URL = "https://streaming.example/tv/";

    /**
     * Set once in onCreate and then only read; it decides every branch between television and
     * other devices.
     */
    private boolean televisionDevice;
    /**
     * Volatile because isPip reads it from the thread that runs JavaScript bridge calls, while the
     * mode-change callback writes it on the UI thread.
     */
    private volatile boolean pictureInPictureActive;
    /**
     * The fullscreen view is non-null only while it is attached to the decor view, and it is
     * always paired with customViewCallback.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private int originalSystemUiVisibility;
    private int originalOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	/**
	 * Set while waiting for a rotation to landscape. Whichever path clears it first (the
	 * configuration change or the delayed fallback) is the only one that enters
	 * picture-in-picture.
	 */
	private boolean enterPipAfterLandscape;
	private Rational pendingPipRatio;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        televisionDevice = isTelevisionDevice();
        originalOrientation = getRequestedOrientation();

        WebView webView = getBridge().getWebView();
        webView.addJavascriptInterface(new ValleMexBridge(), "ValleMexAndroid");
        if (televisionDevice) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            hideSystemUi(getWindow().getDecorView());
            String userAgent = webView.getSettings().getUserAgentString();
            // The marker is appended only once, so recreating the activity does not add a second
            // copy.
            if (userAgent == null || !userAgent.contains("ValleMexTV/1")) {
                webView.getSettings().setUserAgentString((userAgent == null ? "" : userAgent) + " ValleMexTV/1");
            }
            // Posted so that it runs after onCreate returns; getUrl is still null if nothing has
            // loaded yet, and then the TV start page is loaded.
            webView.post(this::openTvHomeIfNeeded);
        }
        webView.setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Fullscreen is declined on non-television devices: telling the callback at once
                // that the view is hidden makes the page leave fullscreen.
                if (!televisionDevice) {
                    if (callback != null) callback.onCustomViewHidden();
                    return;
                }
                // A second request while one view is shown hides the current one and drops the new
                // view instead of stacking both.
                if (customView != null) {
                    onHideCustomView();
                    return;
                }
                customView = view;
                customViewCallback = callback;
                originalOrientation = getRequestedOrientation();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

                FrameLayout decor = (FrameLayout) getWindow().getDecorView();
                originalSystemUiVisibility = decor.getSystemUiVisibility();
                hideSystemUi(decor);
                decor.addView(customView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onHideCustomView() {
                // Nothing to undo if no view is shown. On a television, landscape and hidden bars
                // stay as onCreate set them.
                if (customView == null) return;
                FrameLayout decor = (FrameLayout) getWindow().getDecorView();
                decor.removeView(customView);
                if (!televisionDevice) showSystemUi(decor);
                customView = null;
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                }
                if (!televisionDevice) setRequestedOrientation(originalOrientation);
            }
        });
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// This completes a rotation started in enterPictureInPictureFromWeb. Posting the call lets
		// the new layout settle before pipSourceRect measures the decor view.
		if (enterPipAfterLandscape && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			enterPipAfterLandscape = false;
			final Rational ratio = pendingPipRatio;
			getWindow().getDecorView().post(() -> actuallyEnterPip(ratio));
		}
	}

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        pictureInPictureActive = isInPictureInPictureMode;
        // Leaving picture-in-picture cancels any pending rotation-triggered entry and releases the
        // forced landscape.
        if (!isInPictureInPictureMode && !televisionDevice) {
			enterPipAfterLandscape = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        notifyWebPipChanged(isInPictureInPictureMode);
    }

    @Override
    public void onBackPressed() {
        if (customView != null) {
            WebChromeClient chromeClient = getBridge().getWebView().getWebChromeClient();
            if (chromeClient != null) {
                chromeClient.onHideCustomView();
                return;
            }
        }

        if (!televisionDevice) {
            super.onBackPressed();
            return;
        }

        // The page may consume Back itself. evaluateJavascript passes the result JSON-encoded,
        // such as "1" with its quotes, which is why contains is used. Any other result or an
        // exception in the page closes the task.
        getBridge().getWebView().evaluateJavascript(
                "(function(){try{return window.vpTvHandleBack&&window.vpTvHandleBack()?'1':'0';}catch(e){return '0';}})()",
                value -> {
                    if (value != null && value.contains("1")) return;
                    runOnUiThread(this::leaveApp);
                }
        );
    }

    private void leaveApp() {
        finishAndRemoveTask();
    }

    private void enterPictureInPictureFromWeb() {
        enterPictureInPictureFromWeb(16, 9);
    }

    private void enterPictureInPictureFromWeb(int width, int height) {
		// The same guard is repeated in actuallyEnterPip because that call may run later, after
		// the state has changed.
		if (televisionDevice || Build.VERSION.SDK_INT < Build.VERSION_CODES.O || isInPictureInPictureMode()) return;
		final Rational ratio = pipRatio(width, height);
		
		/* If the device is not in landscape, rotate to landscape first and enter PiP
		   once the rotation is reported, or after a short fallback delay. */
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			pendingPipRatio = ratio;
			enterPipAfterLandscape = true;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			// This is a fallback in case no landscape configuration change arrives within 280 ms,
			// for example when rotation is locked. The flag check stops a second entry if
			// onConfigurationChanged already ran.
			getWindow().getDecorView().postDelayed(() -> {
				if (enterPipAfterLandscape && !isInPictureInPictureMode()) {
					enterPipAfterLandscape = false;
					actuallyEnterPip(ratio);
				}
			}, 280);
			return;
		}
		actuallyEnterPip(ratio);
	}

	private void actuallyEnterPip(Rational ratio) {
		if (televisionDevice || Build.VERSION.SDK_INT < Build.VERSION_CODES.O || isInPictureInPictureMode()) return;
		// A null ratio falls back to 16:9.
		Rational pipRatio = ratio == null ? new Rational(16, 9) : ratio;
		PictureInPictureParams.Builder params = new PictureInPictureParams.Builder()
				.setAspectRatio(pipRatio)
				.setSourceRectHint(pipSourceRect());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.setSeamlessResizeEnabled(false);
		PictureInPictureParams pipParams = params.build();
		// The params are stored before entering the mode, so the system already has the ratio and
		// source hint when the transition starts.
		setPictureInPictureParams(pipParams);
		enterPictureInPictureMode(pipParams);
	}

    private Rational pipRatio(int width, int height) {
        // Non-positive sides default to 16 and 9. Sides are swapped so the ratio is at least 1 and
        // is capped at 2.39. For example, 9x16 becomes 16:9, and 300x100 (3.0) becomes 239:100.
        if (width <= 0) width = 16;
        if (height <= 0) height = 9;
        if (height > width) {
            int tmp = width;
            width = height;
            height = tmp;
        }
        float ratio = width / (float) height;
        if (ratio > 2.39f) return new Rational(239, 100);
        if (ratio < 0.41841003f) return new Rational(100, 239);
        return new Rational(width, height);
    }

	// Centered 16:9 area of the decor view, used as the PiP source rect hint.
	private Rect pipSourceRect() {
		View view = getWindow().getDecorView();
		// The sides are clamped to at least 1 so an unmeasured view still gives a non-empty rect.
		int viewWidth = Math.max(1, view.getWidth());
		int viewHeight = Math.max(1, view.getHeight());
		int pipWidth = viewWidth;
		// Example: on a 1080x2400 decor, the height is round(607.5)=608 and the top is
		// (2400-608)/2=896, giving 0,896,1080,1504. On a 2400x1080 decor, 1350 exceeds 1080, so
		// the width becomes 1920 and the left edge is 240.
		int pipHeight = Math.round(viewWidth * 9.0f / 16.0f);
		if (pipHeight > viewHeight) {
			pipHeight = viewHeight;
			pipWidth = Math.round(viewHeight * 16.0f / 9.0f);
		}
		int left = Math.max(0, (viewWidth - pipWidth) / 2);
		int top = Math.max(0, (viewHeight - pipHeight) / 2);
		return new Rect(left, top, left + pipWidth, top + pipHeight);
	}

    private void notifyWebPipChanged(boolean active) {
        // This can run before the bridge or web view exists; the page hook is optional, and errors
        // in it are swallowed inside the script.
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView == null) return;
        webView.evaluateJavascript(
                "(function(){try{if(window.vpAndroidPipChanged)window.vpAndroidPipChanged(" + (active ? "true" : "false") + ");}catch(e){}})()",
                null);
    }

    private void openTvHomeIfNeeded() {
        String currentUrl = getBridge().getWebView().getUrl();
        if (currentUrl == null || isSiteHome(currentUrl)) {
            getBridge().getWebView().loadUrl(TV_HOME_URL);
        }
    }

    private boolean isSiteHome(String url) {
        try {
            // Only an empty path, "/" or "/index.html" counts as the site home; any other path
            // keeps the current page.
            String path = URI.create(url).getPath();
            return path == null || path.isEmpty() || "/".equals(path) || "/index.html".equals(path);
        } catch (Exception ex) {
            // If the URL cannot be parsed, a plain string check on the site prefix and the absence
            // of "/tv" decides instead.
            return url.startsWith("https://streaming.example") && !url.contains("/tv");
        }
    }

    private boolean isTelevisionDevice() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // There are three independent signals: the television UI mode, a leanback or vendor TV
        // system feature, or a model name starting with "AFT".
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        PackageManager pm = getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || pm.hasSystemFeature("amazon.hardware.fire_tv")) {
            return true;
        }
        String model = Build.MODEL != null ? Build.MODEL : "";
        return model.startsWith("AFT");
    }

    private void hideSystemUi(View decorView) {
        // From Android R the insets controller hides the bars, and a swipe shows them only
        // briefly. Older versions use sticky immersive flags on the decor view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
            return;
        }
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void showSystemUi(View decorView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(true);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            }
            return;
        }
        // Before Android R this restores the flags saved by onShowCustomView instead of clearing
        // them.
        decorView.setSystemUiVisibility(originalSystemUiVisibility);
    }

    /**
     * JavaScript calls these methods off the UI thread, so anything touching the activity is moved
     * onto it with runOnUiThread. canPip uses the same television and API-level conditions that
     * the entry methods check.
     */
    private final class ValleMexBridge {
        @JavascriptInterface
        public boolean canPip() {
            return !televisionDevice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        }

        @JavascriptInterface
        public boolean isPip() {
            return pictureInPictureActive;
        }

        @JavascriptInterface
        public void enterPip() {
            runOnUiThread(MainActivity.this::enterPictureInPictureFromWeb);
        }

        @JavascriptInterface
        public void enterPip(int width, int height) {
            runOnUiThread(() -> enterPictureInPictureFromWeb(width, height));
        }

        @JavascriptInterface
        public void exitApp() {
            runOnUiThread(MainActivity.this::leaveApp);
        }
    }
}
