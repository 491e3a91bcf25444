/*
 * The start for a run on this machine, in the app's host, Robolectric: starts the price services'
 * stand-ins (PriceServices), launches MainActivity, plays the page's part through the interface
 * that MainActivity registered on its WebView, and prints what the app sent back to the page.
 * Left out of the default test run; the README gives the command.
 */
package plus.by.taxi.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import plus.by.taxi.MainActivity;
import plus.by.taxi.TaxiBridge;

@RunWith(RobolectricTestRunner.class)
public final class StartApp {
    @Test
    public void run() throws Exception {
        PriceServices services = PriceServices.start();
        try {
            WebView webView = webView(Robolectric.buildActivity(MainActivity.class).setup().get());
            TaxiBridge page = bridge(webView);
            System.out.println("getClientInfo() = " + page.getClientInfo());
            String request = new JSONObject()
                    .put("from", point(System.getProperty("from", "53.9045, 27.5615")))
                    .put("to", point(System.getProperty("to", "53.9310, 27.6080")))
                    .toString();
            System.out.println("requestYandexQuote(\"start\", " + request + ")");
            page.requestYandexQuote("start", request);
            System.out.println("window.__taxiNativeQuote(\"start\", json), json =\n"
                    + new JSONObject(awaitReply(webView, "start")).toString(2));
        } finally {
            services.stop();
        }
    }

    /** The WebView that MainActivity shows. */
    public static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The interface that the page calls as window.TaxiNative. */
    public static TaxiBridge bridge(WebView webView) {
        return (TaxiBridge) shadowOf(webView).getJavascriptInterface("TaxiNative");
    }

    /**
     * Waits up to 30 s for the app to call window.__taxiNativeQuote(requestId, json) in the page
     * and returns the json.
     */
    public static String awaitReply(WebView webView, String requestId) throws Exception {
        String prefix = "window.__taxiNativeQuote(" + JSONObject.quote(requestId) + ",";
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(prefix)) {
                return new JSONArray("[" + script.substring(prefix.length(), script.length() - 2)
                        + "]").getString(0);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the app sent the page no reply to " + requestId);
    }

    /** "lat, lon" as the page reads it. */
    private static JSONObject point(String text) throws Exception {
        String[] parts = text.split(",");
        return new JSONObject()
                .put("lat", Double.parseDouble(parts[0].trim()))
                .put("lon", Double.parseDouble(parts[1].trim()));
    }
}
