/* Stand-in for the object storage client's request to delete several objects. */
package com.aliyun.oss.model;

import java.util.ArrayList;
import java.util.List;

public class DeleteObjectsRequest {

  private final String bucketName;
  private List<String> keys = new ArrayList<>();
  private String encodingType;

  public DeleteObjectsRequest(String bucketName) {
    this.bucketName = bucketName;
  }

  /**
   * Unchecked here; the SDK rejects an empty list or over 1000 keys.
   */
  public DeleteObjectsRequest withKeys(List<String> keys) {
    this.keys = keys;
    return this;
  }

  public DeleteObjectsRequest withEncodingType(String encodingType) {
    this.encodingType = encodingType;
    return this;
  }

  public String getBucketName() {
    return bucketName;
  }

  public List<String> getKeys() {
    return keys;
  }

  public String getEncodingType() {
    return encodingType;
  }
}
