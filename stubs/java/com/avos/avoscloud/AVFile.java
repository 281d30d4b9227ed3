// Stand-in for the cloud SDK and service: the app's data lives in memory in this process (see AVOSCloud).
package com.avos.avoscloud;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

// Files are class "_File" in the store, with their bytes; a small HTTP server on 127.0.0.1,
// started on first use, serves them at http://127.0.0.1:PORT/files/OBJECTID.
public class AVFile {
    private static HttpServer server;
    private final String name;
    private final byte[] bytes;
    private final Map<String, Object> metaData = new HashMap<>();
    private String objectId;

    private AVFile(String name, byte[] bytes) {
        this.name = name;
        this.bytes = bytes;
    }

    // A saved file as a pointer to it reads back.
    @SuppressWarnings("unchecked")
    AVFile(String objectId, Map<String, Object> record) {
        this(record == null ? null : (String) record.get("name"), (byte[]) null);
        this.objectId = objectId;
        if (record != null) metaData.putAll((Map<String, Object>) record.get("metaData"));
    }

    public static AVFile withFile(String name, File file) throws IOException {
        if (!file.isFile()) throw new FileNotFoundException(file.getPath());
        return new AVFile(name, Files.readAllBytes(file.toPath()));
    }

    public static AVFile withAbsoluteLocalPath(String name, String absoluteLocalPath) throws IOException {
        return withFile(name, new File(absoluteLocalPath));
    }

    public void addMetaData(String key, Object value) {
        metaData.put(key, value);
    }

    public String getObjectId() {
        return objectId;
    }

    public String getUrl() {
        return objectId == null ? null : "http://127.0.0.1:" + port() + "/files/" + objectId;
    }

    // The file is served as it is; the image loader scales it.
    public String getThumbnailUrl(boolean scaleToFit, int width, int height) {
        return getUrl();
    }

    public void save() throws AVException {
        synchronized (AVOSCloud.LOCK) {
            if (objectId != null) return;
            Map<String, Object> record = AVOSCloud.create("_File");
            record.put("name", name);
            record.put("metaData", new HashMap<>(metaData));
            record.put("bytes", bytes);
            objectId = (String) record.get("objectId");
        }
    }

    public void saveInBackground(SaveCallback callback) {
        AVOSCloud.background(() -> {
            save();
            return null;
        }, (r, e) -> callback.done(e));
    }

    public void delete() throws AVException {
        synchronized (AVOSCloud.LOCK) {
            AVOSCloud.record("_File", objectId);
            AVOSCloud.table("_File").remove(objectId);
        }
    }

    private static synchronized int port() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/files/", exchange -> {
                String id = exchange.getRequestURI().getPath().substring("/files/".length());
                Map<String, Object> record;
                synchronized (AVOSCloud.LOCK) {
                    record = AVOSCloud.table("_File").get(id);
                }
                byte[] body = record == null ? new byte[0] : (byte[]) record.get("bytes");
                String type = record == null ? null : URLConnection.guessContentTypeFromName((String) record.get("name"));
                exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
                exchange.sendResponseHeaders(record == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }
        return server.getAddress().getPort();
    }
}
