package com.aliyun.odps.studio.job.logview;

/**
 * Source part of an offline logview file: the script and the plan XML of the instance.
 */
public class OdpsSourceModel {
    private String script;
    /**
     * The plan XML is kept as raw text; nothing here parses or checks it.
     */
    private String sourcexml;

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getSourcexml() {
        return sourcexml;
    }

    public void setSourcexml(String sourcexml) {
        this.sourcexml = sourcexml;
    }
}
