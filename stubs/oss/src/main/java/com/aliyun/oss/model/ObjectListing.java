/* Stand-in for the object storage client's listing page. */
package com.aliyun.oss.model;

import java.util.ArrayList;
import java.util.List;

public class ObjectListing {

  private List<OSSObjectSummary> objectSummaries = new ArrayList<>();
  private boolean truncated;
  private String nextMarker;

  public List<OSSObjectSummary> getObjectSummaries() {
    return objectSummaries;
  }

  public void setObjectSummaries(List<OSSObjectSummary> objectSummaries) {
    this.objectSummaries = objectSummaries;
  }

  public boolean isTruncated() {
    return truncated;
  }

  public void setTruncated(boolean truncated) {
    this.truncated = truncated;
  }

  public String getNextMarker() {
    return nextMarker;
  }

  public void setNextMarker(String nextMarker) {
    this.nextMarker = nextMarker;
  }
}
