// Stand-in for the Calranix web app's server (BuildConfig.API_ORIGIN), for runs of the app on this
// machine: the real server can't be had here. JDK only: `java stubs/WebAppStub.java`.
//
// HTTPS on 127.0.0.1:443 with a self-signed certificate for app.portal.example, made at start with
// keytool in target/stub/ beside target/stub/truststore.p12 (password "changeit") for the client.
// State lives in memory: sessions by cookie, whether each one's device is remembered, and its push
// tokens. Routes: GET /login?user=NAME signs in and sets the session cookie; POST /api/world/device
// {"action":"remember"|"logout"}; GET /api/auth/session; POST /api/world?action=register-push-token
// {"token"}; any other path is a plain page.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebAppStub {
    static final String HOST = "app.portal.example";
    static final char[] PASSWORD = "changeit".toCharArray();

    record Session(String user, boolean[] remembered, Set<String> pushTokens) {}

    static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        File dir = new File("target/stub");
        dir.mkdirs();
        File server = new File(dir, "server.p12");
        File trust = new File(dir, "truststore.p12");
        File cert = new File(dir, "server.pem");
        server.delete();
        trust.delete();
        keytool("-genkeypair", "-alias", HOST, "-keyalg", "RSA", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
            "-validity", "30", "-keystore", server.getPath());
        keytool("-exportcert", "-rfc", "-alias", HOST, "-keystore", server.getPath(), "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", HOST, "-file", cert.getPath(), "-keystore", trust.getPath());

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(server)) { keys.load(in, PASSWORD); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", WebAppStub::handle);
        https.start();
        System.out.println("https://" + HOST + " on 127.0.0.1:443; truststore " + trust.getPath());
    }

    static void keytool(String... args) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of(
            new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD)));
        command.addAll(1, List.of(args));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IllegalStateException("keytool " + args[0]);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String sid = cookie(exchange.getRequestHeaders().getFirst("Cookie"));
        Session session = sid == null ? null : sessions.get(sid);
        System.out.println(method + " " + exchange.getRequestURI() + (session == null ? "" : " [" + session.user() + "]"));

        if (method.equals("GET") && path.equals("/login") && query.startsWith("user=")) {
            String user = query.substring(5);
            byte[] id = new byte[16];
            random.nextBytes(id);
            sid = HexFormat.of().formatHex(id);
            sessions.put(sid, new Session(user, new boolean[1], ConcurrentHashMap.newKeySet()));
            setCookie(exchange, sid, 86400);
            send(exchange, 200, "text/html", "<p>Signed in as " + user + ".</p>");
        } else if (path.startsWith("/api/") && session == null) {
            send(exchange, 401, "application/json", "{\"error\":\"signed-out\"}");
        } else if (method.equals("POST") && path.equals("/api/world/device")) {
            String action = field(body, "action");
            if ("remember".equals(action)) {
                session.remembered()[0] = true;
            } else if ("logout".equals(action)) {
                sessions.remove(sid);
                setCookie(exchange, "", 0);
            } else {
                send(exchange, 400, "application/json", "{\"error\":\"unknown-action\"}");
                return;
            }
            send(exchange, 200, "application/json", "{\"ok\":true}");
        } else if (method.equals("GET") && path.equals("/api/auth/session")) {
            setCookie(exchange, sid, 86400);
            send(exchange, 200, "application/json", "{\"user\":{\"name\":\"" + session.user()
                + "\",\"deviceRemembered\":" + session.remembered()[0] + "}}");
        } else if (method.equals("POST") && path.equals("/api/world") && query.equals("action=register-push-token")) {
            String token = field(body, "token");
            if (token == null) {
                send(exchange, 400, "application/json", "{\"error\":\"no-token\"}");
                return;
            }
            session.pushTokens().add(token);
            send(exchange, 200, "application/json", "{\"tokens\":" + session.pushTokens().size() + "}");
        } else if (path.startsWith("/api/")) {
            send(exchange, 404, "application/json", "{\"error\":\"not-found\"}");
        } else {
            send(exchange, 200, "text/html", "<p>Calranix " + path + (session == null ? " (signed out)" : " for " + session.user()) + "</p>");
        }
    }

    static String cookie(String header) {
        Matcher m = Pattern.compile("(?:^|;\\s*)sid=([0-9a-f]+)").matcher(header == null ? "" : header);
        return m.find() ? m.group(1) : null;
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static void setCookie(HttpExchange exchange, String sid, int maxAge) {
        exchange.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/; Max-Age=" + maxAge + "; Secure; HttpOnly");
    }

    static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
