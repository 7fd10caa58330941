/*
 * Robolectric tests drive MainActivity through its launcher intent, the WebView its bridge
 * creates, that WebView's chrome client, back presses and the page's "ValleMexAndroid" JavaScript
 * object. The Recorder shadow captures each picture-in-picture request and each
 * finishAndRemoveTask call, and the helpers reach page methods by reflection, then run the main
 * looper so posted work has taken effect. A TV is simulated by the leanback feature, the
 * television UI mode, the Fire TV feature or a device model, each set before launch(). Delayed
 * picture-in-picture entry is checked by advancing the looper clock with waitMs.
 */
package uk.co.vallemex.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.Rational;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Installing Recorder here makes every activity built in these tests use it, which is what lets
 * recorder() cast Shadow.extract's result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.Recorder.class)
public class MainActivityTest {
    /**
     * The bridge loads server.url from the app's capacitor.config.json asset, so the phone test
     * expects that value to equal SITE.
     */
    private static final String SITE = "https://streaming.example";
    private static final String TV_HOME = SITE + "/tv/";

    /** Records what MainActivity hands to enterPictureInPictureMode and finishAndRemoveTask. */
    @Implements(Activity.class)
    public static class Recorder extends ShadowActivity {
        /**
         * One entry per enterPictureInPictureMode call, added before the platform sees it, so
         * ratio() can insist on exactly one.
         */
        final List<PictureInPictureParams> pips = new ArrayList<>();
        /**
         * Only finishAndRemoveTask sets this; a plain finish() leaves it false, which is how the
         * phone back test tells the two exits apart.
         */
        boolean taskRemoved;

        @Implementation
        @Override
        protected boolean enterPictureInPictureMode(PictureInPictureParams params) {
            pips.add(params);
            // Calling through keeps ShadowActivity's behaviour, so isInPictureInPictureMode()
            // reports true afterwards.
            return super.enterPictureInPictureMode(params);
        }

        @Implementation
        @Override
        protected void finishAndRemoveTask() {
            taskRemoved = true;
            super.finishAndRemoveTask();
        }
    }

    /**
     * Replaced by every launch(); the portrait rotation test sends its configuration change
     * through it, so it must belong to the activity under test.
     */
    private ActivityController<MainActivity> controller;

    private static PackageManager packages() {
        return RuntimeEnvironment.getApplication().getPackageManager();
    }

    private static Intent launcher(String category) {
        // Restricting resolution to this package makes resolveActivity return the app's own
        // manifest entry for the category.
        return new Intent(Intent.ACTION_MAIN).addCategory(category).setPackage("uk.co.vallemex.app");
    }

    private static void makeTv(boolean tv) {
        shadowOf(packages()).setSystemFeature(PackageManager.FEATURE_LEANBACK, tv);
    }

    private MainActivity launch() {
        // setup() runs create, start, resume and visible, so the start page is loaded before the
        // test looks at it.
        controller = Robolectric.buildActivity(MainActivity.class, launcher(Intent.CATEGORY_LAUNCHER)).setup();
        return controller.get();
    }

