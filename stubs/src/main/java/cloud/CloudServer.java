package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud server, which can't be had here: an in-memory HTTP server on 127.0.0.1
 * that checks the Bearer token and serves the endpoints CloudSyncWorker calls. Besides them it
 * lets the other side (the example, the tests) put, remove and share files and read the tree.
 * Runs alone with: port token.
 */
public final class CloudServer {
    static final class Node {
        long id;
        String name;
        boolean folder;
        Long parentId;
        byte[] content;
        long version;
        String mimeType;
    }

    static final class Upload {
        long id;
        String name;
        long size;
        String sha256;
        String mimeType;
        Long parentId;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private final String token;
    private final Map<Long, Node> nodes = new LinkedHashMap<>();
    private final Map<Long, Upload> uploads = new LinkedHashMap<>();
    private final List<JSONObject> shares = new ArrayList<>();
    private long nextId = 1;
    private HttpServer server;

    // The offsets of the chunks received, in order; a test reads them.
    public final List<Long> chunkOffsets = new ArrayList<>();
    // Runs after each chunk is stored, before the answer; a test acts there as the phone's user.
    public volatile Runnable afterChunk;

    public CloudServer(String token) {
        this.token = token;
    }

    public static void main(String[] args) throws IOException {
        CloudServer cloud = new CloudServer(args.length > 1 ? args[1] : "token");
        cloud.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Cloud stand-in on " + cloud.url());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // The other side: puts a file at path (folders made on the way), a new version when it exists.
    public synchronized long put(String path, byte[] content) {
        String[] parts = path.split("/");
        Long parentId = null;
        for (int i = 0; i < parts.length - 1; i++) {
            Node folder = child(parentId, parts[i]);
            parentId = folder != null ? folder.id : create(parentId, parts[i], true).id;
        }
        Node file = child(parentId, parts[parts.length - 1]);
        if (file == null) {
            file = create(parentId, parts[parts.length - 1], false);
            file.mimeType = "application/octet-stream";
        }
        file.content = content;
        file.version++;
        return file.id;
    }

    public synchronized void remove(String path) {
        Node node = find(path);
        if (node != null) {
            removeTree(node.id);
        }
    }

    public synchronized byte[] content(String path) {
        Node node = find(path);
        return node == null ? null : node.content;
    }

    public synchronized long version(String path) {
        Node node = find(path);
        return node == null ? 0 : node.version;
    }

    public synchronized long id(String path) {
        return find(path).id;
    }

    // Shares the file of that name with this account, as another user would.
    public synchronized void share(String name) {
        shares.add(new JSONObject(Map.of("id", (long) shares.size() + 1, "node_name", name, "permission", "okuma")));
    }

    // Every node's id and path, one a line, folders ending in "/", files with their version.
    public synchronized String tree() {
        StringBuilder out = new StringBuilder();
        for (Node node : nodes.values()) {
            out.append(node.id).append(' ').append(path(node)).append(node.folder ? "/" : " v" + node.version).append('\n');
        }
        return out.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        try {
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                throw new Failure(401, "Oturum geçersiz");
            }
            byte[] request = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                body = route(exchange, request);
            }
        } catch (Failure failure) {
            status = failure.status;
            body = json(new JSONObject(Map.of("message", failure.getMessage())));
        } catch (JSONException | RuntimeException error) {
            status = 400;
            body = json(new JSONObject(Map.of("message", String.valueOf(error.getMessage()))));
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] route(HttpExchange exchange, byte[] request) throws JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring("/api/v1/".length());
        String query = exchange.getRequestURI().getQuery();
        String[] parts = path.split("/");
        if (method.equals("GET") && path.equals("sync/snapshot")) {
            JSONArray items = new JSONArray();
            for (Node node : nodes.values()) {
                items.put(nodeJson(node));
            }
            return json(new JSONObject().put("items", items));
        }
        if (method.equals("GET") && path.equals("nodes")) {
            Long parentId = "scope=owned".equals(query) ? null : Long.valueOf(param(query, "parent_id"));
            JSONArray items = new JSONArray();
            for (Node node : nodes.values()) {
                if (Objects.equals(node.parentId, parentId)) {
                    items.put(nodeJson(node));
                }
            }
            return json(new JSONObject().put("items", items));
        }
        if (method.equals("POST") && path.equals("folders")) {
            JSONObject in = new JSONObject(text(request));
            Long parentId = parent(in);
            String name = in.getString("name");
            if (child(parentId, name) != null) {
                throw new Failure(409, "Bu adda bir öğe zaten var");
            }
            return item(create(parentId, name, true));
        }
        if (method.equals("PATCH") && parts.length == 2 && parts[0].equals("nodes")) {
            Node node = existing(Long.parseLong(parts[1]));
            JSONObject in = new JSONObject(text(request));
            Long parentId = parent(in);
            String name = in.getString("name");
            Node other = child(parentId, name);
            if (other != null && other != node) {
                throw new Failure(409, "Bu adda bir öğe zaten var");
            }
            node.parentId = parentId;
            node.name = name;
            return item(node);
        }
        if (method.equals("POST") && path.equals("uploads/check")) {
            JSONObject in = new JSONObject(text(request));
            parent(in);
            if (in.getString("name").isBlank() || in.getLong("size") < 0) {
                throw new Failure(400, "Geçersiz dosya");
            }
            return json(new JSONObject().put("ok", true));
        }
        if (method.equals("POST") && path.equals("uploads/init")) {
            JSONObject in = new JSONObject(text(request));
            Upload upload = new Upload();
            upload.id = nextId++;
            upload.parentId = parent(in);
            upload.name = in.getString("name");
            upload.size = in.getLong("size");
            upload.sha256 = in.getString("sha256");
            upload.mimeType = in.optString("mime_type", "application/octet-stream");
            uploads.put(upload.id, upload);
            return json(new JSONObject().put("upload_id", upload.id));
        }
        if (parts.length >= 2 && parts[0].equals("uploads")) {
            Upload upload = uploads.get(Long.parseLong(parts[1]));
            if (upload == null) {
                throw new Failure(404, "Yükleme bulunamadı");
            }
            if (parts.length == 2 && method.equals("GET")) {
                return json(new JSONObject().put("upload", uploadJson(upload)));
            }
            if (parts.length == 2 && method.equals("DELETE")) {
                uploads.remove(upload.id);
                return json(new JSONObject().put("ok", true));
            }
            if (parts.length == 3 && parts[2].equals("chunk") && method.equals("POST")) {
                return chunk(upload, exchange.getRequestHeaders().getFirst("Content-Type"), request);
            }
            if (parts.length == 3 && parts[2].equals("complete") && method.equals("POST")) {
                return complete(upload, new JSONObject(text(request)).optLong("expected_version", 0));
            }
        }
        if (method.equals("GET") && parts.length == 3 && parts[0].equals("files") && parts[2].equals("download")) {
            Node node = existing(Long.parseLong(parts[1]));
            if (node.folder) {
                throw new Failure(400, "Klasör indirilemez");
            }
            return node.content;
        }
        if (method.equals("GET") && path.equals("shares/incoming")) {
            long since = Long.parseLong(param(query, "since"));
            JSONArray items = new JSONArray();
            for (JSONObject share : shares) {
                if (share.getLong("id") > since) {
                    items.put(share);
                }
            }
            return json(new JSONObject().put("shares", items));
        }
        throw new Failure(404, "Bulunamadı");
    }

