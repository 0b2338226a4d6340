package melnefen.uncrowd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

/**
 * The app's Instagram client. It holds one session, the cookies and the CSRF token, for every
 * screen, and talks to the server named by the "instado.server" system property.
 */
public class InstaDo {
    private static String cookies = "";
    private static String csrf = "";

    public static String getCookies() {
        return cookies;
    }

    public static String getCsrf() {
        return csrf;
    }

    /** Restores a saved session. The CSRF token is the csrftoken cookie among them. */
    public static void setCookies(String cook) {
        cookies = cook;
        csrf = "";
        for (String c : cook.split("; ")) {
            if (c.startsWith("csrftoken=")) csrf = c.substring("csrftoken=".length());
        }
    }

    /** Logs in and keeps the session. Returns the profile picture's URL; throws when refused. */
    public static String login(String user, String pass) throws IOException, JSONException {
        HttpURLConnection c = open("POST", "/accounts/login/ajax/", "username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(pass, "UTF-8"));
        if (!read(c).getBoolean("authenticated")) throw new IOException("Login refused for " + user);
        StringBuilder cook = new StringBuilder();
        for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
            if (c.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie"))
                cook.append(cook.length() > 0 ? "; " : "").append(c.getHeaderField(i).split(";")[0]);
        }
        setCookies(cook.toString());
        return profile(user).getString("profile_pic_url");
    }

    /**
     * Adds the media URLs (a video's own URL for a video) of user's latest count posts to list,
     * page by page from cursor. id is the user's id, looked up when empty.
     */
    public static List<String> getAll(String cursor, String user, String id, int count, List<String> list) throws IOException, JSONException {
        if (id.isEmpty()) id = profile(user).getString("id");
        for (JSONObject node : nodes(id, "media", cursor, count)) list.add(media(node));
        return list;
    }

    /** The media URL of the post at postUrl, such as https://www.instagram.com/p/CODE/. */
    public static String getMedia(String postUrl) throws IOException, JSONException {
        String path = new URL(postUrl).getPath().replaceAll("/$", "");
        return media(read(open("GET", path + "/?__a=1", null)).getJSONObject("graphql").getJSONObject("shortcode_media"));
    }

    /** Unfollows up to countText of the accounts that user follows; returns their names. */
    public static List<String> unfollow(String countText, String user) throws IOException, JSONException {
        int count = Integer.parseInt(countText);
        return friendships("unfollow", nodes(profile(user).getString("id"), "following", "", count), count);
    }

    /** Follows up to countText of the accounts that follow user and that user doesn't follow back. */
    public static List<String> follow(String countText, String user) throws IOException, JSONException {
        String id = profile(user).getString("id");
        Set<String> following = new HashSet<>();
        for (JSONObject node : nodes(id, "following", "", Integer.MAX_VALUE)) following.add(node.getString("username"));
        List<JSONObject> back = new ArrayList<>();
        for (JSONObject node : nodes(id, "followers", "", Integer.MAX_VALUE)) {
            if (!following.contains(node.getString("username"))) back.add(node);
        }
        return friendships("follow", back, Integer.parseInt(countText));
    }

    private static List<String> friendships(String action, List<JSONObject> accounts, int count) throws IOException, JSONException {
        List<String> done = new ArrayList<>();
        for (JSONObject node : accounts.subList(0, Math.min(count, accounts.size()))) {
            read(open("POST", "/web/friendships/" + node.getString("id") + "/" + action + "/", ""));
            done.add(node.getString("username"));
        }
        return done;
    }

    private static JSONObject profile(String user) throws IOException, JSONException {
        return read(open("GET", "/" + URLEncoder.encode(user, "UTF-8") + "/?__a=1", null)).getJSONObject("graphql").getJSONObject("user");
    }

    /** Up to count nodes of one of a user's edges ("media", "followers", "following"), page by page. */
    private static List<JSONObject> nodes(String id, String edge, String cursor, int count) throws IOException, JSONException {
        List<JSONObject> nodes = new ArrayList<>();
        while (cursor != null && nodes.size() < count) {
            JSONObject page = read(open("GET", "/graphql/query/?id=" + id + "&edge=" + edge + "&after=" + URLEncoder.encode(cursor, "UTF-8"), null)).getJSONObject("data");
            JSONArray edges = page.getJSONArray("edges");
            for (int i = 0; i < edges.length() && nodes.size() < count; i++) nodes.add(edges.getJSONObject(i).getJSONObject("node"));
            JSONObject info = page.getJSONObject("page_info");
            cursor = info.getBoolean("has_next_page") ? info.getString("end_cursor") : null;
        }
        return nodes;
    }

    private static String media(JSONObject node) throws JSONException {
        return node.getBoolean("is_video") ? node.getString("video_url") : node.getString("display_url");
    }

    private static HttpURLConnection open(String method, String path, String body) throws IOException {
        String server = System.getProperty("instado.server", "https://www.instagram.com");
        HttpURLConnection c = (HttpURLConnection) new URL(server + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Cookie", cookies);
        c.setRequestProperty("X-CSRFToken", csrf);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        return c;
    }

    private static JSONObject read(HttpURLConnection c) throws IOException, JSONException {
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            return new JSONObject(s.useDelimiter("\\A").next());
        }
    }
}
