/*
 * Contract for a step that receives an api Record and returns a boolean.
 */
package com.aliyun.odps.etl.core.api;

public interface Transformable {
    boolean transform(Record record);
}
