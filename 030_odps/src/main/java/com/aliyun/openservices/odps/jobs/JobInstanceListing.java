package com.aliyun.openservices.odps.jobs;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One page of a project's instances; a non-empty marker asks for the next page.
 */
@XmlRootElement(name = "Instances")
public class JobInstanceListing {

  /**
   * One entry per <Instance> element. The list starts out empty, so a page with no instances gives
   * an empty list, not null.
   */
  @XmlElement(name = "Instance")
  public List<JobInstanceInfo> instances = new LinkedList<JobInstanceInfo>();

  @XmlElement(name = "Marker")
  private String marker;

  @XmlElement(name = "MaxItems")
  private Integer maxItems;

  /**
   * A non-empty marker asks for the next page.
   */
  public String getMarker() {
    return marker;
  }
}
