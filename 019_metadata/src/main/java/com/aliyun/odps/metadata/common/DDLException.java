/*
 * Checked exception for metadata client failures that can carry an integer error code alongside
 * the usual message and cause. Constructors that take no code leave it at 0, which getErrorCode
 * then returns.
 */
package com.aliyun.odps.metadata.common;

public class DDLException extends Exception {
    private static final long serialVersionUID = -7050401209867338567L;
    private int errorCode;

    public DDLException() {
        super();
    }

    public DDLException(String message) {
        super(message);
    }

    public DDLException(Throwable cause) {
        super(cause);
    }

    public DDLException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Exposes Throwable's suppression and stack-trace flags; passing false for writableStackTrace
     * skips capturing the stack.
     */
    public DDLException(String message, Throwable cause, boolean enableSuppression,
                        boolean writableStackTrace) {
        super(
                message, cause, enableSuppression, writableStackTrace
        );
    }

    public DDLException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public DDLException(String message, int errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public DDLException(String message, int errorCode, Throwable cause,
                        boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
