/*
 * Unchecked exception that only subclasses or same-package code can create, through the protected
 * constructor.
 */
package com.aliyun.odps.studio.component.exception;

public class StudioInitializationException extends RuntimeException {
    protected StudioInitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
