/*
 * Specializes OperationProvider to the raw, untyped Loader interface.
 */
package com.aliyun.odps.meta2.operation;

public interface LoaderProvider extends OperationProvider<Loader> {

}
