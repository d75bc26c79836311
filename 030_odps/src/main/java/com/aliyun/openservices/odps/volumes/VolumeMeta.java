/*
 * Unmarshals the Meta element returned for a volume meta request: the comment, Length and
 * FileNumber. The two long fields stay 0 when their elements are absent.
 */
package com.aliyun.openservices.odps.volumes;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Meta")
public class VolumeMeta {

  @XmlElement(name = "Comment")
  private String comment;

  @XmlElement(name = "Length")
  private long length;

  @XmlElement(name = "FileNumber")
  private long fileNumber;

  protected VolumeMeta() {
    super();
  }

  public String getComment() {
    return comment;
  }

  public long getLength() {
    return length;
  }

  public long getFileNumber() {
    return fileNumber;
  }
}
