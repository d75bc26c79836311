package com.aliyun.odps.mma.exception;

/**
 * Any failed request to the mms server or to an upload URL. The cause keeps the client's own error,
 * e.g. a TeaException with the server's code.
 */
public class RestException extends Exception {
    public RestException(String message) {
        super(message);
    }

    public RestException(Throwable cause) {
        // The message is the cause's, so it is null when the cause has none.
        super(cause.getMessage(), cause);
    }
}
