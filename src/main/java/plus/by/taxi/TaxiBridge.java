/*
 * Serves a WebView page with taxi price quotes for one trip from four providers, plus a persistent
 * install id. The page calls requestYandexQuote through the JavaScript bridge. The request runs on
 * quoteExecutor, where fetchQuotes validates the coordinates, submits one fetch per provider to
 * executor, then waits for each in a fixed order and substitutes an "unavailable" entry for any
 * fetch that throws. Each fetch turns its service's reply into one normalised option object with
 * price text in BYN. deliver hands the combined JSON back to the page on the UI thread, and the
 * yandex fetch shares a cookie string in SharedPreferences that saveCookies merges after every
 * response.
 */
package plus.by.taxi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Created with the hosting Activity and its WebView; the JavascriptInterface methods are the only
 * entry points reachable from page script, while destroy is package-private.
 */
public final class TaxiBridge {
    // Each service's address and WB's certificate pin can be set by a system property.
    private static final String YANDEX_MAPS_URL =
            System.getProperty("taxi.yandex.url", "https://yandex.by/maps/157/minsk/");
    /**
     * Endpoint that fetchA1Provider posts a JSON body to; redirects are not followed, so a moved
     * endpoint shows up as a non-2xx failure.
     */
    private static final String A1_PRICE_URL = System.getProperty("taxi.a1.url",
            "https://pass.a1taxi.by/taxi_caller_api/1.17/calc_order_cost");
    /**
     * Endpoint that fetchTaxi135Provider posts to; its JSON reply lists several options, and only
     * the one carrying the id below is used.
     */
    private static final String TAXI_135_PRICE_URL =
            System.getProperty("taxi.135.url", "https://client.135.by/api/geo/prices");
    /**
     * driverOptionId matched exactly against each entry of the taxi135 reply; if no entry carries
     * it, that provider is reported unavailable.
     */
    private static final String TAXI_135_REGULAR_OPTION_ID = "9c8046f2-0159-e411-a428-005056c00008";
    /**
     * Opened only through openPinnedWbConnection, so the host in this URL must equal WB_TAXI_HOST
     * or the hostname check rejects the connection.
     */
    private static final String WB_TAXI_PRICE_URL =
            System.getProperty("taxi.wb.url", "https://api.taxovichkof.ru/api/wb_price.php");
    /**
     * Compared case-insensitively with the hostname during the TLS handshake; no other host
     * passes.
     */
    private static final String WB_TAXI_HOST = "api.taxovichkof.ru";
    /**
     * Lowercase hex SHA-256 of the DER-encoded leaf certificate; checkServerTrusted compares it
     * case-sensitively with hex output, so an uppercase override would never match.
     */
    private static final String WB_TAXI_CERT_SHA256 = System.getProperty("taxi.wb.cert.sha256",
            "607d2b0099f7cab53f79078f8aca83f589fb0fec9574c6934d4a0f3ec9359462");
    /**
     * Raw WB prices are divided by this, e.g. a raw price of 12500 becomes 12.5 and is shown as
     * "12,5 р.".
     */
    private static final double WB_TAXI_PRICE_DIVISOR = 1_000.0;
    // A1 crew group used for the economy class.
    private static final int A1_ECONOM_CREW_GROUP_ID = 59;
    /**
     * Finds the first "taxiInfo": object in the page and captures it including its braces; because
     * of [^{}], an object containing any nested object cannot match, and the yandex fetch then
     * fails.
     */
    private static final Pattern TAXI_INFO =
            Pattern.compile("\\\"taxiInfo\\\":(\\{[^{}]+\\})");
    /**
     * Request ids are 1 to 80 letters, digits, underscores or hyphens; anything else makes
     * requestYandexQuote return without any reply.
     */
    private static final Pattern REQUEST_ID = Pattern.compile("[A-Za-z0-9_-]{1,80}");
    /**
     * Upper bound on characters, not bytes, that readLimited accepts from one response.
     */
    private static final int MAX_RESPONSE_SIZE = 3_000_000;

