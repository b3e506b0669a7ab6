/*
 * Stand-in for the forum server, another program that can't be had here: a small working forum on a
 * loopback port, its data (config flags, members, threads and posts) read from a plain properties
 * file. Answers are "key=value" lines. A sign-in gives a session cookie and a token; the user,
 * sign-out and the statistics read the session from both.
 * Start: java forumserver.ForumServer PORT [DATA FILE]
 */
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ForumServer {
    private static final String[] FLAGS = {"sign_up", "guest_people", "guest_search", "message", "conversation",
            "restricted"};
    /** The forum's data; a test may change it while the server runs. */
    public final java.util.Properties data = new java.util.Properties();
    /** Open sessions: cookie to {token, member id}. */
    public final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    /** How many requests each path has had. */
    public final Map<String, Integer> requests = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ForumServer(int port, Path dataFile) throws IOException {
        try (Reader in = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data.load(in);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ForumServer forum = new ForumServer(Integer.parseInt(args[0]),
                Paths.get(args.length > 1 ? args[1] : "stubs/forum/forum.properties"));
        System.out.println("forum on http://127.0.0.1:" + forum.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.merge(path, 1, Integer::sum);
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).replace("session=", "");
        String[] session = sessions.get(cookie);
        if (session != null && !session[0].equals(exchange.getRequestHeaders().getFirst("X-Token"))) {
            session = null;
        }
        Map<String, String> answer = new LinkedHashMap<>();
        int code = 200;
        switch (path) {
        case "/config":
            for (String flag : FLAGS) {
                answer.put(flag, data.getProperty(flag, "0"));
            }
            break;
        case "/signin":
            Map<String, String> form = form(exchange.getRequestBody());
            String memberId = memberId(form.get("user"));
            if (memberId != null && member(memberId)[1].equals(form.get("password"))) {
                String newCookie = UUID.randomUUID().toString();
                String token = UUID.randomUUID().toString();
                sessions.put(newCookie, new String[] {token, memberId});
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + newCookie + "; HttpOnly");
                answer.put("token", token);
            } else {
                code = 403;
                answer.put("message", "Wrong user name or password");
            }
            break;
        case "/user":
            if (session == null) {
                code = 401;
                answer.put("message", "Not signed in");
            } else {
                String[] member = member(session[1]);
                answer.put("user_id", session[1]);
                answer.put("user_name", member[0]);
                answer.put("avatar_url", member[2]);
            }
            break;
        case "/signout":
            if (session == null) {
                code = 401;
                answer.put("message", "Not signed in");
            } else {
                sessions.remove(cookie);
            }
            break;
        case "/statistics":
            if (!"1".equals(data.getProperty("statistics"))) {
                code = 403;
                answer.put("message", "This forum keeps its statistics to its members");
            } else {
                statistics(answer);
            }
            break;
        default:
            code = 404;
            answer.put("message", "No such page");
        }
        StringBuilder text = new StringBuilder();
        answer.forEach((key, value) -> text.append(key).append('=').append(value).append('\n'));
        byte[] body = text.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Counts threads, posts, members, members who posted and members with an open session. */
    private void statistics(Map<String, String> answer) {
        int threads = 0;
        int posts = 0;
        int members = 0;
        Set<String> authors = new HashSet<>();
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("thread.")) {
                threads++;
            } else if (key.startsWith("member.")) {
                members++;
            } else if (key.startsWith("post.")) {
                posts++;
                authors.add(data.getProperty(key).split(":", 3)[1]);
            }
        }
        Set<String> online = new HashSet<>();
        for (String[] session : sessions.values()) {
            online.add(session[1]);
        }
        answer.put("threads", String.valueOf(threads));
        answer.put("posts", String.valueOf(posts));
        answer.put("members", String.valueOf(members));
        answer.put("active_members", String.valueOf(authors.size()));
        answer.put("online", String.valueOf(online.size()));
    }

    private String memberId(String name) {
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("member.") && data.getProperty(key).split(":", 3)[0].equals(name)) {
                return key.substring("member.".length());
            }
        }
        return null;
    }

    /** {name, password, avatar address} of a member. */
    private String[] member(String id) {
        return data.getProperty("member." + id).split(":", 3);
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
            }
        }
        return form;
    }
}
