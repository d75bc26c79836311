/*
 * Common contract for query results: a type tag plus JSON rendering.
 */
package com.aliyun.odps.graph.analysis;

/**
 * 执行结果的接口。目前支持文本和图两种类型结果
 *
*/
public interface Result {
    enum ResultType {
        GRAPH,
        TEXT
    }

    ResultType getType();

    String toJson();
}
