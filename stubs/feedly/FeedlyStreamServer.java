/*
 * Stand-in for Feedly's cloud API (streams/contents), which is not reachable here: a small local
 * HTTP server, JDK only, on 127.0.0.1. GET /v3/streams/contents?streamId=feed/<url>&count=N reads
 * the RSS feed at <url> itself (http or file URL) and answers Feedly-style JSON with the newest N
 * items first (the oldest first with ranked=oldest; no paging, so no continuation). A stream id
 * that is not feed/<url> gets 404, a feed it cannot read or parse 502.
 * Start: java -cp target/classes feedly.FeedlyStreamServer 8099 (0 or no port: any free port).
 */
package feedly;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

public class FeedlyStreamServer {

    private static final String PATH = "/v3/streams/contents";
    private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";

    private final HttpServer server;
    // When this server first read each item, by item id
    private final Map<String, Long> firstSeen = new ConcurrentHashMap<>();

    private static class Item {
        String id, title, link, visual;
        Long published;
        long crawled;
    }

    private FeedlyStreamServer(HttpServer server) {
        this.server = server;
    }

    public static FeedlyStreamServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        FeedlyStreamServer feedly = new FeedlyStreamServer(http);
        http.createContext(PATH, feedly::handle);
        http.start();
        return feedly;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        FeedlyStreamServer feedly = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Feedly stand-in listening on http://127.0.0.1:" + feedly.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String streamId = query.get("streamId");
        String count = query.get("count");
        int status = 200;
        String body;
        if (!PATH.equals(exchange.getRequestURI().getPath())
                || streamId == null || !streamId.startsWith("feed/")) {
            status = 404;
            body = error(status, "unknown stream: " + streamId);
        } else {
            try {
                List<Item> items = readItems(streamId.substring("feed/".length()));
                if ("oldest".equals(query.get("ranked"))) {
                    Collections.reverse(items);
                }
                // Feedly's default count is 20
                body = stream(streamId, items,
                        count != null && count.matches("\\d{1,9}") ? Integer.parseInt(count) : 20);
            } catch (Exception e) {
                status = 502;
                body = error(status, "cannot read feed: " + e);
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private List<Item> readItems(String feedUrl) throws Exception {
        URLConnection conn = new URL(feedUrl).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Old RSS 0.91 feeds name a DTD on the web; it is not needed to read them
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc;
        try (InputStream in = conn.getInputStream()) {
            doc = factory.newDocumentBuilder().parse(in);
        }
        long now = System.currentTimeMillis();
        List<Item> items = new ArrayList<>();
        NodeList nodes = doc.getElementsByTagNameNS("*", "item");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            Item item = new Item();
            item.title = child(e, "title");
            item.link = child(e, "link");
            String guid = child(e, "guid");
            String key = guid != null ? guid : item.link != null ? item.link : item.title;
            item.id = UUID.nameUUIDFromBytes((feedUrl + "\n" + key).getBytes(StandardCharsets.UTF_8)).toString();
            item.published = parseDate(child(e, "pubDate"));
            // Feedly's crawled is when it first saw the entry. The app keeps the newest crawled
            // time per provider to tell new items, so it must not change between reads: the
            // published time when the item has one, else when this server first read it.
            Long seen = firstSeen.computeIfAbsent(item.id, id -> now);
            item.crawled = item.published != null ? item.published : seen;
            item.visual = visual(e);
            items.add(item);
        }
        items.sort((a, b) -> Long.compare(b.crawled, a.crawled));
        return items;
    }

    /** Text of the first direct child with that local name (media:title aside), or null. */
    private static String child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())
                    && !MEDIA_NS.equals(n.getNamespaceURI())) {
                String text = n.getTextContent().trim();
                return text.isEmpty() ? null : text;
            }
        }
        return null;
    }

    /** First image url of an enclosure, media:content or media:thumbnail in the item, or null. */
    private static String visual(Element item) {
        NodeList all = item.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            String name = e.getLocalName(), type = e.getAttribute("type"), url = e.getAttribute("url");
            boolean media = MEDIA_NS.equals(e.getNamespaceURI());
            boolean image = type.isEmpty() || type.startsWith("image/");
            if (!url.isEmpty() && (media && "thumbnail".equals(name)
                    || image && ("enclosure".equals(name) || media && "content".equals(name)))) {
                return url;
            }
        }
        return null;
    }

    /** RFC 822 date (as RSS writes it) in ms, or null. */
    private static Long parseDate(String date) {
        for (String format : new String[] {"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z"}) {
            try {
                return date == null ? null : new SimpleDateFormat(format, Locale.US).parse(date).getTime();
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    private static String stream(String streamId, List<Item> items, int count) {
        StringBuilder sb = new StringBuilder("{\"id\":").append(json(streamId)).append(",\"items\":[");
        for (int i = 0; i < Math.min(count, items.size()); i++) {
            Item item = items.get(i);
            sb.append(i > 0 ? "," : "").append("{\"id\":").append(json(item.id))
                    .append(",\"title\":").append(json(item.title));
            if (item.link != null) {
                sb.append(",\"originId\":").append(json(item.link))
                        .append(",\"alternate\":[{\"href\":").append(json(item.link))
                        .append(",\"type\":\"text/html\"}]");
            }
            if (item.published != null) {
                sb.append(",\"published\":").append(item.published);
            }
            sb.append(",\"crawled\":").append(item.crawled);
            if (item.visual != null) {
                sb.append(",\"visual\":{\"url\":").append(json(item.visual)).append('}');
            }
            sb.append('}');
        }
        return sb.append("]}").toString();
    }

    private static String error(int code, String message) {
        return "{\"errorCode\":" + code + ",\"errorMessage\":" + json(message) + "}";
    }

    /** A JSON string literal, or null. */
    private static String json(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
