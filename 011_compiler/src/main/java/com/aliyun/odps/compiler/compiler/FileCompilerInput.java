package com.aliyun.odps.compiler.compiler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A script in a file, named by its path.
 */
public class FileCompilerInput implements CompilerInput {

  private final String fileName;

  public FileCompilerInput(String fileName) {
    this.fileName = fileName;
  }

  @Override
  public String getName() {
    return fileName;
  }

  @Override
  public long getSize() {
    return new File(fileName).length();
  }

  @Override
  public InputStream getContent() throws IOException {
    return new FileInputStream(fileName);
  }
}
