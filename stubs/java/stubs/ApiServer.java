// Stand-in for the app's API server, for tests and manual tries; NOT the real server.
// ApiServer: a small HTTPS server on 127.0.0.1 (port 8443, or system property stubs.port)
// with a self-made certificate (<stubs.dir>/server.p12), serving canned data loaded from
// the JSON files in <stubs.dir>/data (stubs.dir defaults to "stubs").
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ApiServer {
    /** The app's ruta_generica: every API path starts with it. */
    public static final String PREFIX = "/api/";
    private static final char[] PASSWORD = "stubpass".toCharArray();

    private static ApiServer running;

    private final HttpsServer server;
    private final Map<String, Endpoint> routes = new LinkedHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final JSONObject data = new JSONObject();

    /** Starts the server, or returns the one already running. */
    public static synchronized ApiServer start() {
        if (running != null) {
            return running;
        }
        try {
            ApiServer s = new ApiServer(Integer.getInteger("stubs.port", 8443));
            // ---- Endpoint registrations: one line per class, e.g. ConfigEndpoints.register(s); ----
            InstallationEndpoints.register(s);
            LoginEndpoints.register(s);
            NotificationEndpoints.register(s);
            ConfigEndpoints.register(s);
            ReservationEndpoints.register(s);
            ClassEndpoints.register(s);
            // ---- end of endpoint registrations ----
            s.reset();
            s.server.start();
            running = s;
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("stub API server could not start", e);
        }
    }

    public static void main(String[] args) {
        ApiServer s = start();
        System.out.println("Stub API server on https://localhost:" + s.port() + PREFIX);
        System.out.println("secretKey without installation: " + Signer.sign(null));
        // The server's own thread keeps the JVM running.
    }

    private ApiServer(int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(baseDir().resolve("server.p12"))) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        // The default TLS provider: the JDK's, or Conscrypt when Robolectric has put it first.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        ssl.createSSLEngine(); // sets the provider up now, before another provider may be put first
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::serve);
    }

    /** The stubs folder: system property stubs.dir, default "stubs". */
    public static Path baseDir() {
        return Paths.get(System.getProperty("stubs.dir", "stubs"));
    }

    public static Path dataDir() {
        return baseDir().resolve("data");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        server.stop(0);
        synchronized (ApiServer.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    /**
     * Registers an endpoint. A name is matched against the path after "/api/", or against
     * the full path if it starts with "/". A name ending in "/" is a prefix route; the
     * exact name wins, then the longest matching prefix.
     */
    public synchronized void route(String name, Endpoint e) {
        routes.put(name, e);
    }

    /**
     * Reloads the data from the files and clears requests(). Each data/NAME.json becomes
     * data().get(NAME), e.g. data/installations.json is the array data().getJSONArray("installations").
     */
    public synchronized void reset() {
        try {
            Iterator<String> it = data.keys();
            List<String> names = new ArrayList<>();
            while (it.hasNext()) {
                names.add(it.next());
            }
            for (String n : names) {
                data.remove(n);
            }
            try (DirectoryStream<Path> files = Files.newDirectoryStream(dataDir(), "*.json")) {
                for (Path f : files) {
                    String name = f.getFileName().toString().replaceFirst("\\.json$", "");
                    String text = Files.readString(f, StandardCharsets.UTF_8);
                    data.put(name, new JSONTokener(text).nextValue());
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stub data could not be loaded from " + dataDir(), e);
        }
        requests.clear();
    }

    /** The mutable in-memory data; tests may change it (reset() reloads it). */
    public JSONObject data() {
        return data;
    }

    /** The installation object with this IDInstalacion in data(), or null. */
    public synchronized JSONObject installation(int id) {
        return InstallationEndpoints.find(data, String.valueOf(id));
    }

    /** Path and query (as sent) of every request since the last reset(), in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            requests.add(ex.getRequestURI().getRawPath()
                    + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()));
            // Parameters come in the query and, for a POST, in its form body too.
            Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
            params.putAll(parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            Reply reply;
            synchronized (this) {
                Endpoint e = find(ex.getRequestURI().getPath());
                try {
                    reply = e == null ? Reply.status(404, "")
                            : e.handle(params, data);
                } catch (Exception failure) {
                    failure.printStackTrace();
                    reply = Reply.status(500, failure.toString());
                }
            }
            byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
            if (reply.contentType != null) {
                ex.getResponseHeaders().set("Content-Type", reply.contentType);
            }
            ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            ex.close();
        }
    }

    private Endpoint find(String path) {
        String rest = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : null;
        Endpoint best = null;
        int bestLength = -1;
        for (Map.Entry<String, Endpoint> r : routes.entrySet()) {
            String name = r.getKey();
            String target = name.startsWith("/") ? path : rest;
            if (target == null) {
                continue;
            }
            if (target.equals(name)) {
                return r.getValue();
            }
            if (name.endsWith("/") && target.startsWith(name) && name.length() > bestLength) {
                best = r.getValue();
                bestLength = name.length();
            }
        }
        return best;
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }
}
