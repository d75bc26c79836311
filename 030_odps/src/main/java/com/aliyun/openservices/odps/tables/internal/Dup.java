/*
 * Maps a Dup XML element whose single Requester child is bound to a public field.
 */
package com.aliyun.openservices.odps.tables.internal;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Dup")
public class Dup {
  @XmlElement(name = "Requester")
  public String requester;
}
