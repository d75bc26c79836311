package com.aliyun.odps.studio.debugger;

/**
 * Checked exception for malformed ip,path text or log ids.
 */
public class LogIdFormatException extends Exception {
    public LogIdFormatException() {}
    public LogIdFormatException(String message) {
        super(message);
    }
}
