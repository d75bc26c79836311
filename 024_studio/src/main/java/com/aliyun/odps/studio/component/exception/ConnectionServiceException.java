/*
 * Checked exception with no state that two other exceptions extend.
 */
package com.aliyun.odps.studio.component.exception;

public class ConnectionServiceException extends Exception {
}
