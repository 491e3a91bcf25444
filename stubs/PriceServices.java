/*
 * Stand-in for the four outside price services that TaxiBridge asks: the Yandex Maps route page,
 * Taxi 135, A1 and WB. They can't be reached here, so this serves all four on 127.0.0.1, WB over
 * HTTPS with the key in stubs/wb-stand-in.p12, and points TaxiBridge's settings (system
 * properties) at itself. For runs and tests on this machine only.
 *
 * Each service computes its fare from the route it is sent: a base fare plus a rate per kilometre
 * of straight-line distance, its own tariff each. Like the real services, which serve Minsk, each
 * refuses a route with a point more than 40 km from the city centre in its own failure form.
 */
package plus.by.taxi.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PriceServices {
    private static final double MINSK_LAT = 53.9023;
    private static final double MINSK_LON = 27.5619;
    private static final double CITY_RADIUS_KM = 40;
    private static final String TAXI_135_REGULAR_OPTION_ID = "9c8046f2-0159-e411-a428-005056c00008";
    private static final String TAXI_135_COMFORT_OPTION_ID = "3f1b7c2a-6d0e-4b8f-9a51-135000000002";
    private static final char[] KEY_PASSWORD = "stand-in".toCharArray();

    private final HttpServer http;
    private final HttpsServer https;

    private PriceServices(HttpServer http, HttpsServer https) {
        this.http = http;
        this.https = https;
    }

    /** Starts the stand-ins on free ports and sets TaxiBridge's settings to them. */
    public static PriceServices start() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/maps/157/minsk/",
                serve("text/html; charset=utf-8", PriceServices::yandex));
        http.createContext("/api/geo/prices", serve("application/json", PriceServices::taxi135));
        http.createContext("/taxi_caller_api/1.17/calc_order_cost",
                serve("application/json", PriceServices::a1));
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/wb-stand-in.p12")) {
            keys.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory keyManagers =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEY_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, new SecureRandom());
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/api/wb_price.php", serve("application/json", PriceServices::wb));
        http.start();
        https.start();

        String local = "http://127.0.0.1:" + http.getAddress().getPort();
        System.setProperty("taxi.yandex.url", local + "/maps/157/minsk/");
        System.setProperty("taxi.135.url", local + "/api/geo/prices");
        System.setProperty("taxi.a1.url", local + "/taxi_caller_api/1.17/calc_order_cost");
        System.setProperty("taxi.wb.url",
                "https://127.0.0.1:" + https.getAddress().getPort() + "/api/wb_price.php");
        byte[] certificate = keys.getCertificate(keys.aliases().nextElement()).getEncoded();
        StringBuilder pin = new StringBuilder();
        for (byte current : MessageDigest.getInstance("SHA-256").digest(certificate)) {
            pin.append(String.format(Locale.US, "%02x", current & 0xff));
        }
        System.setProperty("taxi.wb.cert.sha256", pin.toString());
        return new PriceServices(http, https);
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    /** The route page: rtext=lat,lon~lat,lon; a visitor that brings no cookie gets one. */
    private static String yandex(HttpExchange exchange) {
        String[] points = queryValues(exchange.getRequestURI().getRawQuery(), "rtext").get(0)
                .split("[,~]");
        double[] route = new double[4];
        for (int i = 0; i < 4; i++) {
            route[i] = Double.parseDouble(points[i]);
        }
        if (exchange.getRequestHeaders().getFirst("Cookie") == null) {
            exchange.getResponseHeaders().add("Set-Cookie",
                    "yandexuid=" + Math.abs(new SecureRandom().nextLong()) + "; Path=/; HttpOnly");
        }
        String state = "{\"routes\":{\"error\":\"outside_region\"}}";
        if (inCity(route)) {
            double km = kilometres(route);
            state = "{\"routes\":{\"taxiInfo\":{\"priceText\":\""
                    + String.format(Locale.US, "%.2f", fare(3.50, 0.95, km)).replace('.', ',')
                    + " р.\",\"waitingTime\":4,\"time\":" + tripSeconds(km)
                    + ",\"isSurge\":false}}}";
        }
        return "<!DOCTYPE html><html><head><title>Маршрут</title></head><body><script>"
                + "window.__state=" + state + ";</script></body></html>";
    }

    /** Taxi 135: locations [{lt, lg}, …]; the regular tariff among the others. */
    private static String taxi135(HttpExchange exchange) throws Exception {
        JSONObject request = new JSONObject(body(exchange));
        double[] route = route(request.getJSONArray("locations"), "lt", "lg");
        if (!inCity(route)) {
            return new JSONObject().put("isSuccess", false)
                    .put("message", "Адрес вне зоны обслуживания").toString();
        }
        double km = kilometres(route);
        return new JSONObject().put("isSuccess", true).put("response", new JSONArray()
                .put(new JSONObject().put("driverOptionId", TAXI_135_COMFORT_OPTION_ID)
                        .put("price", fare(5.50, 1.20, km)).put("time", tripSeconds(km)))
                .put(new JSONObject().put("driverOptionId", TAXI_135_REGULAR_OPTION_ID)
                        .put("price", fare(4.00, 0.90, km)).put("time", tripSeconds(km))
                        .put("rate", 1).put("isFixPrice", true))).toString();
    }

    /** A1: addresses [{lat, lon}, …] and crew_groups_ids; a cost per crew group asked for. */
    private static String a1(HttpExchange exchange) throws Exception {
        JSONObject request = new JSONObject(body(exchange));
        double[] route = route(request.getJSONArray("addresses"), "lat", "lon");
        if (!inCity(route)) {
            return new JSONObject().put("code", 100)
                    .put("descr", "Адрес вне зоны обслуживания").toString();
        }
        JSONArray groups = request.getJSONArray("crew_groups_ids");
        JSONArray costs = new JSONArray();
        for (int i = 0; i < groups.length(); i++) {
            costs.put(new JSONObject().put("crew_group_id", groups.getInt(i))
                    .put("cost", fare(3.80, 0.85, kilometres(route))).put("tariff_kind", "normal"));
        }
        return new JSONObject().put("code", 0).put("descr", "OK")
                .put("data", new JSONObject().put("costs", costs)).toString();
    }

    /** WB: a form with loc=lat,lon twice; the price in thousandths. */
    private static String wb(HttpExchange exchange) throws Exception {
        List<String> points = queryValues(body(exchange), "loc");
        double[] route = new double[4];
        for (int i = 0; i < 4; i++) {
            route[i] = Double.parseDouble(points.get(i / 2).split(",")[i % 2]);
        }
        if (!inCity(route)) {
            return new JSONObject().put("status", "0")
                    .put("error", "out of service area").toString();
        }
        double km = kilometres(route);
        return new JSONObject().put("status", "1")
                .put("prices", new JSONObject().put("1", new JSONObject()
                        .put("price", Math.round(fare(3.20, 0.80, km) * 1000)).put("k_jam", 1.0)))
                .put("route_summary", new JSONObject().put("total_time", tripSeconds(km))
                        .put("total_distance", Math.round(km * 1000))).toString();
    }

    /** The first two points of a list of {lat, lon} objects under the given names. */
    private static double[] route(JSONArray points, String lat, String lon) throws Exception {
        JSONObject from = points.getJSONObject(0);
        JSONObject to = points.getJSONObject(1);
        return new double[]{from.getDouble(lat), from.getDouble(lon), to.getDouble(lat),
                to.getDouble(lon)};
    }

    private static boolean inCity(double[] route) {
        return distance(MINSK_LAT, MINSK_LON, route[0], route[1]) <= CITY_RADIUS_KM
                && distance(MINSK_LAT, MINSK_LON, route[2], route[3]) <= CITY_RADIUS_KM;
    }

    private static double kilometres(double[] route) {
        return distance(route[0], route[1], route[2], route[3]);
    }

    /** Great-circle distance in kilometres. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double fare(double base, double perKm, double km) {
        return Math.round((base + perKm * km) * 100) / 100.0;
    }

    /** At 25 km/h through the city. */
    private static long tripSeconds(double km) {
        return Math.round(km / 25 * 3600);
    }

    private static List<String> queryValues(String query, String name) {
        List<String> values = new ArrayList<>();
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && parts[0].equals(name)) {
                values.add(URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Answers each request with what the service computes from it. */
    private static HttpHandler serve(String type, Service service) {
        return exchange -> {
            byte[] bytes;
            try {
                bytes = service.answer(exchange).getBytes(StandardCharsets.UTF_8);
            } catch (Exception exception) {
                throw new IOException(exception);
            }
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        };
    }

    private interface Service {
        String answer(HttpExchange exchange) throws Exception;
    }
}
