/*
 * Holds metadata for one cached result: its name, file list, row count, size and the node that
 * generated it. The creation time is stored as epoch seconds and turned into a Date on first
 * request. Job id and task name are not set directly; both come lazily from a single regex parse
 * of the generation node string, and either getter triggers that parse. Project, owner and
 * last-modified time are unsupported and throw UnsupportedOperationException.
 */
package com.aliyun.odps.meta.model;

import com.aliyun.odps.meta.exception.MetaException;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Cache implements com.aliyun.odps.compiler.meta.Cache {
  private String name;
  /**
   * Epoch seconds, not milliseconds; getCreationTime multiplies by 1000.
   */
  private long createdTime;
  private String generationNode;
  private List<String> files;
  private String jobId;
  private String taskName;
  private Double rowCount;
  private Double size;
  private String statRouterStr;


  /**
   * Built once from createdTime and then reused, so a later setCreatedTime call does not change a
   * Date that was already returned.
   */
  private transient Date creationTime;
  private String variableInfo;

  public String getStatRouterStr() {
    return statRouterStr;
  }

  public void setStatRouterStr(String statRouterStr) {
    this.statRouterStr = statRouterStr;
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
    if (creationTime == null) {
      creationTime = new Date(createdTime * 1000);
    }
    return creationTime;
  }

  @Override
  public Date getLastModifiedTime() {
    throw new UnsupportedOperationException();
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<String> getFiles() {
    return files;
  }

  public void setFiles(List<String> pages) {
    this.files = pages;
  }


  public long getCreatedTime() {
    return createdTime;
  }

  public void setCreatedTime(long createdTime) {
    this.createdTime = createdTime;
  }

  public String getGenerationNode() {
    return generationNode;
  }

  /**
   * Only the end is anchored and find() is used, so leading text is skipped:
   * "x/abc_1/JobMaster_t2" yields job id "abc_1" and task name "t2".
   */
  private static final Pattern AccessNamePattern = Pattern.compile(
      "([a-zA-Z0-9_]+)/(JobMaster|ServiceMode)_([a-zA-Z0-9_]+)$");

  /**
   * Does not clear jobId or taskName, so values parsed from an earlier node stay in place.
   */
  public void setGenerationNode(String generationNode) {
    this.generationNode = generationNode;
  }

  /**
   * Returns null when no generation node is set; otherwise it may throw MetaException from the
   * parse.
   */
  public String getJobId() {
    if (jobId == null && generationNode != null) {
      parseFromGenerationNode();
    }
    return jobId;
  }

  /**
   * Fills both jobId and taskName in one pass, so whichever getter runs first also serves the
   * other.
   */
  private void parseFromGenerationNode() {
    Matcher matcher = AccessNamePattern.matcher(generationNode);
    if (matcher.find()) {
      jobId = matcher.group(1);
      taskName = matcher.group(3);
    } else {
      throw new MetaException("Illegal fuxi job access name: " + generationNode);
    }
  }

  public String getTaskName() {
    if (taskName == null && generationNode != null) {
      parseFromGenerationNode();
    }
    return taskName;
  }


  public Double getRowCount() {
    return rowCount;
  }

  public void setRowCount(Double rowCount) {
    this.rowCount = rowCount;
  }

  public Double getSize() {
    return size;
  }

  public void setSize(Double size) {
    this.size = size;
  }

  /**
   * Stored only; nothing in this class reads it.
   */
  public void setVariableInfo(String variableInfo) {
    this.variableInfo = variableInfo;
  }
}
