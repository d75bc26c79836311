/* Stand-in for the object storage client's answer to a delete of several objects (keys URL-encoded when asked). */
package com.aliyun.oss.model;

import java.util.List;

public class DeleteObjectsResult {

  private final List<String> deletedObjects;

  public DeleteObjectsResult(List<String> deletedObjects) {
    this.deletedObjects = deletedObjects;
  }

  public List<String> getDeletedObjects() {
    return deletedObjects;
  }
}