    /**
     * Used only to post script evaluation onto the UI thread in deliver.
     */
    private final Activity activity;
    /**
     * Target of every quote callback.
     */
    private final WebView webView;
    /**
     * One preference file holds both the install id and the cookie string that fetchYandexProvider
     * sends and saveCookies rewrites.
     */
    private final SharedPreferences prefs;
    /**
     * Runs the per-provider fetches; four threads let one quote's four fetches run at once, while
     * fetches from concurrent quotes queue behind them.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    // Quotes wait on their fetches, so they run apart from the fetches' pool.
    private final ExecutorService quoteExecutor = Executors.newFixedThreadPool(4);

    /**
     * Only opens the private preference file; no network work or threads start until the page
     * calls in.
     */
    TaxiBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.prefs = activity.getSharedPreferences("yandex_cookie_jar", Activity.MODE_PRIVATE);
    }

    /**
     * Returns the install id and app version as JSON text, creating and storing the id on first
     * use.
     */
    @JavascriptInterface
    public String getClientInfo() {
        String id = prefs.getString("analytics_install_id", "");
        // A stored value is kept only if it is exactly 32 lowercase hex characters; a missing key
        // yields the empty default, which fails the check and triggers a new id.
        if (id == null || !id.matches("[a-f0-9]{32}")) {
            byte[] bytes = new byte[16];
            // 16 random bytes give 128 bits; %x on a Byte prints negatives in unsigned form (-1
            // becomes ff), so every byte gives two digits and the id passes the check above on
            // later calls.
            new SecureRandom().nextBytes(bytes);
            StringBuilder value = new StringBuilder(32);
            for (byte current : bytes) {
                value.append(String.format(Locale.US, "%02x", current));
            }
            id = value.toString();
            // apply persists in the background, so the new id is returned at once while the write
            // completes later.
            prefs.edit().putString("analytics_install_id", id).apply();
        }
        // put only throws for null names or non-finite numbers, neither present here; the catch
        // satisfies the checked exception and yields an empty object.
        try {
            return new JSONObject()
                    .put("install_id", id)
                    .put("version", "1.0.9")
                    .toString();
        } catch (Exception ignored) {
            return "{}";
        }
    }

    /**
     * Returns at once and later reports by calling window.__taxiNativeQuote with the same request
     * id, so replies can be matched to their requests.
     */
    @JavascriptInterface
    public void requestYandexQuote(String requestId, String requestJson) {
        // Requests over 4,096 characters or with a bad id get no callback at all, not an error
        // result.
        if (requestId == null || !REQUEST_ID.matcher(requestId).matches() || requestJson == null
                || requestJson.length() > 4_096) {
            // Ignore malformed or oversized requests.
            return;
        }
        // Bridge calls arrive on a WebView background thread; moving the work to quoteExecutor
        // keeps that thread free during the seconds the fetches can take.
        quoteExecutor.execute(() -> {
            JSONObject result;
            try {
                // Unparsable JSON, missing from/to fields and out-of-range coordinates all throw
                // here and become one error result; failures of single providers are absorbed
                // inside fetchQuotes.
                result = fetchQuotes(new JSONObject(requestJson));
            } catch (Exception ignored) {
                result = errorResult("Сервисы такси временно не показали цены.");
            }
            // Both outcomes, providers list or error object, reach the page through the same
            // callback.
            deliver(requestId, result);
        });
    }

    /**
     * Whenever it returns, the result has ok true and four provider entries in the order yandex,
     * taxi135, a1, wb; individual failures appear only as status unavailable entries.
     */
    private JSONObject fetchQuotes(JSONObject request) throws Exception {
        JSONObject from = request.getJSONObject("from");
        JSONObject to = request.getJSONObject("to");
        // Bounds are inclusive and NaN or infinity is rejected, e.g. lat 91 or lon -180.5 throws
        // IllegalArgumentException before any network call.
        double fromLat = coordinate(from.getDouble("lat"), -90, 90);
        double fromLon = coordinate(from.getDouble("lon"), -180, 180);
        double toLat = coordinate(to.getDouble("lat"), -90, 90);
        double toLon = coordinate(to.getDouble("lon"), -180, 180);
        // All four fetches start before any wait below, so they run in parallel on executor.
        Future<JSONObject> yandexFuture = executor.submit(() ->
                fetchYandexProvider(fromLat, fromLon, toLat, toLon));
        Future<JSONObject> taxi135Future = executor.submit(() ->
                fetchTaxi135Provider(fromLat, fromLon, toLat, toLon));
        Future<JSONObject> a1Future = executor.submit(() ->
                fetchA1Provider(fromLat, fromLon, toLat, toLon));
        Future<JSONObject> wbFuture = executor.submit(() ->
                fetchWbProvider(fromLat, fromLon, toLat, toLon));
        // Each get blocks until its fetch ends, so the total wait is that of the slowest provider,
        // limited only by each fetch's connect and read timeouts; the fallbacks are built before
        // waiting, as arguments.
        JSONArray providers = new JSONArray()
                .put(awaitProvider(yandexFuture, unavailableYandex(fromLat, fromLon, toLat, toLon)))
                .put(awaitProvider(taxi135Future, unavailableTaxi135()))
                .put(awaitProvider(a1Future, unavailableA1()))
                .put(awaitProvider(wbFuture, unavailableWb()));
        return new JSONObject().put("ok", true).put("providers", providers);
    }

    /**
     * Returns the fetch result, or the fallback when the fetch threw (wrapped in
     * ExecutionException), was cancelled, or the wait was interrupted.
     */
    private JSONObject awaitProvider(Future<JSONObject> future, JSONObject fallback) {
        try {
            return future.get();
        } catch (Exception exception) {
            if (exception instanceof InterruptedException) {
                // Restoring the flag also makes the next awaitProvider call on a still-running
                // fetch throw at once, so after an interrupt the unfinished providers come back as
                // unavailable without waiting.
                Thread.currentThread().interrupt();
            }
            return fallback;
        }
    }

    /**
     * Loads the map route page with any stored cookies and extracts the economy price from its
     * embedded taxiInfo object; throws on a non-2xx status, a missing object or unusable price
     * text.
     */
    private JSONObject fetchYandexProvider(
            double fromLat,
            double fromLon,
            double toLat,
            double toLon
    ) throws Exception {
        // rtext lists points as lat,lon joined by ~, while ll below uses lon,lat: from (53.9,
        // 27.5) to (53.92, 27.6) gives rtext "53.9000000,27.5000000~53.9200000,27.6000000" and ll
        // "27.5500000,53.9100000".
        String route = format(fromLat) + "," + format(fromLon)
                + "~" + format(toLat) + "," + format(toLon);
        String center = format((fromLon + toLon) / 2d) + ","
                + format((fromLat + toLat) / 2d);
        // appendQueryParameter percent-encodes names and values, so the brackets in
        // routes[activeComparisonMode] and the commas are sent encoded.
        Uri url = Uri.parse(YANDEX_MAPS_URL).buildUpon()
                .appendQueryParameter("ll", center)
                .appendQueryParameter("mode", "routes")
                .appendQueryParameter("routes[activeComparisonMode]", "auto")
                .appendQueryParameter("rtext", route)
                .appendQueryParameter("rtt", "comparison")
                .appendQueryParameter("ruri", "~")
                .appendQueryParameter("z", "13")
                .build();

        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString())
                .openConnection();
        connection.setConnectTimeout(7_000);
        connection.setReadTimeout(15_000);
        // Redirects are not followed, so a 3xx reply counts as a failure below instead of being
        // chased.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "text/html,application/xhtml+xml");
        connection.setRequestProperty("Accept-Language", "ru,en;q=0.8");
        connection.setRequestProperty("User-Agent", "taxi.by.plus-android/1.0.9");
        connection.setRequestProperty("Referer", "https://yandex.by/maps/157/minsk/");
        // Stored as one "name=value; name=value" string built by saveCookies, ready to use as the
        // header value.
        String cookie = prefs.getString("cookies", "");
        if (!cookie.isEmpty()) {
            connection.setRequestProperty("Cookie", cookie);
        }
        // getResponseCode sends the request; cookies are saved before the status check so
        // Set-Cookie headers on error replies are still kept.
        int status = connection.getResponseCode();
        saveCookies(connection.getHeaderFields());
        if (status < 200 || status >= 300) {
            connection.disconnect();
            throw new IllegalStateException("Yandex HTTP " + status);
        }

        // The body is read in full, up to MAX_RESPONSE_SIZE characters, before matching; only the
        // first taxiInfo match is used.
        String body = readLimited(connection.getInputStream());
        connection.disconnect();
        Matcher matcher = TAXI_INFO.matcher(body);
        if (!matcher.find()) {
            throw new IllegalStateException("taxiInfo not found");
        }
        // Group 1 includes the braces, so it parses as a complete JSON object.
        JSONObject source = new JSONObject(matcher.group(1));
        String priceText = source.optString("priceText", "").trim();
        // Accepted text is non-empty, at most 30 characters and has at least one digit; it is
        // passed on as shown, never parsed, so this option has no numeric price field.
        if (priceText.isEmpty() || priceText.length() > 30
                || !priceText.matches(".*\\d.*")) {
            throw new IllegalStateException("Yandex price not found");
        }

        // waitingTime is multiplied by 60 (3 becomes 180); absent values become JSON null, so the
        // page sees each key either way.
        JSONObject option = new JSONObject()
                .put("class_name", "econom")
                .put("class_text", "Эконом")
                .put("price_text", priceText)
                .put("waiting_time", source.has("waitingTime")
                        ? source.optDouble("waitingTime") * 60d : JSONObject.NULL)
                .put("trip_time", source.has("time") ? source.optDouble("time") : JSONObject.NULL)
                .put("is_surge", source.optBoolean("isSurge", false))
                .put("currency", "BYN");
        // The deeplink matches the one in the unavailable fallback, so the page gets the same
        // route link whether or not a price was found.
        return new JSONObject()
                .put("id", "yandex")
                .put("status", "ok")
                .put("source", "native_yandex_maps")
                .put("deeplink", yandexDeeplink(fromLat, fromLon, toLat, toLon))
                .put("options", new JSONArray().put(option));
    }

    /**
     * Posts both points to the taxi135 price endpoint and keeps only the option whose
     * driverOptionId matches TAXI_135_REGULAR_OPTION_ID.
     */
    private JSONObject fetchTaxi135Provider(
            double fromLat,
            double fromLon,
            double toLat,
            double toLon
    ) throws Exception {
        // Points go in as lt/lg pairs, origin first; the null and empty fields are sent
        // explicitly.
        JSONObject requestBody = new JSONObject()
                .put("locations", new JSONArray()
                        .put(new JSONObject().put("lt", fromLat).put("lg", fromLon))
                        .put(new JSONObject().put("lt", toLat).put("lg", toLon)))
                .put("orgUserId", JSONObject.NULL)
                .put("creditCardToken", JSONObject.NULL)
                .put("filters", new JSONArray());
        byte[] payload = requestBody.toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) new URL(TAXI_135_PRICE_URL)
                .openConnection();
        connection.setConnectTimeout(7_000);
        connection.setReadTimeout(18_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Fixed-length streaming sends a Content-Length taken from the already encoded bytes, so
        // exactly that many bytes must be written.
        connection.setFixedLengthStreamingMode(payload.length);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Origin", "https://135.by");
        connection.setRequestProperty("Referer", "https://135.by/");
        connection.setRequestProperty("User-Agent",
                "taxi.by.plus-android/1.0.9");
        // Closing the stream finishes the body; the reply is awaited when getResponseCode is
        // called.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(payload);
        }

        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            connection.disconnect();
            throw new IllegalStateException("Taxi 135 HTTP " + status);
        }
        // A non-JSON body throws here and makes this provider unavailable.
        JSONObject response = new JSONObject(readLimited(connection.getInputStream()));
        connection.disconnect();
        // A 2xx reply can still report failure; a missing isSuccess counts as failure.
        if (!response.optBoolean("isSuccess", false)) {
            throw new IllegalStateException("Taxi 135 calculation failed");
        }

        JSONArray options = response.optJSONArray("response");
        JSONObject selected = null;
        if (options != null) {
            for (int i = 0; i < options.length(); i++) {
                JSONObject candidate = options.optJSONObject(i);
                // The first entry with the matching id wins; entries that are not objects are
                // skipped.
                if (candidate != null && TAXI_135_REGULAR_OPTION_ID.equals(
                        candidate.optString("driverOptionId"))) {
                    selected = candidate;
                    break;
                }
            }
        }
        if (selected == null || !selected.has("price")) {
            throw new IllegalStateException("Taxi 135 regular price not found");
        }
        double price = selected.getDouble("price");
        // Prices must be finite and in (0, 10000]; anything else fails the provider, as does a
        // non-numeric price, which getDouble rejects.
        if (!Double.isFinite(price) || price <= 0 || price > 10_000) {
            throw new IllegalStateException("Taxi 135 invalid price");
        }

        // rate defaults to 1, so a missing rate means no surge and only values above 1 set
        // is_surge; a price of 8.5 gets price_text "8,5 р.".
        JSONObject option = new JSONObject()
                .put("class_name", "regular")
                .put("class_text", "Стандарт")
                .put("price", price)
                .put("price_text", priceText(price))
                .put("trip_time", selected.has("time")
                        ? selected.optDouble("time") : JSONObject.NULL)
                .put("is_surge", selected.optDouble("rate", 1) > 1)
                .put("is_fixed", selected.optBoolean("isFixPrice", false))
                .put("currency", "BYN");
        return new JSONObject()
                .put("id", "taxi135")
                .put("status", "ok")
                .put("source", "native_135_web")
                .put("deeplink", "https://135.by/#/")
                .put("options", new JSONArray().put(option));
    }

    /**
     * Asks the a1 cost endpoint for the economy crew group only and reads the matching cost entry.
     */
    private JSONObject fetchA1Provider(
            double fromLat,
            double fromLon,
            double toLat,
            double toLon
    ) throws Exception {
        // source_time is the current time in the Minsk zone as a 14-digit yyyyMMddHHmmss string,
        // sent with the flag that the trip starts now.
        JSONObject requestBody = new JSONObject()
                .put("addresses", new JSONArray()
                        .put(new JSONObject().put("lat", fromLat).put("lon", fromLon))
                        .put(new JSONObject().put("lat", toLat).put("lon", toLon)))
                .put("source_time", minskNow())
                .put("source_time_is_now", true)
                .put("crew_groups_ids", new JSONArray().put(A1_ECONOM_CREW_GROUP_ID))
                .put("need_route", false)
                .put("need_estimated_source_time", false);
        byte[] payload = requestBody.toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) new URL(A1_PRICE_URL)
                .openConnection();
        connection.setConnectTimeout(7_000);
        connection.setReadTimeout(18_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(payload.length);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Origin", "https://a1taxi.by");
        connection.setRequestProperty("Referer", "https://a1taxi.by/");
        connection.setRequestProperty("User-Agent",
                "taxi.by.plus-android/1.0.9");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(payload);
        }

        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            connection.disconnect();
            throw new IllegalStateException("A1 HTTP " + status);
        }
        JSONObject response = new JSONObject(readLimited(connection.getInputStream()));
        connection.disconnect();
        // A code of 0 means success; a reply without code reads as -1 and fails.
        if (response.optInt("code", -1) != 0) {
            throw new IllegalStateException("A1 calculation failed");
        }

        JSONObject data = response.optJSONObject("data");
        // Missing data or costs leave selected null, so the provider fails below with a clear
        // message rather than a NullPointerException.
        JSONArray costs = data == null ? null : data.optJSONArray("costs");
        JSONObject selected = null;
        if (costs != null) {
            for (int i = 0; i < costs.length(); i++) {
                JSONObject candidate = costs.optJSONObject(i);
                if (candidate != null
                        && candidate.optInt("crew_group_id", 0) == A1_ECONOM_CREW_GROUP_ID) {
                    selected = candidate;
                    break;
                }
            }
        }
        if (selected == null || !selected.has("cost")) {
            throw new IllegalStateException("A1 econom price not found");
        }
        double price = selected.getDouble("cost");
        if (!Double.isFinite(price) || price <= 0 || price > 10_000) {
            throw new IllegalStateException("A1 invalid price");
        }

        // is_surge is true only when tariff_kind is exactly "increased", and a missing field reads
        // as normal; unlike the other providers this option has no trip_time key.
        JSONObject option = new JSONObject()
                .put("class_name", "econom")
                .put("class_text", "Эконом")
                .put("price", price)
                .put("price_text", priceText(price))
                .put("waiting_time", JSONObject.NULL)
                .put("is_surge", "increased".equals(selected.optString("tariff_kind", "normal")))
                .put("currency", "BYN");
        return new JSONObject()
                .put("id", "a1")
                .put("status", "ok")
                .put("source", "native_a1_public")
                .put("deeplink", "https://a1taxi.by/")
                .put("options", new JSONArray().put(option));
    }

    /**
     * Posts a form with both points to the WB endpoint over the pinned connection and takes the
     * first entry of the prices object.
     */
    private JSONObject fetchWbProvider(
            double fromLat,
            double fromLon,
            double toLat,
            double toLon
    ) throws Exception {
        // Hand-built form body: the two loc parameters go in order, origin first, each with a
        // %2C-encoded comma; format emits only digits, a dot and a minus sign, so nothing else
        // needs encoding.
        String payload = "type_query=9&city=105&service=wb_taxi_by&loc="
                + format(fromLat) + "%2C" + format(fromLon)
                + "&loc=" + format(toLat) + "%2C" + format(toLon);
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);

        // Returns an unconnected connection already bound to the pinned trust manager and host
        // check; the settings below take effect because no stream has been opened yet.
        HttpsURLConnection connection = openPinnedWbConnection();
        connection.setConnectTimeout(7_000);
        connection.setReadTimeout(18_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(data.length);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("User-Agent",
                "taxi.by.plus-android/1.0.9");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(data);
        }

        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            connection.disconnect();
            throw new IllegalStateException("WB HTTP " + status);
        }
        JSONObject response = new JSONObject(readLimited(connection.getInputStream()));
        connection.disconnect();
        // optString also turns a numeric 1 into "1", so both the string and the number form count
        // as success.
        if (!"1".equals(response.optString("status"))) {
            throw new IllegalStateException("WB calculation failed");
        }

        JSONObject prices = response.optJSONObject("prices");
        JSONObject first = null;
        if (prices != null) {
            // Only the first key in the object's iteration order is used; any other price entries
            // are ignored.
            Iterator<String> keys = prices.keys();
            if (keys.hasNext()) {
                first = prices.optJSONObject(keys.next());
            }
        }
        if (first == null || !first.has("price")) {
            throw new IllegalStateException("WB econom price not found");
        }

        double rawPrice = first.getDouble("price");
        double price = rawPrice / WB_TAXI_PRICE_DIVISOR;
        // The raw value is checked too, so zero, negative or non-finite raw prices fail; the
        // 10,000 cap applies after division, i.e. to raw values above 10,000,000.
        if (!Double.isFinite(rawPrice) || rawPrice <= 0 || !Double.isFinite(price)
                || price <= 0 || price > 10_000) {
            throw new IllegalStateException("WB invalid price");
        }

        // route_summary is optional; trip_time and distance become JSON null when it or its fields
        // are missing.
        JSONObject summary = response.optJSONObject("route_summary");
        JSONObject option = new JSONObject()
                .put("class_name", "econom")
                .put("class_text", "Эконом")
                .put("price", price)
                .put("price_text", priceText(price))
                .put("trip_time", summary != null && summary.has("total_time")
                        ? summary.optDouble("total_time") : JSONObject.NULL)
                .put("distance", summary != null && summary.has("total_distance")
                        ? summary.optDouble("total_distance") : JSONObject.NULL)
                .put("is_surge", first.optDouble("k_jam", 1) > 1)
                .put("currency", "BYN");
        return new JSONObject()
                .put("id", "wb")
                .put("status", "ok")
                .put("source", "native_wb_legacy_public")
                .put("deeplink", "https://taxi.wildberries.by/promo/ru")
                .put("options", new JSONArray().put(option));
    }

    /**
     * Builds a one-off SSL context whose trust manager accepts a server only when the SHA-256 of
     * its leaf certificate equals WB_TAXI_CERT_SHA256; issuers and validity are not consulted, so
     * a new server certificate fails every WB fetch until the pin changes.
     */
    private HttpsURLConnection openPinnedWbConnection() throws Exception {
        X509TrustManager pinnedTrustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(
                    X509Certificate[] chain,
                    String authType
            ) throws CertificateException {
                // This connection never presents a client certificate, so any client-side check is
                // refused.
                throw new CertificateException("Client certificates are not supported");
            }

            @Override
            public void checkServerTrusted(
                    X509Certificate[] chain,
                    String authType
            ) throws CertificateException {
                // chain[0] is the server's own certificate; an empty chain leaves nothing to hash.
                if (chain == null || chain.length == 0) {
                    throw new CertificateException("Missing WB certificate");
                }
                try {
                    String actual = hex(MessageDigest.getInstance("SHA-256")
                            .digest(chain[0].getEncoded()));
                    if (!WB_TAXI_CERT_SHA256.equals(actual)) {
                        throw new CertificateException("Unexpected WB certificate");
                    }
                } catch (CertificateException exception) {
                    throw exception;
                } catch (Exception exception) {
                    // Reached for other failures, such as NoSuchAlgorithmException from
                    // MessageDigest.
                    throw new CertificateException("Cannot verify WB certificate", exception);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // No issuer list is advertised; this matters only for client-certificate requests.
                return new X509Certificate[0];
            }
        };
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered; the pinned manager is the only
        // trust source.
        sslContext.init(null, new TrustManager[]{pinnedTrustManager}, new SecureRandom());
        HttpsURLConnection connection = (HttpsURLConnection) new URL(WB_TAXI_PRICE_URL)
                .openConnection();
        connection.setSSLSocketFactory(sslContext.getSocketFactory());
        // Replaces the default hostname verifier, so acceptance rests on this exact host name plus
        // the pin check.
        connection.setHostnameVerifier((hostname, session) ->
                WB_TAXI_HOST.equalsIgnoreCase(hostname));
        return connection;
    }

    /**
     * Lowercase hex, two characters per byte: & 0xff widens each byte to 0..255, e.g. -1 becomes
     * 255 and prints as ff.
     */
    private String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length * 2);
        for (byte current : bytes) {
            value.append(String.format(Locale.US, "%02x", current & 0xff));
        }
        return value.toString();
    }

    /**
     * Fallbacks carry the same id, source and deeplink as the success objects but no options, so
     * the page can still offer a link for each provider.
     */
    private JSONObject unavailableYandex(
            double fromLat,
            double fromLon,
            double toLat,
            double toLon
    ) throws Exception {
        return new JSONObject()
                .put("id", "yandex")
                .put("status", "unavailable")
                .put("source", "native_yandex_maps")
                .put("deeplink", yandexDeeplink(fromLat, fromLon, toLat, toLon));
    }

    private JSONObject unavailableTaxi135() throws Exception {
        return new JSONObject()
                .put("id", "taxi135")
                .put("status", "unavailable")
                .put("source", "native_135_web")
                .put("deeplink", "https://135.by/#/");
    }

    private JSONObject unavailableA1() throws Exception {
        return new JSONObject()
                .put("id", "a1")
                .put("status", "unavailable")
                .put("source", "native_a1_public")
                .put("deeplink", "https://a1taxi.by/");
    }

    private JSONObject unavailableWb() throws Exception {
        return new JSONObject()
                .put("id", "wb")
                .put("status", "unavailable")
                .put("source", "native_wb_legacy_public")
                .put("deeplink", "https://taxi.wildberries.by/promo/ru");
    }

    /**
     * Merges the stored cookie string with every Set-Cookie header and writes it back; a newer
     * value for a name replaces the older one but keeps its position in the LinkedHashMap.
     * Example: stored "a=1; b=2" plus Set-Cookie "b=3; Path=/" and "c=4" gives "a=1; b=3; c=4".
     */
    private void saveCookies(Map<String, List<String>> headers) {
        Map<String, String> values = new LinkedHashMap<>();
        String current = prefs.getString("cookies", "");
        // Splitting an empty string yields one empty item, which has no '=' and is skipped, so
        // first use starts from an empty map.
        for (String item : current.split(";\\s*")) {
            int separator = item.indexOf('=');
            if (separator > 0) {
                values.put(item.substring(0, separator), item.substring(separator + 1));
            }
        }
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // HttpURLConnection reports the status line under a null key, which is skipped before
            // equalsIgnoreCase.
            if (header.getKey() == null
                    || !header.getKey().equalsIgnoreCase("Set-Cookie")) {
                continue;
            }
            for (String rawCookie : header.getValue()) {
                // Only the name=value part before the first ';' is kept; attributes such as Path,
                // Expires or Max-Age are dropped, so a stored cookie stays until a new value for
                // its name arrives.
                String pair = rawCookie.split(";", 2)[0];
                int separator = pair.indexOf('=');
                // Items with no '=' or an empty name (separator at 0) are ignored; an empty value
                // after '=' is kept.
                if (separator > 0) {
                    values.put(pair.substring(0, separator), pair.substring(separator + 1));
                }
            }
        }
        StringBuilder headerValue = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (headerValue.length() > 0) {
                headerValue.append("; ");
            }
            headerValue.append(entry.getKey()).append('=').append(entry.getValue());
        }
        prefs.edit().putString("cookies", headerValue.toString()).apply();
    }

    /**
     * Reads the whole stream as UTF-8 and closes it; the check runs after each chunk of up to
     * 8,192 characters and throws once the total passes MAX_RESPONSE_SIZE, so a returned string is
     * never longer.
     */
    private String readLimited(InputStream stream) throws Exception {
        StringBuilder result = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            char[] buffer = new char[8_192];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                result.append(buffer, 0, read);
                if (result.length() > MAX_RESPONSE_SIZE) {
                    throw new IllegalStateException("response too large");
                }
            }
        }
        return result.toString();
    }

    /**
     * Returns the value unchanged when finite and within [min, max] inclusive, otherwise throws.
     */
    private double coordinate(double value, double min, double max) {
        if (!Double.isFinite(value) || value < min || value > max) {
            throw new IllegalArgumentException("coordinate");
        }
        return value;
    }

    /**
     * Seven decimals with a dot whatever the device locale, e.g. 27.5 becomes "27.5000000"; a
     * locale using decimal commas would otherwise corrupt the URLs and form body.
     */
    private String format(double value) {
        return String.format(Locale.US, "%.7f", value);
    }

    /**
     * Rounds to two decimals, strips trailing zeros and uses a comma: 12.0 gives "12.00" then "12
     * р.", 12.5 gives "12.50" then "12,5 р.", and 12.34 gives "12,34 р.".
     */
    private String priceText(double value) {
        String formatted = String.format(Locale.US, "%.2f", value);
        // "00" removes three characters, dropping the dot too, while a single trailing "0" removes
        // just that digit.
        if (formatted.endsWith("00")) {
            formatted = formatted.substring(0, formatted.length() - 3);
        } else if (formatted.endsWith("0")) {
            formatted = formatted.substring(0, formatted.length() - 1);
        }
        return formatted.replace('.', ',') + " р.";
    }

    /**
     * A new formatter each call, because SimpleDateFormat instances must not be shared across
     * threads and fetches run concurrently; the fixed zone keeps the result independent of the
     * device's zone.
     */
    private String minskNow() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("Europe/Minsk"));
        return formatter.format(new Date());
    }

    /**
     * Builds the route link used by both the yandex success and fallback objects, with coordinates
     * in the same seven-decimal form.
     */
    private String yandexDeeplink(
            double fromLat,
            double fromLon,
            double toLat,
            double toLon
    ) {
        return new Uri.Builder()
                .scheme("https")
                .authority("3.redirect.appmetrica.yandex.com")
                .path("route")
                .appendQueryParameter("start-lat", format(fromLat))
                .appendQueryParameter("start-lon", format(fromLon))
                .appendQueryParameter("end-lat", format(toLat))
                .appendQueryParameter("end-lon", format(toLon))
                .appendQueryParameter("tariffClass", "econom")
                .appendQueryParameter("ref", "taxibyplus")
                .appendQueryParameter("appmetrica_tracking_id", "YOUR_APPMETRICA_TRACKING_ID")
                .appendQueryParameter("lang", "ru")
                .build()
                .toString();
    }

    /**
     * The single failure reply: ok false plus a message and a fixed code, in contrast to the ok
     * true providers list.
     */
    private JSONObject errorResult(String message) {
        try {
            return new JSONObject()
                    .put("ok", false)
                    .put("error", message)
                    .put("code", "native_quote_error");
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Both arguments are embedded as JavaScript string literals via JSONObject.quote, so the page
     * receives the result as JSON text, not as an object.
     */
    private void deliver(String requestId, JSONObject result) {
        String script = "window.__taxiNativeQuote("
                + JSONObject.quote(requestId) + "," + JSONObject.quote(result.toString()) + ");";
        // evaluateJavascript has to run on the UI thread, while deliver is called from a
        // quoteExecutor thread.
        activity.runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    void destroy() {
        // Interrupts running quotes and fetches. Later calls to requestYandexQuote are rejected by
        // quoteExecutor.
        quoteExecutor.shutdownNow();
        // A fetchQuotes call still running that reaches submit after this gets
        // RejectedExecutionException, which requestYandexQuote's catch turns into an error result.
        executor.shutdownNow();
    }
}
