/*
 * Immutable pair of a result's text content and the name of its format, both set once in the
 * constructor.
 */
package com.aliyun.odps.studio.job.odps.local;

import com.aliyun.odps.studio.job.odps.ResultEx;

public class LocalResult implements ResultEx {
    private String content;
    private String format;
    public LocalResult(String content,String format){
        this.content = content;
        this.format = format;
    }

    @Override
    public String getString() {
        return content;
    }

    @Override
    public String getFormat() {
        return format;
    }
}
