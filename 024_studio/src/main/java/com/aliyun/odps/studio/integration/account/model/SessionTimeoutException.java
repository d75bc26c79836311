/*
 * Unchecked exception, created either bare or wrapping a cause.
 */
package com.aliyun.odps.studio.integration.account.model;

public class SessionTimeoutException extends RuntimeException {

    public SessionTimeoutException() {
    }

    public SessionTimeoutException(Throwable cause) {
        super(cause);
    }
}
