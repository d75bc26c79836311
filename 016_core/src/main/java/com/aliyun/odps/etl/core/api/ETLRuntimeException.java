/*
 * Unchecked exception for internal runtime errors, with a message and an optional underlying
 * cause.
 */
package com.aliyun.odps.etl.core.api;

/**
 * Internal runtime error
 *
 */
public class ETLRuntimeException extends RuntimeException {
    public ETLRuntimeException(String msg) {
        super(msg);
    }
    public ETLRuntimeException(String msg, Throwable th) {
        super(msg, th);
    }
}
