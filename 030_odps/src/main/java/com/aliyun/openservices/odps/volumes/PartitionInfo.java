/*
 * Describes a volume partition as unmarshalled from a Partition element: name, comment, owner, and
 * creation and last-modified times. JaxbDateSerializer converts the two times from their XML text.
 * JAXB uses the protected constructor.
 */
package com.aliyun.openservices.odps.volumes;

import com.aliyun.openservices.odps.common.parser.JaxbDateSerializer;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "Partition")
public class PartitionInfo {

  @XmlElement(name = "Name")
  private String name;

  @XmlElement(name = "Comment")
  private String comment;

  @XmlElement(name = "Owner")
  private String owner;

  @XmlElement(name = "CreationTime")
  @XmlJavaTypeAdapter(JaxbDateSerializer.class)
  private Date creationTime;

  @XmlElement(name = "LastModifiedTime")
  @XmlJavaTypeAdapter(JaxbDateSerializer.class)
  private Date lastModified;

  protected PartitionInfo() {

  }

  /**
   * Sets only the name; comment, owner and both times stay null.
   */
  public PartitionInfo(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String getComment() {
    return comment;
  }

  public String getOwner() {
    return owner;
  }

  public Date getCreationTime() {
    return creationTime;
  }

  public Date getLastModified() {
    return lastModified;
  }
}
