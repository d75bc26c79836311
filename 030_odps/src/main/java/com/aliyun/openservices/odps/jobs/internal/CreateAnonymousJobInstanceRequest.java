/*
 * XML request body whose root element is Instance, holding one Job element built from a JobModel.
 */
package com.aliyun.openservices.odps.jobs.internal;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Instance")
public class CreateAnonymousJobInstanceRequest {

  @XmlElement(name = "Job")
  public JobModel job;
}
