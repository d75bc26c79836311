/* Stand-in for the service SDK's instance listing filter: status and start-time range. */
package com.aliyun.odps;

import java.util.Date;

public class InstanceFilter {

  private Instance.Status status;
  private Date fromTime;
  private Date endTime;

  public Instance.Status getStatus() {
    return status;
  }

  public void setStatus(Instance.Status status) {
    this.status = status;
  }

  public Date getFromTime() {
    return fromTime;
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
}
