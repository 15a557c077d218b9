/*
 * Replaces the three outside servers this app talks to, for its tests and runs, because the real
 * servers cannot be reached from here:
 *  - the USGS earthquake feed (earthquake.usgs.gov, /earthquakes/feed/v1.0/summary/{floor}_{window}.geojson),
 *  - NASA EONET natural events (eonet.sci.gsfc.nasa.gov, /api/v2.1/categories/{id}?days=N),
 *  - the SEDAC population estimation service (sedac.ciesin.columbia.edu,
 *    /arcgis/rest/services/sedac/geoprocessing/GPServer/pes-v2/execute).
 * Every answer is computed from the request and the data files beside this class
 * (earthquakes.json, events.json, places.json). Time windows count back from each file's
 * snapshot time ("generated"), not from today.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs an HTTP server on the loopback address whose single handler routes each request by its path
 * to one of three JSON builders, answering anything else with a 404 and a small error body. Each
 * builder reads the three data files, which are loaded once when the server is made and only read
 * afterwards by the pool's threads. Unlike the real services, each answer comes from those fixed
 * snapshots.
 */
public class ReplacementServer {

    private static final String QUAKE_PREFIX = "/earthquakes/feed/v1.0/summary/";
    private static final String EVENTS_PREFIX = "/api/v2.1/categories/";
    private static final String ESTIMATE_PATH = "/arcgis/rest/services/sedac/geoprocessing/GPServer/pes-v2/execute";
    private static final double EARTH_RADIUS = 6371009;

    private final HttpServer server;
    private final ExecutorService executor;
    private final JSONObject quakes = load("earthquakes.json");
    private final JSONObject events = load("events.json");
    private final JSONObject places = load("places.json");

    private ReplacementServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ReplacementServer start(int port) {
        try {
            return new ReplacementServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start replacement server on port " + port, e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        ReplacementServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(s.getUrl());
        Thread.currentThread().join();
    }

    private static JSONObject load(String name) {
        try (InputStream in = ReplacementServer.class.getResourceAsStream(name)) {
            if (in == null) throw new IllegalStateException("missing resource " + name);
            return new JSONObject(readAll(in));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read resource " + name, e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            respond(ex);
        } catch (JSONException e) {
            throw new IOException("bad data file", e);
        } finally {
            ex.close();
        }
    }

    private void respond(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
        String answer = null;
        if (path.startsWith(QUAKE_PREFIX)) {
            answer = quakeFeed(path.substring(QUAKE_PREFIX.length()));
        } else if (path.startsWith(EVENTS_PREFIX)) {
            answer = eventList(path.substring(EVENTS_PREFIX.length()), params.get("days"));
        } else if (path.equals(ESTIMATE_PATH)) {
            params.putAll(parseForm(readAll(ex.getRequestBody())));
            answer = estimate(params);
        }
        byte[] out = (answer != null ? answer : "{\"error\":\"not found\"}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(answer != null ? 200 : 404, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Decodes a=b&c=d; a pair with a broken %-escape is left out. */
    private static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException e) {
                // not readable: the caller sees the field as missing
            }
        }
        return map;
    }

