/*
 * A JAXB-mapped list of the grantees on an object, plus a creation time, a last-modified time and
 * an owner that are not part of the XML and must be filled in through the setters. With field
 * access, JAXB reads and writes the fields directly and bypasses the getters and setters.
 */
package com.aliyun.openservices.odps.authorization;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The grantees of an object; each Grantee element names its kind with xsi:type (User or Role).
 * Times and owner come from the response headers.
 */
@XmlRootElement(name = "AccessControlList")
@XmlAccessorType(XmlAccessType.FIELD)
public class AccessControlList {

  /**
   * The grantees sit inside a Grantees wrapper element. The list starts empty, and getGrantees
   * hands out the live list, so callers add grantees to it directly.
   */
  @XmlElementWrapper(name = "Grantees")
  @XmlElement(name = "Grantee")
  private List<Grantee> grantees = new ArrayList<Grantee>();

  /**
   * Marked transient so that JAXB skips this field and the two after it, both when reading and
   * when writing.
   */
  @XmlTransient
  private Date creationTime;

  @XmlTransient
  private Date lastModified;

  @XmlTransient
  private String owner;

  public List<Grantee> getGrantees() {
    return grantees;
  }

  public Date getCreationTime() {
    return creationTime;
  }

  public void setCreationTime(Date creationTime) {
    this.creationTime = creationTime;
  }

  public Date getLastModified() {
    return lastModified;
  }

  public void setLastModified(Date lastModified) {
    this.lastModified = lastModified;
  }

  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }
}
