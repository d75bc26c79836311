/*
 * Wraps a file path as compiler input; the file is not touched until size or content is asked for.
 */
package com.aliyun.odps.compiler.compiler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A script read from a file, named by its path.
 */
public class FileCompilerInput implements CompilerInput {

  private final File file;

  public FileCompilerInput(String path) {
    this.file = new File(path);
  }

  @Override
  public String getName() {
    return file.getPath();
  }

  @Override
  public long getSize() {
    return file.length();
  }

  @Override
  public InputStream getContent() throws IOException {
    // Each call opens a new stream that the caller must close; a missing file throws here, while
    // getSize just gives 0.
    return new FileInputStream(file);
  }
}
