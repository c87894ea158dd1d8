/*
 * Stand-in for the app's HTTP gateway (the streaming back end), for tests and local runs only.
 * One small server on the JDK's com.sun.net.httpserver: it reads users, channels, movies and the
 * update offer from the data files under data/, issues and checks tokens, looks movies up by id,
 * serves the files under files/ (HLS playlists, an ADTS audio segment, the update APK) and writes
 * its own address in place of {base} in the addresses it hands out.
 *
 * Run on its own: java stubs/GatewayStub.java [port] [folder], from the project's root.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GatewayStub {

    private static final String JSON = "application/json; charset=utf-8";

    private final Path root;
    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    /** Serves the data/ and files/ folders under root; port 0 takes a free port. */
    public GatewayStub(Path root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/login", this::login);
        server.createContext("/api/channels", ex -> {
            if (authorized(ex)) send(ex, 200, JSON, data("channels.json"));
        });
        server.createContext("/api/movies", ex -> {
            if (authorized(ex)) send(ex, 200, JSON, data("movies.json"));
        });
        server.createContext("/api/movie/", this::movie);
        server.createContext("/api/app/update", ex -> send(ex, 200, JSON, data("update.json")));
        server.createContext("/files/", this::file);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A token that the endpoints behind Bearer accept, as a sign-in gives. */
    public String issueToken() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String user = jsonString(body, "username");
        String password = jsonString(body, "password");
        Properties users = properties("users.properties");
        if (user != null && password != null && password.equals(users.getProperty(user))) {
            send(ex, 200, JSON, "{\"token\":\"" + issueToken() + "\"}");
        } else {
            send(ex, 401, JSON, "{\"error\":\"Usuário ou senha inválidos\"}");
        }
    }

    private void movie(HttpExchange ex) throws IOException {
        if (!authorized(ex)) return;
        String id = ex.getRequestURI().getPath().substring("/api/movie/".length());
        String url = properties("movie_streams.properties").getProperty(id);
        if (url == null) {
            send(ex, 404, JSON, "{\"error\":\"Filme não encontrado\"}");
        } else {
            send(ex, 200, JSON, "{\"url_hls\":\"" + withBase(url) + "\"}");
        }
    }

    private void file(HttpExchange ex) throws IOException {
        Path file = root.resolve("files").resolve(ex.getRequestURI().getPath().substring("/files/".length()));
        if (!Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : name.endsWith(".aac") ? "audio/aac"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file));
    }

    private boolean authorized(HttpExchange ex) throws IOException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Bearer ") && tokens.contains(header.substring(7).trim())) {
            return true;
        }
        send(ex, 401, JSON, "{\"error\":\"Token inválido\"}");
        return false;
    }

    private String data(String name) throws IOException {
        return withBase(Files.readString(root.resolve("data").resolve(name)));
    }

    private String withBase(String text) {
        return text.replace("{base}", baseUrl());
    }

    private Properties properties(String name) throws IOException {
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(root.resolve("data").resolve(name))) {
            props.load(reader);
        }
        return props;
    }

    /** The string value of a top-level field of a flat JSON object, or null. */
    private static String jsonString(String json, String field) {
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        Matcher esc = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuilder out = new StringBuilder();
        while (esc.find()) {
            String e = esc.group(1);
            String c = e.length() == 5 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16))
                    : "b".equals(e) ? "\b" : "f".equals(e) ? "\f" : "n".equals(e) ? "\n"
                    : "r".equals(e) ? "\r" : "t".equals(e) ? "\t" : e;
            esc.appendReplacement(out, Matcher.quoteReplacement(c));
        }
        esc.appendTail(out);
        return out.toString();
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        try (InputStream ignored = ex.getRequestBody(); OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, body.length);
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        GatewayStub stub = new GatewayStub(Paths.get(args.length > 1 ? args[1] : "stubs"), port);
        System.out.println("Gateway stand-in at " + stub.baseUrl());
    }
}
