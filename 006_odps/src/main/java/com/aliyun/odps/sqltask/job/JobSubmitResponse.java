/*
 * Declares an empty response type with no fields or methods.
 */
package com.aliyun.odps.sqltask.job;

public class JobSubmitResponse {
}
