/*
 * Unchecked exception for internal compilation errors, carrying a message and, optionally, the
 * cause that led to it.
 */
package com.aliyun.odps.etl.core.api;

/**
 * Internal compilation error
 *
 */
public class ETLCompilationException extends RuntimeException {
    public ETLCompilationException(String msg) {
        super(msg);
    }
    public ETLCompilationException(String msg, Throwable th) {
        super(msg, th);
    }
}
