/*
 * Holds one "Project" XML element in public fields that JAXB fills directly. The CreationTime and
 * LastModifiedTime text goes through JaxbDateSerializer to become Date values, and the other
 * elements stay plain strings.
 */
package com.aliyun.openservices.odps.internal.model;

import com.aliyun.openservices.odps.common.parser.JaxbDateSerializer;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "Project")
public class ProjectModel {

  @XmlElement(name = "Name")
  public String name;

  @XmlElement(name = "Comment")
  public String comment;

  @XmlElement(name = "Owner")
  public String owner;

  @XmlElement(name = "CreationTime")
  @XmlJavaTypeAdapter(JaxbDateSerializer.class)
  public Date creationTime;

  @XmlElement(name = "LastModifiedTime")
  @XmlJavaTypeAdapter(JaxbDateSerializer.class)
  public Date lastModified;

  @XmlElement(name = "ProjectGroupName")
  public String projectGroupName;

  @XmlElement(name = "Property")
  public String property;

  /**
   * Starts false, and nothing in this class ever changes it.
   */
  public boolean loaded = false;
}
