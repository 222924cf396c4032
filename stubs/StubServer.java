package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the app's servers, which cannot be had: widgets.example, app.example and
 * demo.api.concepts.example. One small HTTP server takes their requests as the app's HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT) and answers by path, whatever the host:
 * templates and images from the app's own res/, the widget catalogue and the concept search
 * computed from the request, pictures (icons, wallpapers, photos, maps) drawn from the request, the posts each widget receives,
 * kept and listed back, accounts registered from the Profile form and checked at log-in, and
 * uploaded files, kept and answered with their name and size.
 */
public final class StubServer {

    /** The widgets the catalogue offers: name to description. */
    public static final Map<String, String> CATALOGUE = new LinkedHashMap<String, String>();

    static {
        CATALOGUE.put("Weather", "Local weather forecast");
        CATALOGUE.put("Stocks", "Share prices and market news");
        CATALOGUE.put("News", "Top news headlines");
        CATALOGUE.put("Photos", "Photo gallery");
        CATALOGUE.put("Chat", "Chat with friends");
        CATALOGUE.put("Jokes", "Daily jokes");
        CATALOGUE.put("Horoscope", "Your stars for today");
        CATALOGUE.put("Cricket", "Live cricket scores");
    }

    /** Posts kept per widget: widget name to {id, text, category} entries, newest first. */
    public static final Map<String, List<String[]>> POSTS = new HashMap<String, List<String[]>>();

    /** Registered accounts: user to password. */
    public static final Map<String, String> ACCOUNTS = new HashMap<String, String>();

    /** Uploaded files: file name to content. */
    public static final Map<String, byte[]> UPLOADS = new HashMap<String, byte[]>();

    private StubServer() {
    }

    /** Starts the server on the loopback port (0 for a free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                reply(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stub server on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.contains("/res/")) {
            byte[] data = resource(path.substring(path.indexOf("/res/")));
            if (data == null) {
                reply(exchange, 404, "text/plain", ("Not found: " + path).getBytes("UTF-8"));
            } else {
                reply(exchange, 200, path.endsWith(".png") ? "image/png" : "text/xml", data);
            }
        } else if (path.startsWith("/concept/")) {
            search(exchange, path.substring("/concept/".length()));
        } else if (path.endsWith("/catalog")) {
            search(exchange, "");
        } else if (path.equals("/data")) {
            data(exchange, query(exchange));
        } else if (path.equals("/profile")) {
            profile(exchange, query(exchange));
        } else if (path.equals("/login")) {
            login(exchange, query(exchange));
        } else if (path.equals("/upload")) {
            upload(exchange);
        } else if (path.startsWith("/m/med/icons/")) {
            reply(exchange, 200, "image/png", png(32, 32, path.hashCode() & 0xFFFFFF));
        } else if (path.endsWith("/wallpaper")) {
            reply(exchange, 200, "image/png", png(240, 320, Integer.parseInt(query(exchange).get("color"), 16)));
        } else if (path.equals("/maps/places")) {
            places(exchange);
        } else if (path.equals("/maps")) {
            map(exchange, query(exchange));
        } else if (path.endsWith("/photos")) {
            photos(exchange, Integer.parseInt(query(exchange).get("count")));
        } else if (path.endsWith("/photo")) {
            int id = Integer.parseInt(query(exchange).get("id"));
            reply(exchange, 200, "image/png", png(20 + id * 10, 20 + id * 5, 0x204060 + id * 0x151515));
        } else {
            reply(exchange, 404, "text/plain", ("Not found: " + path).getBytes("UTF-8"));
        }
    }

    /** The catalogue entries whose name or description holds the term. */
    private static void search(HttpExchange exchange, String term) throws IOException {
        String wanted = term.toLowerCase();
        StringBuilder xml = new StringBuilder("<items>\n");
        for (Map.Entry<String, String> entry : CATALOGUE.entrySet()) {
            if (entry.getKey().toLowerCase().contains(wanted) || entry.getValue().toLowerCase().contains(wanted)) {
                xml.append(item(entry.getKey(), entry.getValue(), "icons/" + entry.getKey().toLowerCase() + ".png"));
            }
        }
        xmlReply(exchange, xml.append("</items>\n"));
    }

    /**
     * isnew=1 registers the user with the password; isnew=0 updates the account of the HTTP
     * credentials, which must match it. The reply repeats the values received.
     */
    private static void profile(HttpExchange exchange, Map<String, String> query) throws IOException {
        String user = query.containsKey("user") ? query.get("user") : "";
        String reply;
        synchronized (ACCOUNTS) {
            if (user.length() == 0) {
                reply = "Sorry, a user name is needed.";
            } else if ("1".equals(query.get("isnew"))) {
                reply = ACCOUNTS.containsKey(user) ? "Sorry, " + user + " is taken."
                        : "Registered with success: " + received(query);
                ACCOUNTS.putIfAbsent(user, query.get("password"));
            } else {
                String[] credentials = credentials(exchange);
                boolean owner = credentials[0].equals(user) && credentials[1].equals(ACCOUNTS.get(user));
                if (owner) {
                    ACCOUNTS.put(user, query.get("password"));
                }
                reply = owner ? "Updated with success: " + received(query) : "Update unsuccessful: wrong password for " + user + ".";
            }
        }
        reply(exchange, 200, "text/plain", reply.getBytes("UTF-8"));
    }

    /** Checks the user and password against the accounts; no user gets an empty reply. */
    private static void login(HttpExchange exchange, Map<String, String> query) throws IOException {
        String user = query.containsKey("user") ? query.get("user") : "";
        String password = query.containsKey("password") ? query.get("password") : "";
        String reply = "";
        if (user.length() > 0) {
            synchronized (ACCOUNTS) {
                reply = password.equals(ACCOUNTS.get(user)) ? "Login success for " + user + " on " + query.get("widget")
                        : "Login unsuccessful for " + user + ": wrong user name or password.";
            }
        }
        reply(exchange, 200, "text/plain", reply.getBytes("UTF-8"));
    }

