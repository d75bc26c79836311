/*
 * Holds the description of one cached result (producing job, task, node, file list, row count,
 * size and attached metadata), filled through setters and read through the Cache interface.
 * Project, owner and last-modified time are not held, so their getters throw. copy gives a new
 * instance that shares the file list but clones the metadata through SerDeUtil.
 */
package com.aliyun.odps.meta2.model;

import com.aliyun.odps.compiler.meta.Cache;
import com.aliyun.odps.compiler.meta.MetaData;
import com.aliyun.odps.meta2.serde.SerDeUtil;

import java.util.Date;
import java.util.List;

public class CacheModel implements Cache, Model<CacheModel> {

  private long createdTime;
  private String generationNode;
  private List<String> files;
  private String jobId;
  private String taskName;
  private String name;
  /**
   * Transient, so serialization skips it; it is derived from createdTime the first time it is
   * asked for.
   */
  private transient Date creationTime;
  private Double rowCount;
  private Double size;
  private MetaData metaData;

  public CacheModel() {
  }

  @Override
  public long getCreatedTime() {
    return createdTime;
  }

  @Override
  public String getGenerationNode() {
    return generationNode;
  }

  @Override
  public List<String> getFiles() {
    return files;
  }

  @Override
  public String getJobId() {
    return jobId;
  }

  @Override
  public String getTaskName() {
    return taskName;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getProject() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getOwner() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Date getCreationTime() {
    // The Date is built once and kept, so a later setCreatedTime does not change what this
    // returns; createdTime 0 gives the epoch.
    if (null == creationTime) {
      creationTime = new Date(createdTime);
    }
    return creationTime;
  }

  @Override
  public Date getLastModifiedTime() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Double getRowCount() {
    return rowCount;
  }

  @Override
  public Double getSize() {
    return size;
  }


  public void setName(String name) {
    this.name = name;
  }

  public void setCreatedTime(long createdTime) {
    this.createdTime = createdTime;
  }

  public void setGenerationNode(String generationNode) {
    this.generationNode = generationNode;
  }

  public void setFiles(List<String> files) {
    this.files = files;
  }

  public void setJobId(String jobId) {
    this.jobId = jobId;
  }

  public void setTaskName(String taskName) {
    this.taskName = taskName;
  }

  public void setRowCount(Double rowCount) {
    this.rowCount = rowCount;
  }

  public void setSize(Double size) {
    this.size = size;
  }

  @Override
  public CacheModel copy() {
    // creationTime is left unset; the copy rebuilds it from createdTime on its first
    // getCreationTime call.
    CacheModel n = new CacheModel();
    n.createdTime = createdTime;
    // The file list is shared rather than duplicated, so changes made through either instance show
    // in both.
    n.files = files;
    n.jobId = jobId;
    n.name = name;
    n.taskName = taskName;
    n.generationNode = generationNode;
    n.rowCount = rowCount;
    n.size = size;
    // The cast assumes metaData is a MetaDataModel; any other MetaData implementation throws
    // ClassCastException here.
    n.metaData = SerDeUtil.cloneValue((MetaDataModel) metaData);
    return n;
  }

  public void setMetaData(MetaData metaData) {
    this.metaData = metaData;
  }

  public MetaData getMetaData() {
    return metaData;
  }
}
