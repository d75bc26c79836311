/*
 * JAXB fills name, comment and schema from the Table element of the reply body. The creation time,
 * last-modified time and owner are not in the body and stay null until their setters are called.
 * Marking those three getters XmlTransient keeps JAXB from mapping the getter and setter pairs as
 * elements, so only the annotated fields come from the body.
 */
package com.aliyun.openservices.odps.tables.internal;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A table's metadata: name and comment from the body, times and owner from the headers.
 */
@XmlRootElement(name = "Table")
public class TableMeta {

  @XmlElement(name = "Name")
  private String name;

  @XmlElement(name = "Comment")
  private String comment;

  /**
   * Kept as raw JSON text; Table.getSchema wraps it in a TableSchema.
   */
  @XmlElement(name = "Schema")
  private String schema;

  private Date creationTime;
  private Date lastModified;
  private String owner;

  public String getName() {
    return name;
  }

  public String getComment() {
    return comment;
  }

  /** The schema as the service describes it (JSON text). */
  public String getSchema() {
    return schema;
  }

  @XmlTransient
  public Date getCreationTime() {
    return creationTime;
  }

  public void setCreationTime(Date creationTime) {
    this.creationTime = creationTime;
  }

  @XmlTransient
  public Date getLastModified() {
    return lastModified;
  }

  public void setLastModified(Date lastModified) {
    this.lastModified = lastModified;
  }

  @XmlTransient
  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }
}
