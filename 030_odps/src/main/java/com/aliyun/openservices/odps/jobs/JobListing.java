/*
 * JAXB maps a Jobs XML document onto this page: each Job element becomes an entry of the jobs
 * list, and the Marker element is kept for getMarker.
 */
package com.aliyun.openservices.odps.jobs;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One page of a project's saved jobs.
 */
@XmlRootElement(name = "Jobs")
public class JobListing {

  @XmlElement(name = "Job")
  public List<JobInfo> jobs = new LinkedList<JobInfo>();

  @XmlElement(name = "Marker")
  private String marker;

  public String getMarker() {
    return marker;
  }
}
