/* Stand-in for the object storage client's listing request (prefix, and the key to list after). */
package com.aliyun.oss.model;

public class ListObjectsRequest {

  private final String bucketName;
  private String prefix;
  private String marker;

  public ListObjectsRequest(String bucketName) {
    this.bucketName = bucketName;
  }

  public ListObjectsRequest withPrefix(String prefix) {
    this.prefix = prefix;
    return this;
  }

  public ListObjectsRequest withMarker(String marker) {
    this.marker = marker;
    return this;
  }

  public String getBucketName() {
    return bucketName;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getMarker() {
    return marker;
  }
}