    /** Keeps the uploaded file and answers with its name, size and the other fields received. */
    private static void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = read(exchange.getRequestBody());
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        String text = new String(body, "ISO-8859-1");
        Map<String, String> fields = new LinkedHashMap<String, String>(query(exchange));
        String file = null;
        int size = 0;
        for (String part : text.split(boundary)) {
            int blank = part.indexOf("\r\n\r\n");
            if (blank < 0) {
                continue;
            }
            String headers = part.substring(0, blank);
            String content = part.substring(blank + 4, part.length() - 2);
            String name = between(headers, "name=\"", "\"");
            if (headers.contains("filename=\"")) {
                file = between(headers, "filename=\"", "\"");
                size = content.length();
                UPLOADS.put(file, content.getBytes("ISO-8859-1"));
            } else {
                fields.put(name, content);
            }
        }
        String reply = file == null ? "Sorry, no file received." : "Received " + file + " (" + size + " bytes) with " + fields;
        reply(exchange, 200, "text/plain", reply.getBytes("UTF-8"));
    }

    private static String between(String text, String start, String end) {
        int from = text.indexOf(start) + start.length();
        return text.substring(from, text.indexOf(end, from));
    }

    private static String received(Map<String, String> query) {
        return query.toString();
    }

    /** The user and password of the request's HTTP basic credentials, or two empty strings. */
    private static String[] credentials(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return new String[] {"", ""};
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        return new String[] {pair.substring(0, pair.indexOf(':')), pair.substring(pair.indexOf(':') + 1)};
    }

    /** Map items: their images' URLs carry the zoom as z= or as zoom=, and the size. */
    private static void places(HttpExchange exchange) throws IOException {
        xmlReply(exchange, "<items>\n"
                + "  <item type=\"map\" name=\"Harbour\" key=\"1\" description=\"The old harbour\""
                + " url=\"http://widgets.example:8080/maps?z=12&amp;size=240x200\"/>\n"
                + "  <item type=\"map\" name=\"Airport\" key=\"2\" description=\"Arrivals and departures\""
                + " url=\"http://widgets.example:8080/maps?zoom=5&amp;size=200x150\"/>\n</items>\n");
    }

    /** A map image of the requested size whose colour follows the zoom. */
    private static void map(HttpExchange exchange, Map<String, String> query) throws IOException {
        String zoom = query.containsKey("z") ? query.get("z") : query.get("zoom");
        String[] size = query.get("size").split("x");
        reply(exchange, 200, "image/png", png(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                0x102030 * (Integer.parseInt(zoom) % 8 + 1)));
    }

    /** A gallery of count pictures, linked relative to the app's base URL. */
    private static void photos(HttpExchange exchange, int count) throws IOException {
        StringBuilder xml = new StringBuilder("<items>\n");
        for (int id = 1; id <= count; id++) {
            xml.append("  <item name=\"Photo " + id + "\" key=\"" + id + "\" url=\"photo?id=" + id + "\" icon=\"photo?id=" + id
                    + "\"/>\n");
        }
        xmlReply(exchange, xml.append("</items>\n"));
    }

    /** A PNG of one colour. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * type=post keeps the post (its text, or its category with the item id it refers to, which
     * must be one of the widget's posts);
     * both post and list answer with the widget's posts, newest first, only those holding the
     * search term when one is given.
     */
    private static void data(HttpExchange exchange, Map<String, String> query) throws IOException {
        String widget = query.containsKey("widget") ? query.get("widget") : "";
        List<String[]> posts;
        synchronized (POSTS) {
            posts = POSTS.get(widget);
            if (posts == null) {
                posts = new ArrayList<String[]>();
                POSTS.put(widget, posts);
            }
            if (query.containsKey("id") && !known(posts, query.get("id"))) {
                reply(exchange, 404, "text/plain", ("No post " + query.get("id")).getBytes("UTF-8"));
                return;
            }
            if ("post".equals(query.get("type"))) {
                String category = query.containsKey("category") ? query.get("category") : "";
                String text = query.containsKey("text") ? query.get("text") : category + " of " + query.get("id");
                posts.add(0, new String[] {String.valueOf(posts.size() + 1), text, category});
            }
        }
        String wanted = query.containsKey("search") ? query.get("search").toLowerCase() : "";
        StringBuilder xml = new StringBuilder("<items>\n");
        for (String[] post : posts) {
            if (!post[1].toLowerCase().contains(wanted)) {
                continue;
            }
            xml.append("  <item id=\"" + post[0] + "\" key=\"" + post[0] + "\" name=\"" + escape(post[1])
                    + "\" description=\"" + escape(post[2] + ": " + post[1]) + "\"/>\n");
        }
        xmlReply(exchange, xml.append("</items>\n"));
    }

    private static boolean known(List<String[]> posts, String id) {
        for (String[] post : posts) {
            if (post[0].equals(id)) {
                return true;
            }
        }
        return false;
    }

    static String item(String name, String description, String icon) {
        return "  <item name=\"" + escape(name) + "\" key=\"" + escape(name) + "\" description=\""
                + escape(description) + "\" icon=\"" + escape(icon) + "\"/>\n";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> values = new LinkedHashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    private static byte[] resource(String path) throws IOException {
        InputStream in = StubServer.class.getResourceAsStream(path);
        return in == null ? null : read(in);
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    static void xmlReply(HttpExchange exchange, CharSequence xml) throws IOException {
        reply(exchange, 200, "text/xml", xml.toString().getBytes("UTF-8"));
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
