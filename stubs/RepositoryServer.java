/*
 * Stand-in for the remote artifact repository server (outside the project) that the platform
 * deploys to through NexusRepository: a small HTTP server on 127.0.0.1 that accepts
 * POST <suffix>/service/rest/v1/components?repository=<name> with a multipart body, stores the
 * "maven2.asset1" part under <dir>/<repository>/<groupId path>/<artifactId>/<version>/ and
 * answers 204 (400 when a coordinate or the content is missing); GET of a stored path returns the file.
 * Run: java stubs/RepositoryServer.java <port, 0 = any> <dir>   (prints "LISTENING <port>")
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RepositoryServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path dir = Paths.get(args.length > 1 ? args[1] : "repository-server");
        HttpServer server = start(port, dir);
        System.out.println("LISTENING " + server.getAddress().getPort());
    }

    public static HttpServer start(int port, Path dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                if ("POST".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().endsWith("/service/rest/v1/components")) {
                    store(exchange, dir);
                } else if ("GET".equals(exchange.getRequestMethod())) {
                    // Stored files are served at /<repository>/<group path>/..., directly under
                    // the server root, whereas the real repository server serves them below
                    // /repository/<repository>/.
                    Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                    if (file.startsWith(dir) && Files.isRegularFile(file)) {
                        byte[] data = Files.readAllBytes(file);
                        exchange.sendResponseHeaders(200, data.length);
                        exchange.getResponseBody().write(data);
                    } else {
                        exchange.sendResponseHeaders(404, -1);
                    }
                } else {
                    exchange.sendResponseHeaders(405, -1);
                }
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static void store(HttpExchange exchange, Path dir) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String repository = query != null && query.startsWith("repository=") ? query.substring(11) : null;
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (repository == null || contentType == null || !contentType.contains("boundary=")) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        Map<String, byte[]> parts = parse(exchange.getRequestBody().readAllBytes(), boundary);
        String groupId = text(parts, "maven2.groupId");
        String artifactId = text(parts, "maven2.artifactId");
        String version = text(parts, "maven2.version");
        String extension = text(parts, "maven2.asset1.extension");
        String classifier = text(parts, "maven2.asset1.classifier");
        // Only the maven2.asset1 part is kept. The real upload endpoint also accepts further
        // numbered assets such as maven2.asset2, each with its own extension and classifier, and
        // this stub drops them.
        byte[] asset = parts.get("maven2.asset1");
        if (groupId == null || artifactId == null || version == null || asset == null || asset.length == 0) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        String name = artifactId + "-" + version + (classifier != null && !classifier.isEmpty() ? "-" + classifier : "")
                + "." + (extension != null ? extension : "jar");
        Path target = dir.resolve(repository).resolve(groupId.replace('.', '/')).resolve(artifactId).resolve(version).resolve(name);
        Files.createDirectories(target.getParent());
        Files.write(target, asset);
        System.out.println("STORED " + dir.relativize(target));
        exchange.sendResponseHeaders(204, -1);
    }

    static String text(Map<String, byte[]> parts, String name) {
        byte[] value = parts.get(name);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /**
     * Splits a multipart/form-data body into its parts by field name.
     */
    static Map<String, byte[]> parse(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                content.write(body, headersEnd + 4, next - 2 - (headersEnd + 4));
                parts.put(name, content.toByteArray());
            }
            pos = next;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
