package com.aliyun.odps.xlib.classification.randomforest;

/**
 * The type Edge.
 */
public class Edge {
    /**
     * The M rule.
     */
    public Rule mRule = null;
    /**
     * The M child.
     */
    public Node mChild = null;
}
