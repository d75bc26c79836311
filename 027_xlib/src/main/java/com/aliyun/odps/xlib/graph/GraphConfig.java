/*
 * Column names that node-mapping tables use for the node and its index.
 */
package com.aliyun.odps.xlib.graph;

public class GraphConfig {
	public static final String NODE_MAPPING_NODE_COLUMN_NAME = "node_name";
	public static final String NODE_MAPPING_INDEX_COLUMN_NAME = "node_index";
}
