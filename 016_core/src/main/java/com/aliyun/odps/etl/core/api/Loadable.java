/*
 * Contract for a closeable sink that takes records one call at a time.
 */
package com.aliyun.odps.etl.core.api;

import java.io.Closeable;

public interface Loadable extends Closeable {
    void loadRecord(Record record);
}
