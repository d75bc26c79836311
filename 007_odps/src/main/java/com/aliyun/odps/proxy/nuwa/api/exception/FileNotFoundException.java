/*
 * Signals a missing file; being an IOException, generic I/O handlers also catch it.
 */
package com.aliyun.odps.proxy.nuwa.api.exception;

import java.io.IOException;

public class FileNotFoundException extends IOException {
    public FileNotFoundException() {
    }

    public FileNotFoundException(String msg) {
        super(msg);
    }
}
