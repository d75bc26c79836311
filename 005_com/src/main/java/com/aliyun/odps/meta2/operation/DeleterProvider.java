/*
 * Specializes OperationProvider to the raw, untyped Deleter interface.
 */
package com.aliyun.odps.meta2.operation;

public interface DeleterProvider extends OperationProvider<Deleter> {

}
