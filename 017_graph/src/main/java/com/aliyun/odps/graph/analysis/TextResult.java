/*
 * Wraps a query's plain-text output as a TEXT result. getContent returns the text as given, and
 * toJson emits an ordered object with content first, for example {"content":"done","type":"TEXT"}.
 */
package com.aliyun.odps.graph.analysis;

import com.alibaba.fastjson.JSONObject;

public class TextResult implements Result {

    private String content;

    public TextResult(String content) {
        this.content = content;
    }

    @Override
    public ResultType getType() {
        return ResultType.TEXT;
    }

    @Override
    public String toJson() {
        JSONObject obj = new JSONObject(true);
        obj.put("content", this.content);
        obj.put("type", this.getType().toString());
        return obj.toString();
    }

    public String getContent() {
        return this.content;
    }
}
