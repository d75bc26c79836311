/*
 * Holds a named script in memory as compiler input; size and content both come from the text's
 * UTF-8 bytes, so the reported size matches the bytes the stream yields.
 */
package com.aliyun.odps.compiler.compiler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A script given as a string.
 */
public class StringCompilerInput implements CompilerInput {

  private final String name;
  private final String text;

  public StringCompilerInput(String name, String text) {
    this.name = name;
    this.text = text;
  }

  @Override
  public String getName() {
    return name;
  }

  public String getText() {
    return text;
  }

  @Override
  public long getSize() {
    // Counts bytes, not characters: the one-character text "é" gives 2, since it takes two UTF-8
    // bytes.
    return text.getBytes(StandardCharsets.UTF_8).length;
  }

  @Override
  public InputStream getContent() {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }
}
