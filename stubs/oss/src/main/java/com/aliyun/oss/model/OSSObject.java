/* Stand-in for the object storage client's fetched object: its content stream. */
package com.aliyun.oss.model;

import java.io.InputStream;

public class OSSObject {

  private final InputStream objectContent;

  public OSSObject(InputStream objectContent) {
    this.objectContent = objectContent;
  }

  public InputStream getObjectContent() {
    return objectContent;
  }
}
