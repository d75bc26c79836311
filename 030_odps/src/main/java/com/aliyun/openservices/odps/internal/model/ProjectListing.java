/*
 * JAXB binding for a "Projects" XML document. Each "Project" element becomes an entry in the
 * projects list, and Marker and MaxItems carry the paging values that arrive alongside it.
 */
package com.aliyun.openservices.odps.internal.model;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Projects")
public class ProjectListing {

  /**
   * The list starts empty, so getProjects returns an empty list rather than null when no Project
   * element is present.
   */
  @XmlElement(name = "Project")
  private List<ProjectModel> projects = new LinkedList<ProjectModel>();

  @XmlElement(name = "Marker")
  private String marker;

  @XmlElement(name = "MaxItems")
  private int maxItems;

  public List<ProjectModel> getProjects() {
    return projects;
  }

  public String getMarker() {
    return marker;
  }

  public int getMaxItems() {
    return maxItems;
  }
}