    private byte[] chunk(Upload upload, String contentType, byte[] request) throws JSONException {
        byte[] delimiter = ("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> fields = new LinkedHashMap<>();
        // The body starts with the delimiter less its leading line break.
        int start = indexOf(request, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (start >= 0) {
            // After "--boundary" (the delimiter less its line break) comes a line break, then the headers.
            int headersStart = start + delimiter.length;
            int headersEnd = indexOf(request, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0) {
                break;
            }
            String headers = new String(request, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            int end = indexOf(request, delimiter, headersEnd + 4);
            int nameStart = headers.indexOf("name=\"") + 6;
            fields.put(headers.substring(nameStart, headers.indexOf('"', nameStart)), Arrays.copyOfRange(request, headersEnd + 4, end));
            start = end + 2;
        }
        long offset = Long.parseLong(new String(fields.get("offset"), StandardCharsets.UTF_8).trim());
        byte[] bytes = fields.get("chunk");
        if (offset != upload.data.size()) {
            throw new Failure(409, "Beklenen konum " + upload.data.size());
        }
        if (offset + bytes.length > upload.size) {
            throw new Failure(400, "Yükleme boyutu aşıldı");
        }
        chunkOffsets.add(offset);
        upload.data.write(bytes, 0, bytes.length);
        if (afterChunk != null) {
            afterChunk.run();
        }
        return json(new JSONObject().put("upload", uploadJson(upload)));
    }

    private byte[] complete(Upload upload, long expectedVersion) throws JSONException {
        byte[] content = upload.data.toByteArray();
        if (content.length != upload.size) {
            throw new Failure(409, "Yükleme tamamlanmadı");
        }
        if (!sha256(content).equals(upload.sha256)) {
            throw new Failure(400, "Dosya özeti uyuşmuyor");
        }
        Node file = child(upload.parentId, upload.name);
        if (file != null && (file.folder || file.version != expectedVersion)) {
            throw new Failure(409, "Dosya sunucuda değişti (sürüm " + file.version + ")");
        }
        if (file == null) {
            file = create(upload.parentId, upload.name, false);
        }
        file.content = content;
        file.mimeType = upload.mimeType;
        file.version++;
        uploads.remove(upload.id);
        return item(file);
    }

    private Node create(Long parentId, String name, boolean folder) {
        Node node = new Node();
        node.id = nextId++;
        node.name = name;
        node.folder = folder;
        node.parentId = parentId;
        nodes.put(node.id, node);
        return node;
    }

    private void removeTree(long id) {
        for (Node node : new ArrayList<>(nodes.values())) {
            if (node.parentId != null && node.parentId == id) {
                removeTree(node.id);
            }
        }
        nodes.remove(id);
    }

    private Node child(Long parentId, String name) {
        for (Node node : nodes.values()) {
            if (Objects.equals(node.parentId, parentId) && node.name.equals(name)) {
                return node;
            }
        }
        return null;
    }

    private Node find(String path) {
        Node node = null;
        for (String part : path.split("/")) {
            node = child(node == null ? null : node.id, part);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    private Node existing(long id) {
        Node node = nodes.get(id);
        if (node == null) {
            throw new Failure(404, "Öğe bulunamadı");
        }
        return node;
    }

    // The parent_id of a request: null for the top, else a folder that exists.
    private Long parent(JSONObject in) {
        if (in.isNull("parent_id")) {
            return null;
        }
        Node parent = existing(in.optLong("parent_id"));
        if (!parent.folder) {
            throw new Failure(400, "Üst öğe klasör değil");
        }
        return parent.id;
    }

    private String path(Node node) {
        return node.parentId == null ? node.name : path(nodes.get(node.parentId)) + "/" + node.name;
    }

    private JSONObject nodeJson(Node node) throws JSONException {
        JSONObject json = new JSONObject().put("id", node.id).put("name", node.name)
                .put("type", node.folder ? "folder" : "file")
                .put("parent_id", node.parentId == null ? JSONObject.NULL : node.parentId)
                .put("path", path(node));
        if (!node.folder) {
            json.put("sha256", sha256(node.content)).put("size_bytes", node.content.length)
                    .put("version", node.version).put("mime_type", node.mimeType);
        }
        return json;
    }

    private byte[] item(Node node) throws JSONException {
        return json(new JSONObject().put("item", nodeJson(node)));
    }

    private JSONObject uploadJson(Upload upload) throws JSONException {
        return new JSONObject().put("id", upload.id).put("name", upload.name).put("size", upload.size)
                .put("sha256", upload.sha256).put("offset", upload.data.size())
                .put("complete", upload.data.size() == upload.size);
    }

    private static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        throw new Failure(400, name + " eksik");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(byte[] request) {
        return new String(request, StandardCharsets.UTF_8);
    }

    private static byte[] json(JSONObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
