/*
 * Binds an Item element of a file listing to its Name. The protected no-arg constructor lets JAXB
 * create instances.
 */
package com.aliyun.openservices.odps.volumes;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Item")
public class FileItem {

  @XmlElement(name = "Name")
  private String name;
  protected FileItem (){}
  
  public String getName() {
    return name;
  }

}
