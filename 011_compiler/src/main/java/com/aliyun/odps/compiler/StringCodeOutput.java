/*
 * Holds a piece of generated code as text under a name; getCode and toString both return that text
 * unchanged.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CodeOutput;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Code produced as text (the "sql" format), written out in UTF-8.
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
    // The text is encoded on each call, so every write uses UTF-8 whatever the platform charset
    // is.
    out.write(code.getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public String toString() {
    return code;
  }
}
