/*
 * Base for sinks that receive debug, error and result messages. It carries an execution context
 * that subclasses consult, for example to decide whether debug output appears.
 */
package com.aliyun.odps.graph.analysis.impl;

abstract class AbstractOutputWriter {

    protected ExecutionContext sessionContext;

    public abstract void writeDebug(String message);
    public abstract void writeError(String message);
    public abstract void writeResult(String message);

    public ExecutionContext getSessionContext() {
        return sessionContext;
    }

    public void setSessionContext(ExecutionContext sessionContext) {
        this.sessionContext = sessionContext;
    }
}
