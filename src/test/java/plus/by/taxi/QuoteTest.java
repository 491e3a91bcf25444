/*
 * End-to-end tests of TaxiBridge.requestYandexQuote against the local PriceServices. They call the
 * bridge as the page would and read the reply the app evaluates as window.__taxiNativeQuote.
 * PriceServices is started once for the class, because starting it sets the system properties the
 * bridge reads. It is stopped after all tests, and each test gets a fresh activity. The tests
 * cover provider order and fares, concurrent requests, a rejected request id, invalid input, an
 * out-of-area route and the kept cookie.
 */
package plus.by.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import plus.by.taxi.stubs.PriceServices;
import plus.by.taxi.stubs.StartApp;

/** The quote job against the price services' stand-ins, through the page's interface. */
@RunWith(RobolectricTestRunner.class)
public final class QuoteTest {
    /**
     * The reply must list providers in exactly this order; the tests compare them by position.
     */
    private static final String[] PROVIDERS = {"yandex", "taxi135", "a1", "wb"};
    /**
     * About 4.2 km apart and well inside PriceServices' 40 km radius. Fares come out between about
     * 6.6 and 7.8, for example 3.50 + 0.95 × 4.24 = 7.53.
     */
    private static final String IN_MINSK =
            "{\"from\":{\"lat\":53.9045,\"lon\":27.5615},\"to\":{\"lat\":53.931,\"lon\":27.608}}";
    private static PriceServices services;

    private Activity activity;
    private WebView webView;

    @AfterClass
    public static void stopServices() {
        services.stop();
    }

    @Before
    public void startApp() throws Exception {
        if (services == null) {
            // Started once, inside the host, whose TLS then serves WB as it does StartApp's run.
            services = PriceServices.start();
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = StartApp.webView(activity);
    }

    private JSONObject quote(String requestId, String request) throws Exception {
        StartApp.bridge(webView).requestYandexQuote(requestId, request);
        // awaitReply drains the main looper for up to 30 s and returns the JSON argument of the
        // reply for this id, failing otherwise.
        return new JSONObject(StartApp.awaitReply(webView, requestId));
    }

    @Test
    public void minskRouteGetsEachServiceFareInOrder() throws Exception {
        JSONObject result = quote("minsk", IN_MINSK);
        assertTrue(result.getBoolean("ok"));
        JSONArray providers = result.getJSONArray("providers");
        assertEquals(PROVIDERS.length, providers.length());
        for (int i = 0; i < PROVIDERS.length; i++) {
            JSONObject provider = providers.getJSONObject(i);
            assertEquals(PROVIDERS[i], provider.getString("id"));
            assertEquals(provider.toString(), "ok", provider.getString("status"));
            assertTrue(provider.getString("deeplink").startsWith("https://"));
            JSONObject option = provider.getJSONArray("options").getJSONObject(0);
            String text = option.toString();
            // Accepts a comma decimal such as 7,53 р. as well as a whole number without a comma.
            assertTrue(text, option.getString("price_text").matches("\\d+(,\\d+)? р\\."));
            // The stand-ins charge a few roubles for this route; WB's raw price is in thousandths.
            if (option.has("price")) {
                // The range is checked only when the option carries a numeric price field.
                assertTrue(text, option.getDouble("price") > 3 && option.getDouble("price") < 20);
            }
        }
    }

    @Test
    public void fourQuotesAtOnceEachGetTheirReply() throws Exception {
        Set<String> waiting = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            waiting.add("at_once_" + i);
            StartApp.bridge(webView).requestYandexQuote("at_once_" + i, IN_MINSK);
        }
        // Replies are read one main-looper task at a time, as each one replaces the last.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Up to 600 rounds of 50 ms, about 30 s, the same limit awaitReply uses.
        for (int i = 0; i < 600 && !waiting.isEmpty(); i++) {
            while (!looper.isIdle()) {
                looper.runOneTask();
                String script = shadowOf(webView).getLastEvaluatedJavascript();
                // The prefix includes the closing quote and comma, so one id cannot match a reply
                // meant for a longer id.
                waiting.removeIf(id -> script != null
                        && script.startsWith("window.__taxiNativeQuote(\"" + id + "\","));
            }
            Thread.sleep(50);
        }
        assertTrue("no reply to " + waiting, waiting.isEmpty());
    }

    @Test
    public void malformedRequestIdGetsNoReply() throws Exception {
        // The space makes the id invalid; the bridge is expected to drop the request without
        // calling the page at all.
        StartApp.bridge(webView).requestYandexQuote("bad id", IN_MINSK);
        // Gives background work time to finish before draining the looper, so a late reply would
        // still be caught.
        Thread.sleep(1_000);
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertFalse(script, script != null && script.contains("__taxiNativeQuote"));
    }

    @Test
    public void missingFieldOrOutOfRangeCoordinateGetsTheErrorReply() throws Exception {
        // One request lacks the to point; the other has latitude 91, just past the valid maximum
        // of 90.
        for (String request : new String[]{
                "{\"from\":{\"lat\":53.9045,\"lon\":27.5615}}",
                "{\"from\":{\"lat\":91,\"lon\":27.5615},\"to\":{\"lat\":53.931,\"lon\":27.608}}"}) {
            JSONObject result = quote("bad_request", request);
            assertFalse(result.getBoolean("ok"));
            // Both cases must yield the same generic message, not one per failing field.
            assertEquals("Сервисы такси временно не показали цены.", result.getString("error"));
        }
    }

    @Test
    public void routeOutsideTheCityLeavesEachServiceUnavailableWithItsLink() throws Exception {
        // The destination is about 680 km from the Minsk centre, far past the 40 km limit, so
        // every service refuses the route.
        JSONArray providers = quote("moscow", "{\"from\":{\"lat\":53.9045,\"lon\":27.5615},"
                + "\"to\":{\"lat\":55.7558,\"lon\":37.6173}}").getJSONArray("providers");
        for (int i = 0; i < PROVIDERS.length; i++) {
            JSONObject provider = providers.getJSONObject(i);
            assertEquals(PROVIDERS[i], provider.getString("id"));
            assertEquals("unavailable", provider.getString("status"));
            assertTrue(provider.getString("deeplink").startsWith("https://"));
            assertNull(provider.optJSONArray("options"));
        }
        // The deeplink still carries the destination, written with seven decimals: 55.7558 becomes
        // 55.7558000.
        assertTrue(providers.getJSONObject(0).getString("deeplink").contains("end-lat=55.7558000"));
    }

    @Test
    public void yandexCookieIsKeptAndSentBack() throws Exception {
        quote("first", IN_MINSK);
        SharedPreferences prefs =
                activity.getSharedPreferences("yandex_cookie_jar", Activity.MODE_PRIVATE);
        // Cookies are expected under the key cookies, in the same preferences file that holds the
        // install id.
        String cookies = prefs.getString("cookies", "");
        assertTrue(cookies, cookies.startsWith("yandexuid="));
        quote("second", IN_MINSK);
        // The stand-in gives a new cookie only to a request that brings none.
        assertEquals(cookies, prefs.getString("cookies", ""));
    }
}