    private static WebView web(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    private static Recorder recorder(MainActivity activity) {
        return Shadow.extract(activity);
    }

    /** Calls a method of the page's ValleMexAndroid object, as the page's JavaScript does. */
    private static Object page(MainActivity activity, String name, Object... args) throws Exception {
        // Methods are matched by name and argument count, so enterPip() and enterPip(width,
        // height) are told apart by arity; boxed Integer arguments are unboxed by invoke. The
        // idle() afterwards runs tasks posted for now but not delayed ones.
        Object bridge = shadowOf(web(activity)).getJavascriptInterface("ValleMexAndroid");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length
                    && method.isAnnotationPresent(JavascriptInterface.class)) {
                method.setAccessible(true);
                Object result = method.invoke(bridge, args);
                shadowOf(getMainLooper()).idle();
                return result;
            }
        }
        // A name or arity with no annotated match fails the test here.
        throw new NoSuchMethodException(name);
    }

    private static void waitMs(long ms) {
        // Moving the clock forward runs delayed tasks that fall due, which lets tests land exactly
        // on the 280 ms mark.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static boolean barsHidden(MainActivity activity) {
        // Hidden means neither status nor navigation bars appear among the requested visible
        // types, so the masked value must be 0.
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        return (activity.getWindow().getInsetsController().getRequestedVisibleTypes() & bars) == 0;
    }

    private static Rational ratio(MainActivity activity) {
        // Fails if the activity asked for picture-in-picture twice or not at all.
        assertEquals(1, recorder(activity).pips.size());
        return recorder(activity).pips.get(0).getAspectRatio();
    }

    @Test
    public void phoneLaunchOpensTheConfiguredSiteWithThePageInterface() {
        assertEquals(MainActivity.class.getName(),
                packages().resolveActivity(launcher(Intent.CATEGORY_LAUNCHER), 0).activityInfo.name);
        MainActivity activity = launch();

        assertEquals(SITE, web(activity).getUrl());
        assertNotNull(shadowOf(web(activity)).getJavascriptInterface("ValleMexAndroid"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // Phones keep the default agent, without the TV marker.
        assertFalse(web(activity).getSettings().getUserAgentString().contains("ValleMexTV/1"));
        assertEquals("ValleMex", activity.getString(R.string.app_name));
    }

    @Test
    public void tvLaunchGoesLandscapeHidesBarsMarksTheUserAgentAndOpensTvHome() {
        makeTv(true);
        assertEquals(MainActivity.class.getName(),
                packages().resolveActivity(launcher(Intent.CATEGORY_LEANBACK_LAUNCHER), 0).activityInfo.name);
        MainActivity activity = launch();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(barsHidden(activity));
        assertEquals(RoboWebSettings.getDefaultUserAgent() + " ValleMexTV/1",
                web(activity).getSettings().getUserAgentString());
        assertEquals(TV_HOME, web(activity).getUrl());

        // When the default agent already carries the marker, it must not be appended again; the
        // override is cleared before asserting so a failure cannot leak it into later tests.
        RoboWebSettings.setDefaultUserAgentOverride("Agent ValleMexTV/1");
        String userAgent = web(launch()).getSettings().getUserAgentString();
        RoboWebSettings.setDefaultUserAgentOverride(null);
        assertEquals("Agent ValleMexTV/1", userAgent);
    }

    @Test
    public void eachTvSignalAloneMakesATv() throws Exception {
        // A plain phone can use picture-in-picture; each TV signal below is set alone, checked,
        // and reset before the next.
        assertTrue((Boolean) page(launch(), "canPip"));

        UiModeManager uiMode = (UiModeManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertFalse((Boolean) page(launch(), "canPip"));
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);

        for (String feature : new String[] {PackageManager.FEATURE_LEANBACK, "amazon.hardware.fire_tv"}) {
            shadowOf(packages()).setSystemFeature(feature, true);
            assertFalse(feature, (Boolean) page(launch(), "canPip"));
            shadowOf(packages()).setSystemFeature(feature, false);
        }

        ShadowBuild.setModel("AFTMM");
        assertFalse((Boolean) page(launch(), "canPip"));
    }

    @Test
    public void tvHomeReplacesOnlyAMissingOrRootStartPage() {
        makeTv(true);
        // Pairs of loaded URL and expected shown URL: nothing loaded, the root index.html and an
        // unparsable path all become TV_HOME, while a path ending in /tv or any other page is
        // kept.
        String[][] startAndShown = {
                {null, TV_HOME},
                {SITE + "/index.html", TV_HOME},
                {SITE + "/not a uri", TV_HOME},
                {SITE + "/not a uri/tv", SITE + "/not a uri/tv"},
                {SITE + "/watch/7", SITE + "/watch/7"},
        };
        for (String[] pair : startAndShown) {
            // Only create() runs here, so the URL loaded below replaces the bridge's start page
            // before start and resume, after which the shown URL is checked.
            controller = Robolectric.buildActivity(MainActivity.class).create();
            WebView webView = web(controller.get());
            webView.loadUrl(pair[0]);
            controller.start().resume().visible();
            assertEquals(pair[0], pair[1], webView.getUrl());
        }
    }

    @Test
    public void webFullscreenShowsOverTheWindowOnTvsOnlyAndASecondRequestTearsDown() {
        makeTv(true);
        MainActivity activity = launch();
        WebChromeClient chrome = web(activity).getWebChromeClient();
        // Counters of teardown callbacks: index 0 for video, index 1 for second.
        int[] hidden = {0, 0};
        View video = new View(activity);

        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertSame(activity.getWindow().getDecorView(), video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(barsHidden(activity));
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(1, hidden[0]);

        View second = new View(activity);
        // A second request while one view is showing tears both down: video's callback runs a
        // second time and second is never attached.
        chrome.onShowCustomView(video, () -> hidden[0]++);
        chrome.onShowCustomView(second, () -> hidden[1]++);
        assertNull(video.getParent());
        assertNull(second.getParent());
        assertEquals(2, hidden[0]);

        makeTv(false);
        MainActivity phone = launch();
        // Phones refuse web fullscreen by calling the callback at once instead of attaching the
        // view.
        web(phone).getWebChromeClient().onShowCustomView(second, () -> hidden[1]++);
        assertNull(second.getParent());
        assertEquals(1, hidden[1]);
    }

    @Test
    public void backLeavesFullscreenFirstThenAsksTheTvPageAndIsOrdinaryOnPhones() {
        MainActivity phone = launch();
        // On a phone, back is an ordinary finish, not a task removal.
        phone.onBackPressed();
        assertTrue(phone.isFinishing());
        assertFalse(recorder(phone).taskRemoved);

        makeTv(true);
        MainActivity activity = launch();
        ShadowWebView page = shadowOf(web(activity));
        View video = new View(activity);
        web(activity).getWebChromeClient().onShowCustomView(video, () -> { });

        // While fullscreen, back only leaves it and sends nothing to the page.
        activity.onBackPressed();
        assertNull(video.getParent());
        assertNull(page.getLastEvaluatedJavascript());

        activity.onBackPressed();
        assertTrue(page.getLastEvaluatedJavascript().contains("window.vpTvHandleBack()"));
        // The page answers with a JSON string; "1" means it handled back, so the activity stays,
        // while "0" below makes it remove the task.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertTrue(recorder(activity).taskRemoved);
    }

    @Test
    @Config(qualifiers = "land")
    public void pageEntersPipAtSixteenByNineOnceInLandscapeAndNeverOnTv() throws Exception {
        MainActivity activity = launch();
        // supportsPictureInPicture is called by reflection to confirm the manifest declares
        // picture-in-picture support.
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(
                packages().getActivityInfo(activity.getComponentName(), 0), "supportsPictureInPicture"));
        assertTrue((Boolean) page(activity, "canPip"));

        // The second call must be ignored, and with no size the ratio is 16:9.
        page(activity, "enterPip");
        page(activity, "enterPip");
        assertEquals(new Rational(16, 9), ratio(activity));
        assertTrue(activity.isInPictureInPictureMode());

        MainActivity wide = launch();
        // 3840/1600 is 2.4, wider than the 2.39:1 limit Android allows for picture-in-picture, so
        // the test expects 239/100.
        page(wide, "enterPip", 3840, 1600);
        assertEquals(new Rational(239, 100), ratio(wide));

        makeTv(true);
        MainActivity tv = launch();
        assertFalse((Boolean) page(tv, "canPip"));
        page(tv, "enterPip");
        assertTrue(recorder(tv).pips.isEmpty());
    }

    @Test
    public void portraitPipRotatesAndEntersOnceOnTheLandscapeConfiguration() throws Exception {
        MainActivity activity = launch();
        // A portrait size requests landscape first and holds the entry back until the
        // configuration turns.
        page(activity, "enterPip", 1080, 1920);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(recorder(activity).pips.isEmpty());

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        shadowOf(getMainLooper()).idle();
        // The same instance must survive the rotation, so the activity handles the change instead
        // of being recreated.
        assertSame(activity, controller.get());
        // Rational reduces, so 1920/1080 equals 16/9; the 300 ms wait then shows that the pending
        // fallback was cancelled.
        assertEquals(new Rational(1920, 1080), ratio(activity));
        waitMs(300);
        assertEquals(1, recorder(activity).pips.size());
    }

    @Test
    public void portraitPipEntersAfter280MsWithoutALandscapeConfiguration() throws Exception {
        MainActivity activity = launch();
        // Without the land qualifier the configuration is portrait, so entry waits 280 ms; the
        // unusable 0 by -5 size falls back to 16:9.
        page(activity, "enterPip", 0, -5);
        waitMs(279);
        assertTrue(recorder(activity).pips.isEmpty());
        waitMs(1);
        assertEquals(new Rational(16, 9), ratio(activity));
    }

    @Test
    public void pipChangesReachThePageAndLeavingReleasesOrientationAndCancelsPendingPip() throws Exception {
        MainActivity activity = launch();
        ShadowWebView page = shadowOf(web(activity));
        Configuration config = activity.getResources().getConfiguration();
        // This leaves an entry pending, which leaving picture-in-picture must cancel, as the 300
        // ms wait below checks.
        page(activity, "enterPip");

        activity.onPictureInPictureModeChanged(true, config);
        // Each mode change is reported to the page through vpAndroidPipChanged and mirrored by
        // isPip.
        assertTrue(page.getLastEvaluatedJavascript().contains("vpAndroidPipChanged(true)"));
        assertTrue((Boolean) page(activity, "isPip"));

        activity.onPictureInPictureModeChanged(false, config);
        assertTrue(page.getLastEvaluatedJavascript().contains("vpAndroidPipChanged(false)"));
        assertFalse((Boolean) page(activity, "isPip"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        waitMs(300);
        assertTrue(recorder(activity).pips.isEmpty());
    }

    @Test
    public void exitAppLeavesWithFinishAndRemoveTask() throws Exception {
        MainActivity activity = launch();
        // exitApp must remove the task, not merely finish the activity.
        page(activity, "exitApp");
        assertTrue(recorder(activity).taskRemoved);
    }
}
