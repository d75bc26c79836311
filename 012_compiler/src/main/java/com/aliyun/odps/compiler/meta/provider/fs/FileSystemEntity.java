/*
 * Base for metadata entities backed by one file or folder: it keeps the file, project and name
 * given at construction and reports no owner.
 */
package com.aliyun.odps.compiler.meta.provider.fs;

import com.aliyun.odps.compiler.meta.OdpsEntity;

import java.io.File;
import java.util.Date;

/**
 * An entity stored as one file or folder of a project's metadata folder.
 */
abstract class FileSystemEntity implements OdpsEntity {

  protected final File file;
  private String project;
  private final String name;

  FileSystemEntity(File file, String project, String name) {
    this.file = file;
    this.project = project;
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getProject() {
    return project;
  }

  @Override
  public String getOwner() {
    return null;
  }

  @Override
  public Date getCreationTime() {
    // No creation time is stored, so both dates read the file's last-modified time; for a file
    // that does not exist this is 0, the epoch.
    return new Date(file.lastModified());
  }

  @Override
  public Date getLastModifiedTime() {
    return new Date(file.lastModified());
  }
}
