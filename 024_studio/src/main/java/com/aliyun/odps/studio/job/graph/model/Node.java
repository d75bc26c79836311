package com.aliyun.odps.studio.job.graph.model;

/**
 * A node of a job graph: its id, the value it shows (a task, an operation, a table, a job), its
 * type, the id of the node it belongs to (the task of an operation) or null, and a detail text.
 */
public class Node {
    private String id;
    /**
     * The value's class depends on the kind of node, so it is held as Object and a cast must match
     * nodeType.
     */
    private Object value;
    private NodeType nodeType;
    /**
     * A node id, not a Node reference; null for a node that belongs to none.
     */
    private String parent;
    private String detail;

    public Node() {
    }

    /**
     * detail is not taken here and stays null until setDetail.
     */
    public Node(String id, Object value, NodeType nodeType, String parent) {
        this.id = id;
        this.value = value;
        this.nodeType = nodeType;
        this.parent = parent;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public NodeType getNodeType() {
        return nodeType;
    }

    public void setNodeType(NodeType nodeType) {
        this.nodeType = nodeType;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
