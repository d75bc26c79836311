/*
 * Stateless ConnectionServiceException subtype, so callers can catch it on its own.
 */
package com.aliyun.odps.studio.component.exception;

public class MalformedOdpsEndpointException extends ConnectionServiceException {
}
