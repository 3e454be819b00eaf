/*
 * Stand-in for another ESB (outside the project) that 025's BridgeProfileSenderImpl sends bridge-profile commands
 * to: a small HTTP server on 127.0.0.1 that takes POST <any path>/<command> (create, start, stop, get, uninstall)
 * with a BridgeProfileType JSON body and keeps the bridge profiles it is sent, by uuid. create stores the profile
 * as ACTIVE, start and stop set it ACTIVE or RESOLVED, uninstall removes it; each of them answers a BundleDto JSON
 * of the profile's bundle (<profileName>-profile, its status and version). get answers the stored BridgeProfileType
 * JSON. A profile it does not keep answers 404, an unknown command 400.
 * Run: java stubs/BridgeEsbServer.java <port, 0 = any>   (prints "LISTENING <port>" and one line per command)
 */
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BridgeEsbServer {

    /** "field":"value" pairs of a flat JSON object; the values stay JSON-escaped. */
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private static final Map<String, Map<String, String>> profiles = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", BridgeEsbServer::handle);
        server.start();
        System.out.println("LISTENING " + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String command = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> sent = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String uuid = sent.get("uuid");
        Map<String, String> kept = uuid == null ? null : profiles.get(uuid);
        int code = 200;
        String answer;
        switch (command) {
            case "create":
                kept = new LinkedHashMap<>(sent);
                kept.put("status", "ACTIVE");
                profiles.put(uuid, kept);
                answer = bundle(kept);
                break;
            case "start":
            case "stop":
                if (kept == null) { code = 404; answer = "{\"error\":\"no bridge profile " + uuid + "\"}"; break; }
                kept.put("status", command.equals("start") ? "ACTIVE" : "RESOLVED");
                answer = bundle(kept);
                break;
            case "get":
                answer = kept == null ? "{\"error\":\"no bridge profile " + uuid + "\"}" : json(kept);
                if (kept == null) code = 404;
                break;
            case "uninstall":
                if (kept == null) { code = 404; answer = "{\"error\":\"no bridge profile " + uuid + "\"}"; break; }
                profiles.remove(uuid);
                kept.put("status", "UNINSTALL");
                answer = bundle(kept);
                break;
            default:
                code = 400;
                answer = "{\"error\":\"unknown command " + command + "\"}";
        }
        System.out.println(command + " " + uuid + " -> " + code + " " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher m = FIELD.matcher(body);
        while (m.find()) fields.put(m.group(1), m.group(2));
        return fields;
    }

    /** The BundleDto of a kept profile's bundle. */
    private static String bundle(Map<String, String> profile) {
        Map<String, String> dto = new LinkedHashMap<>();
        dto.put("bundleName", profile.get("profileName") + "-profile");
        dto.put("type", "profile");
        dto.put("status", profile.get("status"));
        if (profile.get("version") != null) dto.put("version", profile.get("version"));
        return json(dto);
    }

    private static String json(Map<String, String> fields) {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (out.length() > 1) out.append(',');
            out.append('"').append(e.getKey()).append("\":\"").append(e.getValue()).append('"');
        }
        return out.append('}').toString();
    }
}
