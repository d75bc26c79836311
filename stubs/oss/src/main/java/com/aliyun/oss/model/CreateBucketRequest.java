/* Stand-in for the object storage client's bucket creation request. */
package com.aliyun.oss.model;

public class CreateBucketRequest {

  private final String bucketName;

  public CreateBucketRequest(String bucketName) {
    this.bucketName = bucketName;
  }

  public String getBucketName() {
    return bucketName;
  }
}
