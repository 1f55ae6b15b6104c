/*
 * STAND-IN, not part of the client: a small local replacement for the two servers the client talks
 * to, which cannot be had here: the web application that -s points at, and the SSO sign-in service
 * that the application redirects to. Both are served on one localhost port, so the host-only
 * pjmauth cookie reaches both.
 *
 * Run with no build step:  java stubs/AppStandIn.java PORT FOLDER USER PASSWORD
 *
 * - POST .../rest/secure/authenticate: 200 "PJM Authenticated" with a valid pjmauth cookie, else
 *   302 to this port.
 * - POST /access/authenticate/ and /access/authenticate/pjmauthcert: checks X-OpenAM-Username and
 *   X-OpenAM-Password against USER and PASSWORD; 200 with {"tokenId":...} and a pjmauth cookie, or
 *   401.
 * - POST /access/logout/: the cookie's token is no longer valid.
 * - Any other path is a file under FOLDER: GET reads it, PUT and POST store the body, DELETE
 *   removes it. A path containing "secure" needs a valid pjmauth cookie first.
 * Each request is printed with its method, path, query and non-standard headers.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the web application and its SSO sign-in service.
 */
public class AppStandIn {

    private static final Set<String> STANDARD_HEADERS = Set.of("Host", "Connection", "Accept-encoding", "User-agent", "Content-length", "Content-type");
    private static final String COOKIE = "pjmauth";

    private final Path folder;
    private final String user;
    private final String password;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private AppStandIn(final Path folder, final String user, final String password) {
        this.folder = folder;
        this.user = user;
        this.password = password;
    }

    /**
     * Starts the stand-in: PORT FOLDER USER PASSWORD.
     */
    public static void main(final String[] args) throws IOException {
        if (args.length != 4) {
            System.out.println("Usage: java stubs/AppStandIn.java PORT FOLDER USER PASSWORD");
            return;
        }
        final AppStandIn standIn = new AppStandIn(Paths.get(args[1]).toAbsolutePath().normalize(), args[2], args[3]);
        Files.createDirectories(standIn.folder);
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                standIn.handle(exchange);
            } catch (final RuntimeException e) {
                e.printStackTrace();
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Serving " + standIn.folder + " on http://localhost:" + server.getAddress().getPort() + "/");
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getPath();
        print(exchange);
        final byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.startsWith("/access/authenticate/")) {
            login(exchange);
        } else if (path.startsWith("/access/logout/")) {
            tokens.remove(token(exchange));
            send(exchange, 200, "{}");
        } else if (path.contains("secure") && !tokens.contains(token(exchange))) {
            final String host = exchange.getRequestHeaders().getFirst("Host");
            exchange.getResponseHeaders().set("Location", "http://" + host + "/access/login");
            send(exchange, 302, "");
        } else if (path.endsWith("/rest/secure/authenticate")) {
            send(exchange, 200, "PJM Authenticated");
        } else {
            file(exchange, method, path, body);
        }
    }

    private void login(final HttpExchange exchange) throws IOException {
        final String givenUser = exchange.getRequestHeaders().getFirst("X-OpenAM-Username");
        final String givenPassword = exchange.getRequestHeaders().getFirst("X-OpenAM-Password");
        if (!user.equals(givenUser) || !password.equals(givenPassword)) {
            send(exchange, 401, "{\"code\":401,\"message\":\"Authentication Failed\"}");
            return;
        }
        final String token = UUID.randomUUID().toString();
        tokens.add(token);
        exchange.getResponseHeaders().set("Set-Cookie", COOKIE + "=" + token + "; Path=/");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, "{\"tokenId\":\"" + token + "\",\"successUrl\":\"/\"}");
    }

    private void file(final HttpExchange exchange, final String method, final String path, final byte[] body) throws IOException {
        final Path file = folder.resolve(path.substring(1)).normalize();
        if (!file.startsWith(folder) || file.equals(folder)) {
            send(exchange, 404, "Not found");
            return;
        }
        switch (method) {
            case "GET":
                if (!Files.isRegularFile(file)) {
                    send(exchange, 404, "Not found");
                    return;
                }
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getFileName() + "\"");
                exchange.sendResponseHeaders(200, Files.size(file));
                try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
                    in.transferTo(out);
                }
                return;
            case "PUT":
            case "POST":
                if (body.length > 0 || "PUT".equals(method)) {
                    Files.createDirectories(file.getParent());
                    Files.write(file, body);
                }
                send(exchange, 200, "Stored " + body.length + " bytes");
                return;
            case "DELETE":
                send(exchange, Files.deleteIfExists(file) ? 200 : 404, "");
                return;
            default:
                send(exchange, 405, "");
        }
    }

    private static String token(final HttpExchange exchange) {
        final List<String> cookies = exchange.getRequestHeaders().getOrDefault("Cookie", List.of());
        for (final String header : cookies) {
            for (final String cookie : header.split(";")) {
                final String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && COOKIE.equals(pair[0])) {
                    return pair[1];
                }
            }
        }
        return "";
    }

    private static void print(final HttpExchange exchange) {
        final StringBuilder line = new StringBuilder(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI());
        for (final Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            if (!STANDARD_HEADERS.contains(header.getKey())) {
                line.append(System.lineSeparator()).append("    ").append(header.getKey()).append(": ").append(String.join(", ", header.getValue()));
            }
        }
        System.out.println(line);
    }

    private static void send(final HttpExchange exchange, final int status, final String text) throws IOException {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
