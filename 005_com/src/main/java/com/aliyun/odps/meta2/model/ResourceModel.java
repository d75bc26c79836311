/*
 * A mutable resource record, filled by setters and read through the Resource interface.
 * getInputStream picks the content source: an existing file at the local path wins, and otherwise
 * the text returned by getScript is used. copy duplicates every field into a new model.
 */
package com.aliyun.odps.meta2.model;

import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta2.aop.Load;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * A resource of a project. Its content is the file at its local path, else the script that the
 * "resource.script" loader downloads.
 */
public class ResourceModel implements Resource, Model<ResourceModel> {
  private String project;
  private String name;
  private String owner;
  private String comment;
  private Type type;
  private Date creationTime;
  private Date lastModifiedTime;
  private String localPath;
  /**
   * This field has no setter. copy is the only method in this class that writes it.
   */
  private String script;

  public void setProject(String project) {
    this.project = project;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public void setType(Type type) {
    this.type = type;
  }

  public void setCreationTime(Date creationTime) {
    this.creationTime = creationTime;
  }

  public void setLastModifiedTime(Date lastModifiedTime) {
    this.lastModifiedTime = lastModifiedTime;
  }

  public void setLocalPath(String localPath) {
    this.localPath = localPath;
  }

  @Override
  public String getProject() {
    return project;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getOwner() {
    return owner;
  }

  @Override
  public String getComment() {
    return comment;
  }

  @Override
  public Type getType() {
    return type;
  }

  @Override
  public Date getCreationTime() {
    return creationTime;
  }

  @Override
  public Date getLastModifiedTime() {
    return lastModifiedTime;
  }

  @Override
  public String getLocalPath() {
    return localPath;
  }

  /**
   * Returns the field as it is. A null result makes getInputStream fail whenever no local file
   * exists.
   */
  @Load(field = "script", type = "resource.script")
  public String getScript() {
    return script;
  }

  @Override
  public InputStream getInputStream() {
    try {
      // The file must exist at the moment of the call. A path that is set but missing falls
      // through to the script instead of failing. A FileNotFoundException from opening the file is
      // wrapped in MetaException.
      if (localPath != null && new java.io.File(localPath).exists()) {
        return new FileInputStream(localPath);
      }
    } catch (IOException e) {
      throw new MetaException(e);
    }
    // Reads the content through the annotated getter instead of the field directly.
    String content = getScript();
    if (content == null) {
      throw new MetaException("No content of resource " + project + "." + name);
    }
    // The script text is encoded as UTF-8 bytes. The caller receives the stream from either branch
    // and must close it.
    return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public ResourceModel copy() {
    // This is a shallow copy: strings, the enum and the Date objects are shared. Changing a Date
    // through one model therefore shows in the other.
    ResourceModel n = new ResourceModel();
    n.project = project;
    n.name = name;
    n.owner = owner;
    n.comment = comment;
    n.type = type;
    n.creationTime = creationTime;
    n.lastModifiedTime = lastModifiedTime;
    n.localPath = localPath;
    n.script = script;
    return n;
  }
}
