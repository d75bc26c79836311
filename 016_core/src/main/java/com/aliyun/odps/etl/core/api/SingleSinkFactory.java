/*
 * Supplies a single Loadable sink plus a commit call, the one-sink form of MultiSinkFactory.
 */
package com.aliyun.odps.etl.core.api;

public interface SingleSinkFactory {

    public Loadable getSink();

    void commit();

}
