/*
 * A call that may throw RestException, passed as a lambda.
 */
package com.aliyun.odps.mma.utils;

import com.aliyun.odps.mma.exception.RestException;

@FunctionalInterface
public interface RestFunc {
    void call() throws RestException;
}
