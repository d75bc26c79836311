package com.aliyun.odps.xlib.classification.randomforest;

/**
 * The type Model meta para.
 */
public class ModelMetaPara {
    /**
     * The constant CLASSTYPE.
     */
    public final static String CLASSTYPE = "type";
    /**
     * The constant TREENUM.
     */
    public final static String TREENUM = "treenum";
    /**
     * The constant CONFUSIONMATRIX.
     */
    public final static String CONFUSIONMATRIX = "cm";
    /**
     * The constant GRAPH.
     */
    public final static String GRAPH = "tu";
    /**
     * The constant TRUEVALUE.
     */
    public final static String TRUEVALUE = "tv";
}
