package com.aliyun.odps.studio.job.graph.model;

/**
 * An edge of a job graph from one node id to another, with the records and bytes that flow along
 * it and the schema of those records, when known.
 */
public class Edge {
    private String id;
    private String fromId;
    private String toId;
    private IOEntity value;
    private String schema;

    /**
     * Leaves every field null, for filling through setters.
     */
    public Edge() {
    }

    /**
     * The shorter constructors chain to the full one and leave value and schema null when not
     * given, so anything reading an edge must allow for both being null.
     */
    public Edge(String id, String fromId, String toId) {
        this(id, fromId, toId, null);
    }

    public Edge(String id, String fromId, String toId, IOEntity value) {
        this(id, fromId, toId, value, null);
    }

    public Edge(String id, String fromId, String toId, IOEntity value, String schema) {
        this.id = id;
        this.fromId = fromId;
        this.toId = toId;
        this.value = value;
        this.schema = schema;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public IOEntity getValue() {
        return value;
    }

    public void setValue(IOEntity value) {
        this.value = value;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }
}
