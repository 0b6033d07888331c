package com.tortavio.vr.model;

/**
 * A message on the transfer socket, as JSON: {"type":"zip"}, {"type":"video","id":"42"} or
 * {"type":"close"}.
 */
public class SocketBaseModel {

    private String type;
    private String id;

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
