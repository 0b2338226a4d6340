// Stand-in for Instagram's servers, for the start and the tests: a small HTTP server on this machine
// that answers the requests InstaDo makes. It reads its accounts from a data folder, a folder an
// account: "password", "follows" (a user name a line), "profile.jpg" and posts/ (.jpg and .mp4 files,
// each named by its post's code). Follow lists change in memory only.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.*;

public class InstagramServer {
    /** How many posts or accounts one page holds. */
    static final int PAGE = 3;
    final File data;
    final HttpServer http;
    /** The account names, sorted; an account's id is its index here. */
    final List<String> users;
    final Map<String, Set<String>> follows = new HashMap<>();
    /** Session id to its user name and CSRF token. */
    final Map<String, String[]> sessions = new HashMap<>();

    public InstagramServer(File data) throws IOException {
        this.data = data;
        users = new ArrayList<>(new TreeSet<>(Arrays.asList(data.list())));
        for (String user : users) {
            follows.put(user, new LinkedHashSet<>(Files.readAllLines(new File(data, user + "/follows").toPath())));
        }
        // Serves plain HTTP on a loopback port chosen by the system, unlike Instagram, which
        // serves over HTTPS.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Whether user follows other, as the server holds it now. */
    public boolean follows(String user, String other) {
        return follows.get(user).contains(other);
    }

    void handle(HttpExchange x) throws IOException {
        int status = 404;
        try {
            route(x, x.getRequestURI().getPath().split("/"), form(x.getRequestURI().getRawQuery()));
            return;
        } catch (SecurityException e) {
            status = 403;
        } catch (Exception e) {
            // An unknown user, post or file.
        }
        send(x, status, "application/json", "{\"status\":\"fail\"}".getBytes());
    }

    void route(HttpExchange x, String[] p, Map<String, String> q) throws Exception {
        JSONObject answer;
        if (p[1].equals("media")) {
            File file = new File(data, p[2] + (p[3].equals("profile.jpg") ? "/" : "/posts/") + p[3]);
            send(x, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            return;
        } else if (p[1].equals("accounts")) {
            answer = login(x, form(new String(x.getRequestBody().readAllBytes(), "UTF-8")));
        } else if (p[1].equals("web")) {
            answer = friendship(x, users.get(Integer.parseInt(p[3])), p[4].equals("follow"));
        } else if (p[1].equals("graphql")) {
            answer = new JSONObject().put("data", page(users.get(Integer.parseInt(q.get("id"))), q.get("edge"), q.get("after")));
        } else if (p[1].equals("p")) {
            answer = null;
            for (String user : users)
                for (String post : posts(user))
                    if (post.startsWith(p[2] + ".")) answer = new JSONObject().put("shortcode_media", node(user, post));
            answer = new JSONObject().put("graphql", Objects.requireNonNull(answer));
        } else {
            answer = new JSONObject().put("graphql", new JSONObject().put("user",
                    account(p[1]).put("profile_pic_url", address() + "/media/" + p[1] + "/profile.jpg")));
        }
        send(x, 200, "application/json", answer.toString().getBytes("UTF-8"));
    }

    JSONObject login(HttpExchange x, Map<String, String> f) throws Exception {
        String user = f.get("username");
        boolean known = users.contains(user);
        boolean ok = known && new String(Files.readAllBytes(new File(data, user + "/password").toPath()), "UTF-8").trim().equals(f.get("password"));
        if (ok) {
            String session = UUID.randomUUID().toString(), csrf = UUID.randomUUID().toString();
            sessions.put(session, new String[]{user, csrf});
            x.getResponseHeaders().add("Set-Cookie", "sessionid=" + session + "; Path=/");
            x.getResponseHeaders().add("Set-Cookie", "csrftoken=" + csrf + "; Path=/");
        }
        return new JSONObject().put("user", known).put("authenticated", ok);
    }

    /** Follows or unfollows target for the session's user; refused without a session and its CSRF token. */
    JSONObject friendship(HttpExchange x, String target, boolean follow) throws Exception {
        String[] session = null;
        for (String c : String.valueOf(x.getRequestHeaders().getFirst("Cookie")).split("; "))
            if (c.startsWith("sessionid=")) session = sessions.get(c.substring(10));
        if (!x.getRequestMethod().equals("POST") || session == null || !session[1].equals(x.getRequestHeaders().getFirst("X-CSRFToken"))) {
            throw new SecurityException("No session");
        } else if (follow) {
            follows.get(session[0]).add(target);
        } else {
            follows.get(session[0]).remove(target);
        }
        return new JSONObject().put("status", "ok");
    }

    /** One page of a user's posts ("media"), followers or following, from the cursor after. */
    JSONObject page(String user, String edge, String after) throws Exception {
        List<JSONObject> nodes = new ArrayList<>();
        if (edge.equals("media")) {
            for (String post : posts(user)) nodes.add(node(user, post));
        } else {
            for (String other : users)
                if (edge.equals("followers") ? follows(other, user) : follows(user, other)) nodes.add(account(other));
        }
        int from = after == null || after.isEmpty() ? 0 : Integer.parseInt(after);
        int to = Math.min(from + PAGE, nodes.size());
        JSONArray edges = new JSONArray();
        for (JSONObject node : nodes.subList(from, to)) edges.put(new JSONObject().put("node", node));
        return new JSONObject().put("edges", edges).put("page_info",
                new JSONObject().put("has_next_page", to < nodes.size()).put("end_cursor", String.valueOf(to)));
    }

    JSONObject account(String user) throws Exception {
        if (!users.contains(user)) throw new NoSuchElementException(user);
        return new JSONObject().put("id", String.valueOf(users.indexOf(user))).put("username", user);
    }

    JSONObject node(String user, String post) throws Exception {
        boolean video = post.endsWith(".mp4");
        return new JSONObject().put("shortcode", post.substring(0, post.lastIndexOf('.'))).put("is_video", video)
                .put(video ? "video_url" : "display_url", address() + "/media/" + user + "/" + post);
    }

    List<String> posts(String user) {
        return new ArrayList<>(new TreeSet<>(Arrays.asList(new File(data, user + "/posts").list())));
    }

    static Map<String, String> form(String s) throws Exception {
        Map<String, String> m = new HashMap<>();
        for (String kv : String.valueOf(s).split("&"))
            if (kv.contains("=")) m.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
        return m;
    }

    static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        x.getResponseBody().write(body);
        x.close();
    }
}
