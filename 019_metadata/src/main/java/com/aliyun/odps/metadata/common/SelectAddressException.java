package com.aliyun.odps.metadata.common;

/**
 * No usable server address could be chosen.
 */
public class SelectAddressException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * HiveMetastoreClient wraps it in MetastoreServerConnectionException together with the
     * address.
     */
    public SelectAddressException(String message) {
        super(message);
    }
}
