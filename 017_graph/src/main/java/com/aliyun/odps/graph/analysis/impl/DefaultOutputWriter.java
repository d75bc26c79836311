/*
 * Writes results to standard output, and errors and debug lines to standard error. Debug lines are
 * printed only when the attached context has debug enabled.
 */
package com.aliyun.odps.graph.analysis.impl;

import java.util.UUID;

class DefaultOutputWriter  extends AbstractOutputWriter{

    static String processID = UUID.randomUUID().toString();

    public void writeError(String str) {
        System.err.println(str);
    }

    public void writeDebug(String str) {
        if (this.getSessionContext().isDebug()) {
            System.err.println("[DEGUG]:" + str);
        }
    }

    public void writeResult(String str) {
        System.out.println(str);
    }
}
