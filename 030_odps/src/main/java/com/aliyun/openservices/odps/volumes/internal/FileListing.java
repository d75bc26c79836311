package com.aliyun.openservices.odps.volumes.internal;

import com.aliyun.openservices.odps.volumes.FileItem;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One page of the files of a volume partition; a non-empty marker asks for the next page.
 */
@XmlRootElement(name = "Items")
public class FileListing {

  @XmlElement(name = "Item")
  private List<FileItem> fileItems = new ArrayList<FileItem>();

  @XmlElement(name = "Marker")
  private String marker;

  public List<FileItem> getFileItems() {
    return fileItems;
  }

  public String getMarker() {
    return marker;
  }
}
