/*
 * Stand-in for the YouTube Data API v3 (https): playlistItems.list and videos.list over three
 * sample playlists whose videos are generated, and subscriptions.insert, which needs a bearer
 * token and is recorded in SUBSCRIPTIONS. FAILING makes every call answer 500.
 */
package stubs;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.model.PageInfo;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemContentDetails;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.PlaylistItemSnippet;
import com.google.api.services.youtube.model.Subscription;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoContentDetails;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoSnippet;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Builds all 75 videos once in the static block and answers every request from that map, so
 * nothing changes between runs except SUBSCRIPTIONS; unlike the YouTube Data API, list calls need
 * no API key or OAuth token.
 */
public class YoutubeApiServer {
    public static final String KEY_STORE = "stubs/server/youtube-standin.p12";
    public static final String KEY_STORE_PASSWORD = "standin";
    public static final String THUMBS_URL = "http://beta.content.example/server_structure/selfie/thumbs/";
    public static final List<String> PLAYLISTS = Arrays.asList("PLsample1", "PLsample2", "PLsample3");
    public static final int VIDEOS_PER_PLAYLIST = 25;

    /** Channel ids of the subscriptions inserted, in order. */
    public static final List<String> SUBSCRIPTIONS = Collections.synchronizedList(new ArrayList<String>());
    /** While set, every call answers 500 backendError. */
    public static volatile boolean FAILING;

    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
    private static final Map<String, Video> VIDEOS = new LinkedHashMap<String, Video>();

    static {
        for (String playlist : PLAYLISTS) {
            for (int n = 1; n <= VIDEOS_PER_PLAYLIST; n++) {
                Video video = makeVideo(playlist, n);
                VIDEOS.put(video.getId(), video);
            }
        }
    }

    /** Starts the server on all addresses of the port (443 for the app's URLs). */
    public static HttpsServer start(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/youtube/v3/", YoutubeApiServer::handle);
        server.start();
        return server;
    }

