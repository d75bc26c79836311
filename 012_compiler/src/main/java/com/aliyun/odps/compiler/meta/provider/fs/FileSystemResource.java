/*
 * Exposes a resource file. Its type is chosen from the lower-cased file name, each call to
 * getInputStream opens a new stream, and no comment is kept.
 */
package com.aliyun.odps.compiler.meta.provider.fs;

import com.aliyun.odps.compiler.meta.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * A resource file of a project; its type follows from the file name (.jar, .py, .zip/.tar.gz).
 */
public class FileSystemResource extends FileSystemEntity implements Resource {

  public FileSystemResource(File file, String project) {
    super(file, project, file.getName());
  }

  @Override
  public String getComment() {
    return null;
  }

  @Override
  public Type getType() {
    String n = getName().toLowerCase();
    // The checks run in order, so x.py.zip is ARCHIVE and anything unmatched is FILE; lower-casing
    // makes LIB.JAR a JAR.
    if (n.endsWith(".jar")) {
      return Type.JAR;
    }
    if (n.endsWith(".py")) {
      return Type.PY;
    }
    if (n.endsWith(".zip") || n.endsWith(".tar.gz") || n.endsWith(".tgz")) {
      return Type.ARCHIVE;
    }
    return Type.FILE;
  }

  @Override
  public InputStream getInputStream() {
    try {
      return new FileInputStream(file);
    } catch (FileNotFoundException e) {
      // A file that is gone by the time it is opened surfaces as an unchecked error instead of
      // FileNotFoundException.
      throw new IllegalStateException("resource file missing: " + file, e);
    }
  }

  @Override
  public String getLocalPath() {
    return file.getAbsolutePath();
  }
}
