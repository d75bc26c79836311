package com.aliyun.odps.compiler.compiler;

import java.io.IOException;
import java.io.InputStream;

/**
 * One script to compile: its name, as messages cite it, its size in bytes and its text.
 */
public interface CompilerInput {

  String getName();

  /**
   * Bytes of the content, not characters.
   */
  long getSize();

  /**
   * The caller closes the stream; each call here opens a fresh one.
   */
  InputStream getContent() throws IOException;
}
