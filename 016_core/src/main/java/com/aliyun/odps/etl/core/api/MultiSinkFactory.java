/*
 * Gives out a Loadable sink for each tag string, plus a separate commit call.
 */
package com.aliyun.odps.etl.core.api;

public interface MultiSinkFactory {
    public Loadable newSink(String sinkTag);

    void commit();
}
