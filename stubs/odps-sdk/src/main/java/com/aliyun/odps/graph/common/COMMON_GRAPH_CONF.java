/* Stand-in for the service SDK's common graph setting names, the base of 017's INTERACTIVE_GRAPH_CONF (which names its own). */
package com.aliyun.odps.graph.common;

public class COMMON_GRAPH_CONF {
}
