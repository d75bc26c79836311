/* Stand-in for the service SDK's instance-list filter: status, time range and owner. */
package com.aliyun.odps;

import java.util.Date;

public class InstanceFilter {

  private Instance.Status status;
  private Date fromTime;
  private Date endTime;
  private Boolean onlyOwner;
  private String quotaIndex;

  public Instance.Status getStatus() {
    return status;
  }

  public void setStatus(Instance.Status status) {
    this.status = status;
  }

  public void setFromTime(Date fromTime) {
    this.fromTime = fromTime;
  }

  public Date getEndTime() {
    return endTime;
  }

  public void setEndTime(Date endTime) {
    this.endTime = endTime;
  }

  public void setOnlyOwner(Boolean onlyOwner) {
    this.onlyOwner = onlyOwner;
  }

  /** The quota group the instances run in; the local service stand-in has a single one. */
  public void setQuotaIndex(String quotaIndex) {
    this.quotaIndex = quotaIndex;
  }

  /**
   * Ignores onlyOwner and quotaIndex; the SDK's service filters by them.
   */
  boolean accepts(Instance i) {
    return (status == null || i.getStatus() == status)
           && (fromTime == null || !i.getStartTime().before(fromTime))
           && (endTime == null || !i.getStartTime().after(endTime));
  }
}
