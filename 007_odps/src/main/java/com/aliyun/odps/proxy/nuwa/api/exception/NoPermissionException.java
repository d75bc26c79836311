/*
 * Signals a denied permission, catchable wherever an IOException is handled.
 */
package com.aliyun.odps.proxy.nuwa.api.exception;

import java.io.IOException;

public class NoPermissionException extends IOException {
    public NoPermissionException() {
    }

    public NoPermissionException(String msg) {
        super(msg);
    }
}
