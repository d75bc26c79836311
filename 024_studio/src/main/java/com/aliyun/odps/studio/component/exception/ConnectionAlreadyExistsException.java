/*
 * Subtype of ConnectionServiceException that adds no fields or constructors.
 */
package com.aliyun.odps.studio.component.exception;

public class ConnectionAlreadyExistsException extends ConnectionServiceException {
}