    private static Video makeVideo(String playlist, int n) {
        // the last video of a playlist is over an hour long
        int seconds = n == VIDEOS_PER_PLAYLIST ? 3900 : 20 + 47 * n;
        String duration = "PT" + (seconds >= 3600 ? seconds / 3600 + "H" : "") + (seconds % 3600 >= 60 ? seconds % 3600 / 60 + "M" : "")
                + (seconds % 60 > 0 ? seconds % 60 + "S" : "");
        String thumb = THUMBS_URL + (1 + n % 2) + ".png";
        return new Video()
                .setKind("youtube#video")
                .setId(String.format("%s_v%02d", playlist, n))
                .setSnippet(new VideoSnippet()
                        .setTitle("Video " + n + " of " + playlist)
                        .setThumbnails(new ThumbnailDetails()
                                .setDefault(new Thumbnail().setUrl(thumb).setWidth(120L).setHeight(90L))
                                .setMedium(new Thumbnail().setUrl(thumb).setWidth(320L).setHeight(180L))))
                .setContentDetails(new VideoContentDetails().setDuration(duration));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            // A missing part gives items with neither snippet nor contentDetails, where the real
            // API refuses a request without part.
            List<String> parts = Arrays.asList(query.getOrDefault("part", "").split(","));
            if (FAILING) {
                error(exchange, 500, "backendError");
            } else if (path.equals("/youtube/v3/playlistItems") && exchange.getRequestMethod().equals("GET")) {
                playlistItems(exchange, query, parts);
            } else if (path.equals("/youtube/v3/videos") && exchange.getRequestMethod().equals("GET")) {
                VideoListResponse response = new VideoListResponse().setKind("youtube#videoListResponse");
                List<Video> items = new ArrayList<Video>();
                for (String id : query.getOrDefault("id", "").split(",")) {
                    Video video = VIDEOS.get(id);
                    if (video != null) {
                        items.add(new Video().setKind(video.getKind()).setId(id)
                                .setSnippet(parts.contains("snippet") ? video.getSnippet() : null)
                                .setContentDetails(parts.contains("contentDetails") ? video.getContentDetails() : null));
                    }
                }
                response.setItems(items).setPageInfo(new PageInfo().setTotalResults(items.size()).setResultsPerPage(items.size()));
                send(exchange, 200, JSON.toString(response));
            } else if (path.equals("/youtube/v3/subscriptions") && exchange.getRequestMethod().equals("POST")) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                // Any token after Bearer is accepted; the real API validates it and answers 401
                // for a bad one.
                if (auth == null || !auth.startsWith("Bearer ")) {
                    error(exchange, 401, "authError");
                    return;
                }
                InputStream body = exchange.getRequestBody();
                if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    body = new GZIPInputStream(body);
                }
                Subscription subscription = JSON.fromInputStream(body, Subscription.class);
                // The same channel may be inserted twice here, whereas the real API refuses a
                // duplicate subscription with subscriptionDuplicate.
                SUBSCRIPTIONS.add(subscription.getSnippet().getResourceId().getChannelId());
                // Ids are sub plus the running count, e.g. sub1 for the first insert, and the
                // response echoes the request body instead of a server-filled snippet.
                subscription.setKind("youtube#subscription").setId("sub" + SUBSCRIPTIONS.size());
                send(exchange, 200, JSON.toString(subscription));
            } else {
                error(exchange, 404, "notFound");
            }
        } catch (Exception e) {
            e.printStackTrace();
            error(exchange, 400, "badRequest");
        }
    }

    private static void playlistItems(HttpExchange exchange, Map<String, String> query, List<String> parts) throws IOException {
        String playlist = query.get("playlistId");
        if (!PLAYLISTS.contains(playlist)) {
            error(exchange, 404, "playlistNotFound");
            return;
        }
        int max = Math.min(50, Integer.parseInt(query.getOrDefault("maxResults", "5")));
        // Page tokens are P plus the start index, e.g. with maxResults 5 the first page ends at 5
        // and gives next token P5; the real API's tokens are opaque strings.
        int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken").substring(1)) : 0;
        int to = Math.min(VIDEOS_PER_PLAYLIST, from + max);
        List<PlaylistItem> items = new ArrayList<PlaylistItem>();
        for (int i = from; i < to; i++) {
            Video video = VIDEOS.get(String.format("%s_v%02d", playlist, i + 1));
            items.add(new PlaylistItem()
                    .setKind("youtube#playlistItem")
                    .setId(playlist + "_i" + i)
                    .setSnippet(parts.contains("snippet") ? new PlaylistItemSnippet()
                            .setPlaylistId(playlist)
                            .setPosition((long) i)
                            .setTitle(video.getSnippet().getTitle())
                            .setThumbnails(video.getSnippet().getThumbnails()) : null)
                    .setContentDetails(parts.contains("contentDetails")
                            ? new PlaylistItemContentDetails().setVideoId(video.getId()) : null));
        }
        PlaylistItemListResponse response = new PlaylistItemListResponse()
                .setKind("youtube#playlistItemListResponse")
                .setItems(items)
                .setPageInfo(new PageInfo().setTotalResults(VIDEOS_PER_PLAYLIST).setResultsPerPage(max));
        if (from > 0) {
            response.setPrevPageToken("P" + Math.max(0, from - max));
        }
        if (to < VIDEOS_PER_PLAYLIST) {
            response.setNextPageToken("P" + to);
        }
        send(exchange, 200, JSON.toString(response));
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    String key = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
                    String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    // Repeated parameters (id=a&id=b) add up like a comma list.
                    query.merge(key, value, (a, b) -> a + "," + b);
                }
            }
        }
        return query;
    }

    private static void error(HttpExchange exchange, int code, String reason) throws IOException {
        send(exchange, code, "{\"error\":{\"code\":" + code + ",\"message\":\"" + reason
                + "\",\"errors\":[{\"reason\":\"" + reason + "\",\"message\":\"" + reason + "\"}]}}");
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
