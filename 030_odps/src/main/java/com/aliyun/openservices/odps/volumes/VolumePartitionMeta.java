/*
 * Uses the same Meta element shape as VolumeMeta but without a comment, holding a partition's
 * Length and FileNumber. Both stay 0 if absent from the XML.
 */
package com.aliyun.openservices.odps.volumes;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Meta")
public class VolumePartitionMeta {

  @XmlElement(name = "Length")
  private long length;

  @XmlElement(name = "FileNumber")
  private long fileNumber;

  protected VolumePartitionMeta() {
    super();
  }

  public long getLength() {
    return length;
  }

  public long getFileNumber() {
    return fileNumber;
  }
}
