/* Stand-in for the object storage client's upload request of one object. */
package com.aliyun.oss.model;

import java.io.InputStream;

public class PutObjectRequest {

  private final String bucketName;
  private final String key;
  private final InputStream inputStream;

  public PutObjectRequest(String bucketName, String key, InputStream input) {
    this.bucketName = bucketName;
    this.key = key;
    this.inputStream = input;
  }

  public String getBucketName() {
    return bucketName;
  }

  public String getKey() {
    return key;
  }

  public InputStream getInputStream() {
    return inputStream;
  }
}
