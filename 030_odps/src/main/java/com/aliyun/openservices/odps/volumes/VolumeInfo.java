/*
 * Carries a volume's name, comment, owner and timestamps to and from XML as a Volume element.
 * Volume.create marshals it with only the name and comment set, and JAXB fills the rest when
 * reading. Comment is bound through its annotated setter, which is why the field itself has no
 * annotation.
 */
package com.aliyun.openservices.odps.volumes;

import com.aliyun.openservices.odps.common.parser.JaxbDateSerializer;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "Volume")
public class VolumeInfo {

  @XmlElement(name = "Name")
  private String name;

  private String comment;

  @XmlElement(name = "Owner")
  private String owner;

  @XmlElement(name = "CreationTime")
  @XmlJavaTypeAdapter(JaxbDateSerializer.class)
  private Date creationTime;

  @XmlElement(name = "LastModifiedTime")
  @XmlJavaTypeAdapter(JaxbDateSerializer.class)
  private Date lastModified;

  /**
   * Used by JAXB to create an instance before filling its fields.
   */
  protected VolumeInfo() {
    super();
  }

  public VolumeInfo(String name) {
    super();
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String getComment() {
    return comment;
  }

  @XmlElement(name = "Comment")
  public void setComment(String comment) {
    this.comment = comment;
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
