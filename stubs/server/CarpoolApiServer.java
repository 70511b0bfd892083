// Stand-in for the carpool web API (the real server can't be had here). It answers the app's
// RemoteActions on 127.0.0.1 with the JDK's HTTP server, doing the work from each request.
// Run: java stubs/server/CarpoolApiServer.java PORT LATEST_VERSION APK_FILE EVENTS_FILE
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class CarpoolApiServer {
    // The Basic credential that the app's RemoteAction sends: Constants.APP_ID and APP_PASSWORD.
    static final String APP_CREDENTIAL = "Basic " + Base64.getEncoder().encodeToString(
            "YOUR_APP_ID:YOUR_APP_PASSWORD".getBytes(StandardCharsets.UTF_8));

    static String latest_version;
    static Path apk_file;
    static Path events_file;
    static final Set<String> registered = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: CarpoolApiServer PORT LATEST_VERSION APK_FILE EVENTS_FILE");
            System.exit(2);
        }
        latest_version = args[1];
        apk_file = Paths.get(args[2]);
        events_file = Paths.get(args[3]);
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", CarpoolApiServer::handle);
        server.start();
        System.out.println("carpool API stand-in on http://127.0.0.1:" + args[0]);
    }

    static String apkPath() {
        return "/apk/carpool-" + latest_version + ".apk";
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if ("GET".equals(ex.getRequestMethod()) && path.equals(apkPath())) {
                send(ex, 200, Files.readAllBytes(apk_file), null);
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 404, "NOT FOUND", null);
                return;
            }
            if (!APP_CREDENTIAL.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, "UNAUTHORIZED APP", null);
                return;
            }
            Map<String, Object> json = asObject(new Json(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value());
            Object token = json.get("token");
            if (!(token instanceof String) || ((String) token).isEmpty()) {
                send(ex, 401, "INVALID TOKEN", null);
                return;
            }
            String install_id = String.valueOf(json.get("install_id"));
            switch (path) {
                case "/ping":
                    registered.add(install_id);
                    System.out.println("ping: registered " + install_id + " (" + registered.size() + " in all)");
                    send(ex, 200, "OK", null);
                    break;
                case "/events":
                    send(ex, 200, storeEvents(install_id, asObject(json.get("payload"))), null);
                    break;
                case "/version":
                    String version = String.valueOf(json.get("app_version"));
                    System.out.println("version: " + version + ", latest " + latest_version);
                    if (version.equals(latest_version)) {
                        send(ex, 200, "CURRENT", null);
                    } else {
                        send(ex, 200, "UPGRADE", apkPath());
                    }
                    break;
                case "/my/link":
                    long to = ((Number) json.get("epoch_elapsed_ms")).longValue();
                    long from = to - ((Number) json.get("request_duration_ms")).longValue();
                    String link = String.format("my/%s/%s?from=%d&to=%d", json.get("request_type"), install_id, from, to);
                    System.out.println("link: " + link);
                    send(ex, 200, "OK", link);
                    break;
                default:
                    send(ex, 404, "NOT FOUND", null);
            }
        } catch (RuntimeException e) {
            send(ex, 400, "BAD REQUEST " + e.getMessage(), null);
        }
    }

    /** Appends a line "install_id type base64" per event and reports the count of each type. */
    static synchronized String storeEvents(String install_id, Map<String, Object> payload) throws IOException {
        Map<String, Integer> counts = new TreeMap<>();
        try (FileWriter out = new FileWriter(events_file.toFile(), true)) {
            for (Map.Entry<String, Object> type : payload.entrySet()) {
                for (Object event : (List<?>) type.getValue()) {
                    Base64.getDecoder().decode((String) event);
                    out.write(install_id + " " + type.getKey() + " " + event + "\n");
                    counts.merge(type.getKey(), 1, Integer::sum);
                }
            }
        }
        System.out.println("events from " + install_id + ": " + counts);
        return "STORED " + counts;
    }

    static void send(HttpExchange ex, int code, String body, String location) throws IOException {
        send(ex, code, body.getBytes(StandardCharsets.UTF_8), location);
    }

    static void send(HttpExchange ex, int code, byte[] body, String location) throws IOException {
        if (location != null) {
            ex.getResponseHeaders().set("Location", location);
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asObject(Object o) {
        if (!(o instanceof Map)) {
            throw new IllegalArgumentException("a JSON object was expected");
        }
        return (Map<String, Object>) o;
    }

    /** A small JSON reader: objects, arrays, strings, numbers, true, false and null. */
    static class Json {
        final String s;
        int i = 0;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') { i++; return m; }
                do {
                    skip();
                    String key = string();
                    skip();
                    expect(':');
                    m.put(key, value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("bad object at " + i);
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') { i++; return l; }
                do {
                    l.add(value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("bad array at " + i);
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i) throw new IllegalArgumentException("unexpected '" + c + "' at " + i);
            return Double.valueOf(s.substring(start, i));
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
            i++;
            return sb.toString();
        }

        void expect(char c) {
            if (s.charAt(i) != c) throw new IllegalArgumentException("expected '" + c + "' at " + i);
            i++;
        }

        void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
