/*
 * Read-only summary of a job taken from a "Job" XML element. It holds the name, comment, owner,
 * priority and two timestamps, and JaxbDateSerializer turns the timestamp text into Date values.
 * JAXB fills the private fields directly, and the class offers only getters.
 */
package com.aliyun.openservices.odps.jobs;

import com.aliyun.openservices.odps.common.parser.JaxbDateSerializer;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "Job")
public class JobInfo {

  @XmlElement(name = "Name")
  private String name;

  @XmlElement(name = "Comment")
  private String comment;

  @XmlElement(name = "Owner")
  private String owner;

  /**
   * A missing Priority element leaves this at 0, because the field is a primitive int.
   */
  @XmlElement(name = "Priority")
  private int priority;

  @XmlElement(name = "CreationTime")
  @XmlJavaTypeAdapter(JaxbDateSerializer.class)
  private Date creationTime;

  @XmlElement(name = "LastModifiedTime")
  @XmlJavaTypeAdapter(JaxbDateSerializer.class)
  private Date lastModified;

  public String getName() {
    return this.name;
  }

  public String getComment() {
    return this.comment;
  }

  public String getOwner() {
    return this.owner;
  }

  public int getPriority() {
    return this.priority;
  }

  public Date getCreationTime() {
    return this.creationTime;
  }

  public Date getLastModified() {
    return this.lastModified;
  }

}
