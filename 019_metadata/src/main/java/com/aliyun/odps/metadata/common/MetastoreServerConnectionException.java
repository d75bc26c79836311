package com.aliyun.odps.metadata.common;

/**
 * The metastore or catalog server could not be reached.
 */
public class MetastoreServerConnectionException extends MetastoreServerException {
    private static final long serialVersionUID = 1L;

    /**
     * Uses the cause constructor, so getErrorCode() returns 0.
     */
    public MetastoreServerConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
