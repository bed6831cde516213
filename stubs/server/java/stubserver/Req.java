/* One request to the stand-in server, with its values read from the query, a form, JSON or multipart body. */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Req {
    public final String method;
    public final String path;
    public final String host;
    public final String body;
    public final JsonObject json;
    public final Map<String, String> params = new HashMap<>();
    public final Map<String, byte[]> files = new HashMap<>();
    /** Every value of a multipart field sent more than once, in order (params keeps the last). */
    public final Map<String, java.util.List<String>> repeated = new HashMap<>();
    /** The part of the path after a prefix route. */
    public String tail = "";
    /** The session token the app's cookie store sends back, and the one to set on the reply. */
    final String session;
    String newSession;

    Req(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod();
        path = ex.getRequestURI().getPath();
        host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
        byte[] raw;
        try (InputStream in = ex.getRequestBody()) {
            raw = in.readAllBytes();
        }
        body = new String(raw, StandardCharsets.UTF_8);
        String cookies = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
        int at = cookies.indexOf("SID=");
        session = at < 0 ? null : cookies.substring(at + 4).split(";")[0].trim();
        form(ex.getRequestURI().getRawQuery());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        JsonObject parsed = null;
        if (type.startsWith("multipart/")) {
            multipart(raw, type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim());
        } else if (body.trim().startsWith("{")) {
            JsonElement e = JsonParser.parseString(body);
            parsed = e.getAsJsonObject();
            for (Map.Entry<String, JsonElement> p : parsed.entrySet()) {
                JsonElement v = p.getValue();
                params.put(p.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.isJsonNull() ? null : v.toString());
            }
        } else if (body.contains("=")) {
            form(body);
        }
        json = parsed;
    }

    /**
     * The signed-in account of this request's session. The app's cookies are kept per host name and it
     * talks to many, so a request without a known session belongs to the device's last sign-in.
     */
    public Long user() {
        Long id = session == null ? null : Store.SESSIONS.get(session);
        return id != null ? id : Store.lastSignIn;
    }

    /** Starts a session for the account: the reply sets its cookie. */
    public void signIn(long userId) {
        newSession = java.util.UUID.randomUUID().toString();
        Store.SESSIONS.put(newSession, userId);
        Store.lastSignIn = userId;
        Store.account(userId).addProperty("loginDtmLong", System.currentTimeMillis());
    }

    public String param(String name) {
        return params.get(name);
    }

    public String param(String name, String def) {
        String v = params.get(name);
        return v == null ? def : v;
    }

    public long longParam(String name, long def) {
        String v = params.get(name);
        return v == null || v.isEmpty() ? def : Long.parseLong(v.trim());
    }

    private void form(String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.put(k, v);
        }
    }

    private void multipart(byte[] raw, String boundary) {
        String all = new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String name = attr(head, "name");
            if (name == null) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (attr(head, "filename") != null) {
                files.put(name, bytes);
            } else {
                params.put(name, new String(bytes, StandardCharsets.UTF_8));
                repeated.computeIfAbsent(name, k -> new java.util.ArrayList<>()).add(params.get(name));
            }
        }
    }

    private static String attr(String head, String key) {
        int i = head.indexOf(" " + key + "=\"");
        if (i < 0) {
            i = head.indexOf(";" + key + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int start = i + key.length() + 3;
        return head.substring(start, head.indexOf('"', start));
    }
}
