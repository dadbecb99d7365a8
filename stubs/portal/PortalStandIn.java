/*
 * Stand-in for the portal's API and file server (portal.example, notify-host.example), run on this
 * machine over https on port 443. Its key is the PKCS12 file named by javax.net.ssl.trustStore, the
 * same file the app's client trusts. app_api.php answers register_fcm_token (records the token under
 * the request's Cookie header) and get_notifications (the notifications held with an id above
 * after_id); any other path serves the file of that name from the folder it is given.
 *
 * By hand: java -cp target/classes -Djavax.net.ssl.trustStore=... -Djavax.net.ssl.trustStorePassword=...
 *     portal.PortalStandIn <folder of files> [<id> <title> <body>]...
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PortalStandIn {
    /** Token by the Cookie header it was registered with. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** The action of each app_api.php request, in order. */
    public final List<String> actions = new CopyOnWriteArrayList<>();
    private final Map<Integer, String[]> notifications = new TreeMap<>();
    private final File files;
    private final HttpsServer server;

    public PortalStandIn(File files) throws Exception {
        this.files = files;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        server.createContext("/", this::handle);
        server.start();
    }

    /** What an operator does: adds a notification for the app to fetch. */
    public synchronized void addNotification(int id, String title, String body) {
        notifications.put(id, new String[] {title, body});
    }

    public void stop() {
        server.stop(0);
    }

    private static SSLContext serverContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keyManagers.getKeyManagers(), null, null);
        // Under Robolectric the Conscrypt provider comes first and breaks the JDK's own TLS server:
        // its first engine is made without it, then Conscrypt goes back in front.
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) {
            Security.removeProvider("Conscrypt");
        }
        try {
            context.createSSLEngine();
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, 1);
            }
        }
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals("/app_api.php")) {
            answer(exchange, 200, "application/json", api(exchange, request).getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(files, new File(path).getName());
        if (!file.isFile()) {
            answer(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        answer(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
    }

    private synchronized String api(HttpExchange exchange, String request) {
        String query = exchange.getRequestURI().getQuery();
        String action = query == null ? "" : query.replaceFirst(".*action=([^&]*).*", "$1");
        actions.add(action);
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (action.equals("register_fcm_token")) {
            String token = field(request, "\"token\"\\s*:\\s*\"([^\"]*)\"");
            if (cookie == null || token == null) {
                return "{\"ok\":false}";
            }
            tokens.put(cookie, token);
            return "{\"ok\":true}";
        }
        if (action.equals("get_notifications")) {
            String after = field(request, "\"after_id\"\\s*:\\s*(\\d+)");
            StringBuilder list = new StringBuilder();
            for (Map.Entry<Integer, String[]> entry : notifications.entrySet()) {
                if (entry.getKey() > (after == null ? 0 : Integer.parseInt(after))) {
                    list.append(list.length() == 0 ? "" : ",").append("{\"id\":").append(entry.getKey())
                        .append(",\"title\":").append(quote(entry.getValue()[0]))
                        .append(",\"body\":").append(quote(entry.getValue()[1])).append('}');
                }
            }
            return "{\"notifications\":[" + list + "]}";
        }
        return "{\"ok\":false,\"error\":\"unknown action\"}";
    }

    private static String field(String json, String pattern) {
        Matcher matcher = Pattern.compile(pattern).matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        PortalStandIn portal = new PortalStandIn(new File(args.length > 0 ? args[0] : "."));
        for (int i = 1; i + 2 < args.length; i += 3) {
            portal.addNotification(Integer.parseInt(args[i]), args[i + 1], args[i + 2]);
        }
        System.out.println("portal stand-in on https://127.0.0.1:443 serving " + portal.files);
    }
}
