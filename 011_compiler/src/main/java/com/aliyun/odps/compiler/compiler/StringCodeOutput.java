package com.aliyun.odps.compiler.compiler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Code that is text, such as the normalized SQL.
 */
public class StringCodeOutput implements CodeOutput {

  private final String name;
  private final String code;

  public StringCodeOutput(String name, String code) {
    this.name = name;
    this.code = code;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getCode() {
    return code;
  }

  @Override
  public void writeTo(OutputStream out) throws IOException {
    out.write(code.getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public String toString() {
    return code;
  }
}
