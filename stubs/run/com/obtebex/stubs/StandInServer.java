/*
 * Stand-in (stubs/) for the two public servers that can't be reached here: the forecast feed of
 * opendata.bordeaux-metropole.fr and the release server releases.example. One HTTPS server on
 * 127.0.0.1:443 answers both; the app reaches it through its own fixed URLs, by the JVM's hosts
 * file (stubs/hosts) and trust store (target/tls.p12, also this server's key). The feed's answers
 * are computed from the rows it is given: the where clause's date filter, order_by, offset and
 * limit; the release path serves the description it is given.
 */
package com.obtebex.stubs;

import com.sun.net.httpserver.HttpExchange;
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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer implements AutoCloseable {
    static final String RECORDS =
        "/api/explore/v2.1/catalog/datasets/previsions_pont_chaban/records";
    static final String RELEASE = "/obtebex/release.json";
    private static final Pattern SINCE = Pattern.compile("(\\w+) >= date'([0-9-]{10})'");

    private final List<JSONObject> rows = new CopyOnWriteArrayList<>();
    private volatile String release;
    private final HttpsServer server;

    public StandInServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Adds a forecast row; day is yyyy-MM-dd and times HH:mm, Paris time, as the feed gives them. */
    public void addRow(String day, String closing, String reopening, String boat) throws Exception {
        rows.add(new JSONObject().put("date_passage", day).put("fermeture_a_la_circulation", closing)
            .put("re_ouverture_a_la_circulation", reopening).put("bateau", boat));
    }

    public void release(long versionCode, String url) throws Exception {
        release = new JSONObject().put("versionCode", versionCode).put("url", url).toString();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals(RECORDS)) {
                send(exchange, 200, records(query(exchange.getRequestURI().getRawQuery())));
            } else if (path.equals(RELEASE) && release != null) {
                send(exchange, 200, release);
            } else {
                // Unknown paths, and the release path before release() is called, get 404 with an
                // empty JSON object rather than the real servers' error bodies.
                send(exchange, 404, "{}");
            }
        } catch (Exception error) {
            send(exchange, 400, "{}");
        }
    }

    private String records(Map<String, String> query) throws Exception {
        List<JSONObject> kept = new ArrayList<>();
        Matcher since = SINCE.matcher(query.getOrDefault("where", ""));
        boolean filtered = since.matches();
        // Only a single field >= date'yyyy-MM-dd' clause is understood, and anything else gets a
        // 400 here. The real Explore API accepts full ODSQL where clauses.
        if (!filtered && query.containsKey("where")) throw new IllegalArgumentException("where");
        // Dates are compared as yyyy-MM-dd strings, which orders them the same way the feed's date
        // filter does.
        for (JSONObject row : rows) {
            if (!filtered || row.getString(since.group(1)).compareTo(since.group(2)) >= 0) kept.add(row);
        }
        Comparator<JSONObject> order = (a, b) -> 0;
        for (String term : query.getOrDefault("order_by", "").split(",")) {
            String[] parts = term.trim().split(" +");
            if (parts[0].isEmpty()) continue;
            Comparator<JSONObject> field = Comparator.comparing(row -> row.optString(parts[0]));
            order = order.thenComparing(parts.length > 1 && parts[1].equalsIgnoreCase("DESC")
                ? field.reversed() : field);
        }
        kept.sort(order);
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        // The real API also defaults to 10 rows, but it refuses a limit above 100 with an error,
        // while this stub serves any limit.
        int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
        JSONArray page = new JSONArray();
        for (int index = offset; index < Math.min(kept.size(), offset + limit); index++) {
            page.put(kept.get(index));
        }
        return new JSONObject().put("total_count", kept.size()).put("results", page).toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
