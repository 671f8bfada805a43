/*
 * Stand-in for the sponsor API server behind ABCSDKConfig.baseUrl, which can't be had here. It
 * answers the SDK's form POSTs by their "action" from a small properties data file (reports, ads,
 * banner, sponsor), computes each report's distance in miles from the caller's point, keeps the
 * registered devices and the play counts, and serves the files that its URLs point at.
 * Start: java stubs/sponsor-api/sponsorapi/SponsorApiServer.java PORT DATAFILE
 */
package sponsorapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SponsorApiServer {

    private static final double EARTH_RADIUS_MILES = 3958.8;

    private final Properties data = new Properties();
    private final Path filesDir;
    private final HttpServer server;

    /** udid to push token, as register_device stored them. */
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    /** Play counts: "ad AD_ID report REPORT_ID" for audio_ad_increment, "report REPORT_ID" for report_listened_increment. */
    public final Map<String, Integer> counts = new ConcurrentHashMap<>();
    /** Every request's form fields, in the order they came. */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        SponsorApiServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Sponsor API stand-in on http://localhost:" + server.getPort() + "/index.php");
    }

    /** Starts on the given port (0 for a free one) with the data file and the files/ folder beside it. */
    public static SponsorApiServer start(int port, Path dataFile) throws IOException {
        return new SponsorApiServer(port, dataFile);
    }

    private SponsorApiServer(int port, Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        filesDir = dataFile.toAbsolutePath().getParent().resolve("files");
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Where the files/ folder is served on this machine. */
    public String baseFilesUrl() {
        return "http://localhost:" + getPort() + "/files/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            Path file = filesDir.resolve(path.substring("/files/".length())).normalize();
            if (file.startsWith(filesDir) && Files.isRegularFile(file)) {
                send(exchange, 200, Files.probeContentType(file), Files.readAllBytes(file));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        Map<String, String> form = readForm(exchange);
        requests.add(form);
        System.out.println("API " + form);
        String baseUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
        String json = answer(form, baseUrl);
        if (json == null) {
            send(exchange, 400, "application/json", "{\"error\":\"unknown request\"}".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String answer(Map<String, String> form, String filesUrl) {
        String action = String.valueOf(form.get("action"));
        switch (action) {
            case "register_device":
                devices.put(form.get("udid"), form.get("token"));
                return "{\"status\":\"ok\"}";
            case "get_reports": {
                double lat = Double.parseDouble(form.get("lat"));
                double lon = Double.parseDouble(form.get("lon"));
                double radius = Double.parseDouble(form.containsKey("radius") ? form.get("radius") : data.getProperty("radius.default"));
                List<String> bulletins = new ArrayList<>();
                for (String id : reportIds()) {
                    double distance = distance(lat, lon, id);
                    if (distance <= radius) {
                        bulletins.add(report(id, filesUrl, distance));
                    }
                }
                return "{\"bulletins\":[" + String.join(",", bulletins) + "]}";
            }
            case "get_report": {
                String id = form.get("id");
                return reportIds().contains(id) ? "{\"report\":" + report(id, filesUrl, null) + "}" : null;
            }
            case "get_banner":
                return "{\"banner_img\":" + quote(filesUrl + data.getProperty("banner.img"))
                        + ",\"banner_link\":" + quote(data.getProperty("banner.link"))
                        + ",\"end_hour\":" + quote(data.getProperty("banner.end_hour")) + "}";
            case "get_sponsor":
                return "{\"sponsor_logo\":" + quote(filesUrl + data.getProperty("sponsor.logo"))
                        + ",\"sponsor_message\":" + quote(data.getProperty("sponsor.message"))
                        + ",\"end_hour\":" + quote(data.getProperty("sponsor.end_hour")) + "}";
            case "audio_ad_increment":
                return increment("ad " + form.get("audio_ad_id") + " report " + form.get("report_id"));
            case "report_listened_increment":
                return increment("report " + form.get("report_id"));
            default:
                return null;
        }
    }

    private String increment(String key) {
        return "{\"count\":" + counts.merge(key, 1, Integer::sum) + "}";
    }

    /** Report ids in the data file, as "report.ID.title" keys give them, in ascending order. */
    private List<String> reportIds() {
        List<String> ids = new ArrayList<>();
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("report.") && key.endsWith(".title")) {
                ids.add(key.substring("report.".length(), key.length() - ".title".length()));
            }
        }
        Collections.sort(ids, (a, b) -> Long.compare(Long.parseLong(a), Long.parseLong(b)));
        return ids;
    }

    /** Great-circle distance in miles from the point to the report's place. */
    private double distance(double lat, double lon, String id) {
        double reportLat = Math.toRadians(Double.parseDouble(data.getProperty("report." + id + ".lat")));
        double reportLon = Math.toRadians(Double.parseDouble(data.getProperty("report." + id + ".lon")));
        double dLat = reportLat - Math.toRadians(lat);
        double dLon = reportLon - Math.toRadians(lon);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(reportLat) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a));
    }

    private String report(String id, String filesUrl, Double distance) {
        String prefix = "report." + id + ".";
        String startAd = data.getProperty(prefix + "start_ad");
        String endAd = data.getProperty(prefix + "end_ad");
        return "{\"report_id\":" + id
                + ",\"report_title\":" + quote(data.getProperty(prefix + "title"))
                + ",\"report_sound\":" + quote(filesUrl + data.getProperty(prefix + "sound"))
                + ",\"report_published\":" + data.getProperty(prefix + "published")
                + ",\"report_desc\":" + quote(data.getProperty(prefix + "desc", ""))
                + ",\"report_new\":" + data.getProperty(prefix + "new", "0")
                + ",\"location_id\":" + data.getProperty(prefix + "location_id")
                + ",\"start_ad_id\":" + startAd
                + ",\"start_audio_ad_sound\":" + (startAd == null ? "null" : quote(filesUrl + data.getProperty("ad." + startAd + ".sound")))
                + ",\"end_ad_id\":" + endAd
                + ",\"end_audio_ad_sound\":" + (endAd == null ? "null" : quote(filesUrl + data.getProperty("ad." + endAd + ".sound")))
                + (distance == null ? "" : ",\"distance\":" + Math.round(distance * 100) / 100.0)
                + "}";
    }

    private static String quote(String value) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < ' ') {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
