/*
 * A DDLException subtype that lets callers catch deadline failures on their own. Each constructor
 * forwards unchanged to the matching DDLException constructor, so the error code, message and
 * cause behave as in the parent.
 */
package com.aliyun.odps.metadata.common;

public class DeadlineExceededException extends DDLException {
    public DeadlineExceededException(String message, int errorCode, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, errorCode, cause, enableSuppression, writableStackTrace);
    }

    public DeadlineExceededException(String message, int errorCode, Throwable cause) {
        super(message, errorCode, cause);
    }

    public DeadlineExceededException(String message, int errorCode) {
        super(message, errorCode);
    }

    public DeadlineExceededException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    /**
     * Implicitly calls the no-argument parent constructor, leaving the message and cause null and
     * the error code 0.
     */
    public DeadlineExceededException() {
    }

    public DeadlineExceededException(String message) {
        super(message);
    }

    public DeadlineExceededException(Throwable cause) {
        super(cause);
    }

    public DeadlineExceededException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 4951406773119768715L;
}
