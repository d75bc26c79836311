/*
 * Describes one resource file on disk. Name and project are lowercased, the type comes from the
 * name's extension, and getInputStream opens the stored path.
 */
package com.aliyun.odps.compiler.meta.provider.ddl;

import com.aliyun.odps.compiler.meta.Resource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class DdlResource implements Resource {
  DdlOdps odps;
  String project;
  String name;
  String path;
  Type type;

  public DdlResource(DdlOdps odps, String project, String name, String path) {
    this.odps = odps;
    this.name = name.toLowerCase();
    this.project = project.toLowerCase();
    this.path = path;
    // The original-case name is passed, but getTypeFromName lowercases it itself.
    this.type = getTypeFromName(name);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getOwner() {
    return "";
  }

  @Override
  public Date getCreationTime() {
    return null;
  }

  @Override
  public Date getLastModifiedTime() {
    return null;
  }

  @Override
  public String getComment() {
    return null;
  }

  @Override
  public Type getType() {
    return type;
  }

  @Override
  public String getProject() {
    return project;
  }

  @Override
  public InputStream getInputStream() {
    // Each call opens a new stream that the caller must close; a missing file surfaces as a
    // RuntimeException wrapping the FileNotFoundException.
    try {
      return new FileInputStream(path);
    } catch (IOException ioe) {
      throw new RuntimeException("filed to read " + path, ioe);
    }
  }

  @Override
  public String getLocalPath() {
    return path;
  }

  /**
   * Suffix matching is case-insensitive, e.g. "UDF.JAR" is JAR and "data.txt" is UNKNOWN; only
   * .jar, .py and .file are recognized.
   */
  Type getTypeFromName(String name) {
    name = name.toLowerCase();

    Type type = Type.UNKNOWN;

    if (name.endsWith(".jar")) {
      type = Type.JAR;
    } else if (name.endsWith(".py")) {
      type = Type.PY;
    } else if (name.endsWith(".file")) {
      type = Type.FILE;
    }
    return type;
  }
}
