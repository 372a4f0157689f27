// Stand-in for the app's own REST server (RestClient's base address, Remote Config key "rest_server"), which can't be
// had here: an HTTP server on 127.0.0.1 keeping users and synced rows in memory.
// - POST /users/signup {email, password}, /users/login {email, password}, /users/facebook/login {access_token},
//   /users/google/login {id_token} answer {"api_key"}; POST /users/recover {email} answers true (the recovery mail is
//   printed, not sent); POST /users/gcm {token} keeps the caller's push token. Facebook and Google tokens are not
//   checked with those services: the token itself names the account.
// - POST /<table> creates a row and answers it with its new "id"; GET, PUT (fields merged) and DELETE /<table>/<id>
//   read, change and remove it. Tables: vehicles, charges, deadlines, documents, alarms, gas_stations. The caller is
//   named by its "api-key" header; each row belongs to its creator. Field values are kept as the text they came as.
// Request bodies are multipart/form-data (one part a field). Errors: 400 missing or invalid field, 401 unknown key or
// wrong credentials, 403 e-mail already registered or another user's row, 404 no such path or row.
// The app is pointed at it through Remote Config: a properties file with rest_server=http://127.0.0.1:PORT named by the
// system property "firebase.remoteconfig".
// Run: java -cp <classes>:<android-all jar, for org.json> server.RestServer [port]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RestServer {

    private static final List<String> TABLES = Arrays.asList("vehicles", "charges", "deadlines", "documents", "alarms", "gas_stations");
    private static final Pattern ROW_PATH = Pattern.compile("/([a-z_]+)(?:/(\\d+))?/?");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    /** An answer: HTTP status and body. */
    private static final class Answer extends Exception {
        final int status;

        Answer(int status, String body) {
            super(body);
            this.status = status;
        }
    }

    private static final class User {
        final String apiKey = UUID.randomUUID().toString();
        String passwordHash;
        String pushToken;
    }

    private static final class Row {
        final User owner;
        final JSONObject fields;

        Row(User owner, JSONObject fields) {
            this.owner = owner;
            this.fields = fields;
        }
    }

    /** Accounts by e-mail, or by "facebook " or "google " and the token. */
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> keys = new HashMap<>();
    private final Map<String, Map<Long, Row>> rows = new HashMap<>();
    private final Map<String, Long> lastIds = new HashMap<>();

    /** Starts on 127.0.0.1 at port (0: any free one); the port is server.getAddress().getPort(). */
    public static HttpServer start(int port) throws IOException {
        RestServer rest = new RestServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", rest::answer);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("REST stand-in at http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            body = handle(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("api-key"),
                    parts(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody()));
        } catch (Answer a) {
            status = a.status;
            body = a.getMessage();
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = error(String.valueOf(e.getMessage()));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String handle(String method, String path, String apiKey, JSONObject in) throws Answer, JSONException {
        if ("POST".equals(method))
            switch (path) {
                case "/users/signup":
                    return signup(required(in, "email"), required(in, "password"));
                case "/users/login":
                    return login(required(in, "email").toLowerCase(), required(in, "password"));
                case "/users/facebook/login":
                    return key(social("facebook " + required(in, "access_token")));
                case "/users/google/login":
                    return key(social("google " + required(in, "id_token")));
                case "/users/recover":
                    String email = required(in, "email").toLowerCase();
                    if (!EMAIL.matcher(email).matches()) throw new Answer(400, error("invalid e-mail"));
                    if (users.get(email) == null) throw new Answer(401, error("unknown e-mail"));
                    System.out.println("REST stand-in: password recovery mail for " + email);
                    return "true";
                case "/users/gcm":
                    caller(apiKey).pushToken = required(in, "token");
                    return "true";
            }

        Matcher m = ROW_PATH.matcher(path);
        if (!m.matches() || !TABLES.contains(m.group(1))) throw new Answer(404, error("no such path"));
        User user = caller(apiKey);
        Map<Long, Row> table = rows.computeIfAbsent(m.group(1), t -> new HashMap<>());
        if (m.group(2) == null) {
            if (!"POST".equals(method)) throw new Answer(404, error("no such path"));
            long id = lastIds.merge(m.group(1), 1L, Long::sum);
            JSONObject fields = merge(new JSONObject(), in).put("id", id);
            table.put(id, new Row(user, fields));
            return fields.toString();
        }

        Long id = Long.valueOf(m.group(2));
        Row row = table.get(id);
        if (row == null) throw new Answer(404, error("no such row"));
        if (row.owner != user) throw new Answer(403, error("not your row"));
        switch (method) {
            case "GET":
                return row.fields.toString();
            case "PUT":
                return merge(row.fields, in).toString();
            case "DELETE":
                table.remove(id);
                return new JSONObject().put("id", id).toString();
            default:
                throw new Answer(404, error("no such path"));
        }
    }

    private String signup(String email, String password) throws Answer, JSONException {
        email = email.toLowerCase();
        if (!EMAIL.matcher(email).matches()) throw new Answer(400, error("invalid e-mail"));
        if (password.length() < 8) throw new Answer(400, error("password shorter than 8 characters"));
        if (users.containsKey(email)) throw new Answer(403, error("e-mail already registered"));
        User user = new User();
        user.passwordHash = hash(email, password);
        users.put(email, user);
        keys.put(user.apiKey, user);
        return key(user);
    }

    private String login(String email, String password) throws Answer, JSONException {
        User user = users.get(email);
        if (user == null || user.passwordHash == null || !user.passwordHash.equals(hash(email, password)))
            throw new Answer(401, error("wrong e-mail or password"));
        return key(user);
    }

    private User social(String account) {
        User user = users.get(account);
        if (user == null) {
            user = new User();
            users.put(account, user);
            keys.put(user.apiKey, user);
        }
        return user;
    }

    private User caller(String apiKey) throws Answer, JSONException {
        User user = apiKey == null ? null : keys.get(apiKey);
        if (user == null) throw new Answer(401, error("unknown api-key"));
        return user;
    }

    private static String key(User user) throws JSONException {
        return new JSONObject().put("api_key", user.apiKey).toString();
    }

    /** Copies the fields of in (its "id" left out) into row. */
    private static JSONObject merge(JSONObject row, JSONObject in) throws JSONException {
        for (Iterator<String> names = in.keys(); names.hasNext(); ) {
            String name = names.next();
            if (!"id".equals(name)) row.put(name, in.get(name));
        }
        return row;
    }

    private static String required(JSONObject in, String name) throws Answer, JSONException {
        String value = in.optString(name, "").trim();
        if (value.isEmpty()) throw new Answer(400, error("missing " + name));
        return value;
    }

    private static String hash(String email, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((email + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String error(String message) {
        try {
            return new JSONObject().put("error", message).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /**
     * The fields of a multipart/form-data body ("--boundary" CRLF, a Content-Disposition header with the name, an empty
     * line, the value, CRLF; "--boundary--" at the end). The app's encoder puts one more CRLF before the end.
     */
    private static JSONObject parts(String contentType, InputStream body) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = body.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        JSONObject fields = new JSONObject();
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0 || bytes.size() == 0) return fields;
        String delimiter = "--" + contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        String text = bytes.toString("UTF-8");
        int end = text.indexOf(delimiter + "--");
        String[] parts = (end < 0 ? text : text.substring(0, end)).split(Pattern.quote(delimiter), -1);
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !name.find() || name.start() > split) continue;
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            if (i == parts.length - 1 && value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            fields.put(name.group(1), value);
        }
        return fields;
    }
}
