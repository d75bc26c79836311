/*
 * Contract for a source that hands out one api Record per call.
 */
package com.aliyun.odps.etl.core.api;

public interface Extractable {
    Record extractRecord();
}
