/*
 * Common lookup contract that returns the operation registered under a type string, where T is the
 * operation kind.
 */
package com.aliyun.odps.meta2.operation;

public interface OperationProvider<T> {
    T getOperation(String type);
}
