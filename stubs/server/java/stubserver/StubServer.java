/*
 * Stand-in for the app's backend, which can't be had here. One in-memory server answers the paths
 * that the app calls on all of its host names: HTTPS on 9002 and 443, HTTP on 9001, 8500 and 80.
 * The app reaches it only through its own URLs: stubs/hosts points those names at 127.0.0.1 and the
 * trust store made by stubs/make-cert.sh holds this server's certificate. It also starts Debian's
 * mosquitto on 127.0.0.1:1884 for the chat, if nothing listens there yet.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** Answers one request: a String is sent as it is, a byte[] as an image, null as 404, anything else as JSON. */
    public interface Route {
        Object handle(Req req) throws Exception;
    }

    public static final Gson GSON = new GsonBuilder().serializeNulls().create();
    static final Map<String, Route> ROUTES = new ConcurrentHashMap<>();
    static final Map<String, Route> PREFIXES = new ConcurrentHashMap<>();
    private static final String STARTED = "stubserver.started";
    /** Paths the app called that no route answers (read through /stub/missed). */
    static final java.util.Set<String> MISSED = ConcurrentHashMap.newKeySet();

    private StubServer() {
    }

    /** Exact path; returns the route it replaces, so that a test can put it back. */
    public static Route route(String path, Route route) {
        return ROUTES.put(path, route);
    }

    /** Every path under the prefix (ending in '/'); the rest of the path is Req.tail. */
    public static void prefix(String prefix, Route route) {
        PREFIXES.put(prefix, route);
    }

    /** Starts the server once per JVM (tests may run in several class loaders). */
    public static synchronized void start() {
        if (System.getProperty(STARTED) != null) {
            return;
        }
        try {
            StartRoutes.register();
            MainRoutes.register();
            MeRoutes.register();
            ChatRoutes.register();
            StoryRoutes.register();
            ExchangeRoutes.register();
            SSLContext ssl = sslContext();
            for (int port : new int[] {9002, 443}) {
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                serve(https);
            }
            for (int port : new int[] {9001, 8500, 80}) {
                serve(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50));
            }
            startBroker();
            System.setProperty(STARTED, "true");
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    private static void serve(HttpServer server) {
        server.createContext("/", StubServer::exchange);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private static SSLContext sslContext() throws Exception {
        String trust = System.getProperty("javax.net.ssl.trustStore");
        String file = trust.substring(0, trust.lastIndexOf('/') + 1) + "server.p12";
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private static void startBroker() throws IOException, InterruptedException {
        if (listening(1884)) {
            return;
        }
        String conf = System.getProperty("jdk.net.hosts.file").replaceAll("hosts$", "mosquitto.conf");
        Process broker = new ProcessBuilder("mosquitto", "-c", conf).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
        for (int i = 0; i < 50 && !listening(1884); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        Req req = null;
        try {
            req = new Req(ex);
            Route route = ROUTES.get(req.path);
            if (route == null) {
                String best = null;
                for (String p : PREFIXES.keySet()) {
                    if (req.path.startsWith(p) && (best == null || p.length() > best.length())) {
                        best = p;
                    }
                }
                if (best != null) {
                    req.tail = req.path.substring(best.length());
                    route = PREFIXES.get(best);
                }
            }
            Object answer = route == null ? null : route.handle(req);
            if (route == null) {
                status = 404;
                MISSED.add(req.path);
                out = ("no stand-in for " + req.path).getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            } else if (answer == null) {
                status = 404;
                out = "none".getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            } else if (answer instanceof byte[]) {
                out = (byte[]) answer;
                type = "image/png";
            } else if (answer instanceof String) {
                out = ((String) answer).getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=utf-8";
            } else {
                out = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        if (req != null && req.newSession != null) {
            ex.getResponseHeaders().add("Set-Cookie", "SID=" + req.newSession + "; Path=/");
        }
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
