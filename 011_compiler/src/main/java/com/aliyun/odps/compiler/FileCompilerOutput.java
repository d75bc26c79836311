package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CodeOutput;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Writes the code of each format to a file named after the output with the format as extension
 * (out.sql, out.pot...), and keeps it as SimpleCompilerOutput does.
 */
public class FileCompilerOutput extends SimpleCompilerOutput {

  private final String outputName;

  public FileCompilerOutput(String outputName) {
    this.outputName = outputName;
  }

  @Override
  public void addOutput(String format, CodeOutput output) {
    // Stored first, so the output stays available even if writing the file fails.
    super.addOutput(format, output);
    // An existing file of the same name is overwritten.
    try (OutputStream out = new FileOutputStream(outputName + "." + format)) {
      output.writeTo(out);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
