/* Stand-in for the object storage client's summary of one listed object. */
package com.aliyun.oss.model;

public class OSSObjectSummary {

  private final String bucketName;
  private final String key;
  private long size;

  public OSSObjectSummary(String bucketName, String key) {
    this.bucketName = bucketName;
    this.key = key;
  }

  public OSSObjectSummary(String bucketName, String key, long size) {
    this(bucketName, key);
    this.size = size;
  }

  public long getSize() {
    return size;
  }

  public String getBucketName() {
    return bucketName;
  }

  public String getKey() {
    return key;
  }
}
