package com.aliyun.openservices.odps.jobs.internal;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Job instance status; start time, end time and owner are filled from the response headers.
 */
@XmlRootElement(name = "Instance")
public class JobInstanceStatusModel {

  @XmlElement(name = "Status")
  public String status;

  /**
   * These fields are not bound to XML. The parser fills them from the x-odps-* headers after
   * unmarshalling.
   */
  public Date startTime;
  public Date endTime;
  public String owner;

}