    /** {floor}_{window}.geojson, e.g. 4.5_week.geojson; null (404) for an unknown feed. */
    private String quakeFeed(String name) throws JSONException {
        String[] parts = name.replace(".geojson", "").split("_");
        if (!name.endsWith(".geojson") || parts.length != 2) return null;
        // The real "significant" feed chooses events by their significance score, not by
        // magnitude; here the name simply means magnitude 6.0 and up.
        List<String> floorNames = Arrays.asList("1.0", "2.5", "4.5", "significant", "all");
        double[] floors = {1.0, 2.5, 4.5, 6.0, Double.NEGATIVE_INFINITY};
        List<String> windowNames = Arrays.asList("hour", "day", "week", "month");
        long[] windows = {3600_000L, 86400_000L, 7 * 86400_000L, 30 * 86400_000L};
        int f = floorNames.indexOf(parts[0]), w = windowNames.indexOf(parts[1]);
        if (f < 0 || w < 0) return null;
        long generated = quakes.getLong("generated");
        JSONArray all = quakes.getJSONArray("quakes");
        List<JSONObject> picked = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject q = all.getJSONObject(i);
            long t = q.getLong("time");
            if (q.getDouble("mag") >= floors[f] && t <= generated && t > generated - windows[w]) picked.add(q);
        }
        picked.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        JSONArray features = new JSONArray();
        for (JSONObject q : picked) {
            // Each feature here carries only mag, place, time and url, and the metadata only
            // generated and count; the real USGS feed gives many more properties, such as title,
            // sig and magType.
            JSONObject props = new JSONObject().put("mag", q.getDouble("mag")).put("place", q.getString("place"))
                    .put("time", q.getLong("time"))
                    .put("url", "https://earthquake.usgs.gov/earthquakes/eventpage/" + q.getString("id"));
            JSONObject geometry = new JSONObject().put("type", "Point").put("coordinates",
                    new JSONArray().put(q.getDouble("lon")).put(q.getDouble("lat")).put(q.getDouble("depth")));
            features.put(new JSONObject().put("type", "Feature").put("id", q.getString("id"))
                    .put("properties", props).put("geometry", geometry));
        }
        return new JSONObject().put("type", "FeatureCollection")
                .put("metadata", new JSONObject().put("generated", generated).put("count", features.length()))
                .put("features", features).toString();
    }

    /** Events of one category whose geometry dates lie within the last {days} days of the snapshot. */
    private String eventList(String categoryText, String daysText) throws JSONException {
        int category;
        try {
            category = Integer.parseInt(categoryText);
        } catch (NumberFormatException e) {
            return null;
        }
        long generated = events.getLong("generated");
        long from = Long.MIN_VALUE;
        if (daysText != null && daysText.matches("\\d+")) from = generated - Long.parseLong(daysText) * 86400_000L;
        String title = "EONET Events";
        JSONArray cats = events.getJSONArray("categories");
        for (int i = 0; i < cats.length(); i++) {
            if (cats.getJSONObject(i).getInt("id") == category) title += ": " + cats.getJSONObject(i).getString("title");
        }
        JSONArray all = events.getJSONArray("events");
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.getJSONObject(i);
            boolean inCategory = false;
            JSONArray ec = e.getJSONArray("categories");
            for (int j = 0; j < ec.length(); j++) inCategory |= ec.getJSONObject(j).getInt("id") == category;
            JSONArray geoms = new JSONArray();
            JSONArray eg = e.getJSONArray("geometries");
            for (int j = 0; j < eg.length(); j++) {
                long t = Instant.parse(eg.getJSONObject(j).getString("date")).toEpochMilli();
                if (t >= from && t <= generated) geoms.put(eg.getJSONObject(j));
            }
            if (inCategory && geoms.length() > 0) out.put(new JSONObject(e.toString()).put("geometries", geoms));
        }
        return new JSONObject().put("title", title).put("events", out).toString();
    }

    /** Sums the populations of the places inside rings[0]; LANDAREA is the ring's spherical area. */
    private String estimate(Map<String, String> params) throws JSONException {
        double[][] ring;
        try {
            if (!"json".equals(params.get("f"))) return error("Parameter f must be json.");
            String fs = params.get("Input_Feature_Set");
            if (fs == null) return error("Parameter Input_Feature_Set is missing.");
            JSONArray r = new JSONObject(fs).getJSONArray("features").getJSONObject(0)
                    .getJSONObject("geometry").getJSONArray("rings").getJSONArray(0);
            if (r.length() < 4) return error("The ring needs at least 4 points.");
            ring = new double[r.length()][];
            for (int i = 0; i < r.length(); i++) {
                ring[i] = new double[] {r.getJSONArray(i).getDouble(0), r.getJSONArray(i).getDouble(1)};
                if (!Double.isFinite(ring[i][0]) || !Double.isFinite(ring[i][1])) return error("A coordinate is not a number.");
            }
        } catch (JSONException e) {
            return error("Invalid value for parameter Input_Feature_Set: " + e.getMessage());
        }
        long population = 0;
        JSONArray all = places.getJSONArray("places");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if (inside(ring, p.getDouble("lon"), p.getDouble("lat"))) population += p.getLong("population");
        }
        JSONObject attributes = new JSONObject().put("POPULATION", population)
                .put("LANDAREA", Math.round(area(ring) * 100) / 100.0).put("YEAR", places.getInt("year"));
        JSONObject value = new JSONObject().put("features", new JSONArray().put(new JSONObject().put("attributes", attributes)));
        JSONObject result = new JSONObject().put("paramName", "Output_Feature_Set")
                .put("dataType", "GPFeatureRecordSetLayer").put("value", value);
        return new JSONObject().put("results", new JSONArray().put(result)).put("messages", new JSONArray()).toString();
    }

    private static String error(String detail) throws JSONException {
        JSONObject err = new JSONObject().put("code", 400).put("message", "Unable to complete operation.")
                .put("details", new JSONArray().put(detail));
        return new JSONObject().put("error", err).toString();
    }

    /** Ray casting on [lon, lat] pairs. */
    private static boolean inside(double[][] ring, double x, double y) {
        boolean in = false;
        for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
            double xi = ring[i][0], yi = ring[i][1], xj = ring[j][0], yj = ring[j][1];
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) in = !in;
        }
        return in;
    }

    /** Spherical polygon area in m^2, summing polar triangle areas as android-maps-utils' SphericalUtil does. */
    private static double area(double[][] ring) {
        double total = 0;
        double prevTan = Math.tan((Math.PI / 2 - Math.toRadians(ring[ring.length - 1][1])) / 2);
        double prevLng = Math.toRadians(ring[ring.length - 1][0]);
        for (double[] point : ring) {
            double tan = Math.tan((Math.PI / 2 - Math.toRadians(point[1])) / 2);
            double lng = Math.toRadians(point[0]);
            double t = tan * prevTan, dLng = lng - prevLng;
            total += 2 * Math.atan2(t * Math.sin(dLng), 1 + t * Math.cos(dLng));
            prevTan = tan;
            prevLng = lng;
        }
        return Math.abs(total * EARTH_RADIUS * EARTH_RADIUS);
    }
}
