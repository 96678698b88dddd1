/*
 * Stand-in for the account server at https://accounts.example/carbon14/v1, a sign-in service with a
 * paid AI membership that can't be had here. It answers only what the app calls: register, sign in
 * and out, the membership state, the account's documents and the AI diagnosis. Users, sessions and
 * documents are kept for real, in memory. Membership answers unpaid for every account: ai.enabled is
 * false and /diagnoses answers 403; only code among the tests (a subclass) may make an account paid.
 *
 * HTTPS on port 443 with the self-signed certificate that android-resources.sh writes to
 * target/accounts/keystore.p12; the JVM that runs the app maps accounts.example to 127.0.0.1 with
 * -Djdk.net.hosts.file and trusts the certificate through -Djavax.net.ssl.trustStore (see pom.xml).
 * Started by the tests themselves, or by hand as the README says.
 */
package accounts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountServer {
    public static final String BASE = "/carbon14/v1";
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_.-]{3,32}");
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** An answer: an HTTP status and a JSON body, or no body. */
    public record Reply(int status, String body) {
        static Reply of(int status, JSONObject body) throws JSONException {
            return new Reply(status, body.toString());
        }
    }

    private record Document(long id, String name, String content) {}

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, List<Document>> documents = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextDocumentId = 1;
    private HttpsServer server;

    public static void main(String[] args) throws Exception {
        String keystore = args.length > 0 ? args[0] : "target/accounts/keystore.p12";
        new AccountServer().start(keystore);
        System.out.println("Account server stand-in: https://accounts.example" + BASE + " on 127.0.0.1:443");
    }

    public void start(String keystore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keystore)) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(BASE, this::exchange);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Whether the account has paid for AI membership: no account has, here. */
    protected boolean isPaid(String username) {
        return false;
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath().substring(BASE.length());
            reply = reply(exchange.getRequestMethod(), path, token, body);
        } catch (JSONException error) {
            reply = new Reply(400, null);
        }
        byte[] bytes = reply.body() == null ? null : reply.body().getBytes(StandardCharsets.UTF_8);
        if (bytes != null) exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status(), bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(bytes);
            }
        }
        exchange.close();
    }

    protected synchronized Reply reply(String method, String path, String token, String body) throws JSONException {
        String route = method + " " + path;
        if (route.equals("POST /auth/register") || route.equals("POST /auth/sessions")) {
            JSONObject credentials = new JSONObject(body);
            String username = credentials.getString("username").trim().toLowerCase(Locale.ROOT);
            String password = credentials.getString("password");
            if (route.equals("POST /auth/sessions")) {
                if (!password.equals(passwords.get(username))) return new Reply(401, null);
                byte[] secret = new byte[32];
                random.nextBytes(secret);
                String newToken = HexFormat.of().formatHex(secret);
                sessions.put(newToken, username);
                return Reply.of(201, new JSONObject().put("access_token", newToken));
            }
            if (!USERNAME.matcher(username).matches() || password.length() < 10 || password.length() > 128) {
                return new Reply(422, null);
            }
            if (passwords.containsKey(username)) return new Reply(409, null);
            passwords.put(username, password);
            return Reply.of(201, new JSONObject().put("username", username));
        }
        String username = token == null ? null : sessions.get(token);
        if (username == null) return new Reply(401, null);
        List<Document> own = documents.computeIfAbsent(username, name -> new ArrayList<>());
        switch (route) {
            case "DELETE /auth/sessions/current":
                sessions.remove(token);
                return new Reply(204, null);
            case "GET /me/entitlements":
                return Reply.of(200, new JSONObject().put("ai", new JSONObject().put("enabled", isPaid(username))));
            case "GET /knowledge/documents": {
                JSONArray items = new JSONArray();
                for (Document document : own) items.put(new JSONObject().put("id", document.id()).put("name", document.name()));
                return Reply.of(200, new JSONObject().put("items", items));
            }
            case "POST /knowledge/documents": {
                JSONObject request = new JSONObject(body);
                Document document = new Document(nextDocumentId++, request.getString("name"), request.getString("content"));
                own.add(document);
                return Reply.of(201, new JSONObject().put("id", document.id()).put("name", document.name()));
            }
            case "POST /diagnoses": {
                if (!isPaid(username)) return new Reply(403, null);
                JSONObject request = new JSONObject(body);
                Document document = null;
                if (request.has("document_id")) {
                    long id = request.getLong("document_id");
                    document = own.stream().filter(it -> it.id() == id).findFirst().orElse(null);
                    if (document == null) return new Reply(404, null);
                }
                return Reply.of(200, new JSONObject().put("answer", diagnose(request.getString("question"), document)));
            }
            default:
                return new Reply(404, null);
        }
    }

    /**
     * Answers from the question and the material it refers to (the document, or else the text that
     * follows the question's first line): the lines of that material that share a word with it.
     */
    private static String diagnose(String question, Document document) {
        List<String> lines = question.lines().toList();
        String task = lines.isEmpty() ? "" : lines.get(0);
        List<String> reference = document != null ? document.content().lines().toList() : lines.subList(Math.min(1, lines.size()), lines.size());
        List<String> words = List.of(task.split("[\\s，。、：:,.;；？?]+"));
        StringBuilder answer = new StringBuilder("问题：").append(task);
        if (document != null) answer.append("\n资料：").append(document.name());
        reference.stream()
                .filter(line -> words.stream().anyMatch(word -> word.length() >= 2 && line.contains(word)))
                .forEach(line -> answer.append("\n相关：").append(line));
        return answer.toString();
    }
}
