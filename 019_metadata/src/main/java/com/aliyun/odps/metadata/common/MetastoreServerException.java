package com.aliyun.odps.metadata.common;

/**
 * A failed metastore or catalog call; the error code is a ResponseCode value of the metastore API.
 */
public class MetastoreServerException extends Exception {
    private static final long serialVersionUID = 1L;
    /**
     * Zero unless given; only the message-and-code constructor sets it.
     */
    private int errorCode;

    public MetastoreServerException(String message) {
        super(message);
    }

    public MetastoreServerException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public MetastoreServerException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
