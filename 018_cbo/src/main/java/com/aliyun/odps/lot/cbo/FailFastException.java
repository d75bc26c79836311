/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.aliyun.odps.lot.cbo;

public class FailFastException extends RuntimeException {
    public FailFastException(String msg) {
        super(msg);
    }
}
