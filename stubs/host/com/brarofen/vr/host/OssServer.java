// Replacement for the OSS service: an HTTP server on 127.0.0.1 that takes the real OSS SDK's
// PUT /<bucket>/<object key>, checks its signature (OSS <keyId>:<signature>, HMAC-SHA1 with the
// account's secret), its security token and Content-MD5, and keeps the body under <root>/<bucket>/<key>.
package com.brarofen.vr.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OssServer implements Closeable {

    private final HttpServer server;
    private final File root;
    private final Map<String, String> secrets = new HashMap<>();

    /** Starts on a free port of 127.0.0.1 and keeps objects under root. */
    public OssServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** An account that may write: its access key id and secret. */
    public void addAccount(String accessKeyId, String accessKeySecret) {
        secrets.put(accessKeyId, accessKeySecret);
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public File objectFile(String bucket, String key) {
        return new File(new File(root, bucket), key);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            String path = exchange.getRequestURI().getPath();
            int slash = path.indexOf('/', 1);
            // Any method but PUT gets 405 here, while OSS also serves GET, HEAD, DELETE and more.
            if (!"PUT".equals(exchange.getRequestMethod()) || slash < 0 || slash == path.length() - 1) {
                error(exchange, 405, "MethodNotAllowed", "Only PUT /<bucket>/<object> is served");
                return;
            }
            String bucket = path.substring(1, slash);
            String key = path.substring(slash + 1);
            String denied = checkSignature(exchange, path);
            if (denied != null) {
                error(exchange, 403, denied, "The request is not signed by a known account");
                return;
            }
            String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body));
            // Content-MD5 is required here, while OSS checks it only when the header is sent.
            if (!md5.equals(exchange.getRequestHeaders().getFirst("Content-MD5"))) {
                error(exchange, 400, "InvalidDigest", "Content-MD5 does not match the body");
                return;
            }
            File target = objectFile(bucket, key);
            if (!target.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                error(exchange, 400, "InvalidObjectName", "Object name leaves the bucket");
                return;
            }
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), body);
            byte[] raw = Base64.getDecoder().decode(md5);
            StringBuilder etag = new StringBuilder();
            for (byte b : raw) {
                etag.append(String.format("%02X", b));
            }
            exchange.getResponseHeaders().set("ETag", "\"" + etag + "\"");
            exchange.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
            exchange.sendResponseHeaders(200, -1);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Returns the error code, or null when the signature and security token are right. */
    private String checkSignature(HttpExchange exchange, String path) throws GeneralSecurityException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = exchange.getRequestHeaders().getFirst("x-oss-security-token");
        // A security token is required on every request and any non-empty value passes, while OSS
        // accepts requests signed with a long-term key without one and checks a token it is given.
        if (authorization == null || !authorization.startsWith("OSS ") || !authorization.contains(":")
                || token == null || token.isEmpty()) {
            return "AccessDenied";
        }
        String keyId = authorization.substring(4, authorization.lastIndexOf(':'));
        String secret = secrets.get(keyId);
        if (secret == null) {
            return "InvalidAccessKeyId";
        }
        // The Date header is only signed, never checked against the clock, while OSS refuses
        // requests whose time is too far off.
        StringBuilder toSign = new StringBuilder(exchange.getRequestMethod()).append('\n');
        for (String header : new String[]{"Content-MD5", "Content-Type", "Date"}) {
            String value = exchange.getRequestHeaders().getFirst(header);
            toSign.append(value == null ? "" : value).append('\n');
        }
        Map<String, String> ossHeaders = new TreeMap<>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            String name = header.getKey().toLowerCase();
            if (name.startsWith("x-oss-")) {
                ossHeaders.put(name, String.join(",", header.getValue()).trim());
            }
        }
        ossHeaders.forEach((name, value) -> toSign.append(name).append(':').append(value).append('\n'));
        toSign.append(path);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
        return authorization.equals("OSS " + keyId + ":" + signature) ? null : "SignatureDoesNotMatch";
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        String requestId = UUID.randomUUID().toString();
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message + "</Message><RequestId>" + requestId + "</RequestId><HostId>127.0.0.1</HostId></Error>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.getResponseHeaders().set("x-oss-request-id", requestId);
        exchange.sendResponseHeaders(status, xml.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(xml);
        }
    }
}
