package com.aliyun.odps.compiler.compiler;

import java.io.IOException;
import java.io.OutputStream;

/**
 * What a code generator produced in its format: a name, the code itself and its bytes.
 */
public interface CodeOutput {

  String getName();

  /**
   * What the object is depends on the format.
   */
  Object getCode();

  void writeTo(OutputStream out) throws IOException;
}
