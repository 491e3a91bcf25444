/*
 * Robolectric tests that start MainActivity and inspect its WebView through StartApp's helpers.
 * They check the page settings and the registered TaxiBridge, and that the asset page calls into
 * the bridge. They check that the capture script runs when a page finishes and how getClientInfo
 * reports and keeps an install id in shared preferences. They also check that quotes are refused
 * once the activity is destroyed. Each test builds its own activity, and the install-id tests rely
 * on preferences lasting across activities in one test.
 */
package plus.by.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import plus.by.taxi.stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    /**
     * Stripping this prefix from the loaded URL gives the path that AssetManager.open expects, for
     * example index.html.
     */
    private static final String ASSETS = "file:///android_asset/";

    @Test
    public void startShowsThePageWithTheBridgeAndCapturesEachFinishedPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = StartApp.webView(activity);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(StartApp.bridge(webView) instanceof TaxiBridge);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith(ASSETS));
        // Reads the loaded page itself, to confirm it calls requestYandexQuote and defines the
        // callback that replies are evaluated into.
        try (InputStream page = activity.getAssets().open(url.substring(ASSETS.length()))) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("TaxiNative.requestYandexQuote("));
            assertTrue(html.contains("window.__taxiNativeQuote ="));
        }
        // Plays a finished page load by hand; the client must then evaluate exactly the capture
        // script.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals(YandexWebCapture.source(), shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void clientInfoKeepsOneInstallIdAcrossCallsAndRestarts() throws Exception {
        ActivityController<MainActivity> first =
                Robolectric.buildActivity(MainActivity.class).setup();
        JSONObject info = new JSONObject(bridge(first.get()).getClientInfo());
        String id = info.getString("install_id");
        assertTrue(id, id.matches("[a-f0-9]{32}"));
        assertEquals("1.0.9", info.getString("version"));
        assertEquals(id, installId(first.get()));
        first.pause().stop().destroy();
        // This second activity gets a new bridge after the first was destroyed, so a matching id
        // must come from storage.
        assertEquals(id, installId(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void malformedStoredInstallIdIsReplaced() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getSharedPreferences("yandex_cookie_jar", Activity.MODE_PRIVATE).edit()
                .putString("analytics_install_id", "0123456789ABCDEF0123456789ABCDEF").commit();
        String id = installId(activity);
        assertTrue(id, id.matches("[a-f0-9]{32}"));
        assertEquals(id, installId(activity));
    }

    @Test
    public void closedActivityRefusesNewQuotes() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        TaxiBridge bridge = bridge(controller.get());
        // Destroying the activity destroys the bridge, so a later quote request is expected to
        // throw RejectedExecutionException instead of running.
        controller.pause().stop().destroy();
        assertThrows(RejectedExecutionException.class, () -> bridge.requestYandexQuote("closed",
                "{\"from\":{\"lat\":53.9,\"lon\":27.5},\"to\":{\"lat\":53.92,\"lon\":27.6}}"));
    }

    private static TaxiBridge bridge(Activity activity) {
        return StartApp.bridge(StartApp.webView(activity));
    }

    private static String installId(Activity activity) throws Exception {
        return new JSONObject(bridge(activity).getClientInfo()).getString("install_id");
    }
}
