/*
 * Signals that a file already exists, catchable wherever an IOException is handled.
 */
package com.aliyun.odps.proxy.nuwa.api.exception;

import java.io.IOException;

public class FileAlreadyExistsException extends IOException {
    public FileAlreadyExistsException() {
    }

    public FileAlreadyExistsException(String msg) {
        super(msg);
    }
}
