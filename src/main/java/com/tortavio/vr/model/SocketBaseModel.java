package com.tortavio.vr.model;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * A message on the transfer socket, as JSON: {"type":"zip"}, {"type":"video","id":"42"} or
 * {"type":"close"}.
 */
public class SocketBaseModel {

    private String type;
    private String id;

    /**
     * Hands each message that has ended in received to handler, and keeps the rest in received for
     * the next read. Messages are flat JSON objects, so each ends at its first '}'.
     */
    public static void handleEnded(ByteArrayOutputStream received, Consumer<String> handler) {
        byte[] bytes = received.toByteArray();
        int start = 0;
        for (int end = 0; end < bytes.length; end++) {
            if (bytes[end] == '}') {
                handler.accept(new String(bytes, start, end + 1 - start, StandardCharsets.UTF_8));
                start = end + 1;
            }
        }
        received.reset();
        received.write(bytes, start, bytes.length - start);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
