/*
 * Signals a timeout, catchable wherever an IOException is handled.
 */
package com.aliyun.odps.proxy.nuwa.api.exception;

import java.io.IOException;

public class TimeOutException extends IOException {
    public TimeOutException() {
    }

    public TimeOutException(String msg) {
        super(msg);
    }
}
