/* Stand-in for the object storage client's answer to a put. */
package com.aliyun.oss.model;

public class PutObjectResult {
}
