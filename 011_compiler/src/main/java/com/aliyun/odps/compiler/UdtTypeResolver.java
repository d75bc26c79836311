package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerComponent;
import com.aliyun.odps.compiler.type.Type;

import java.io.Closeable;

/**
 * Resolves the user-defined classes a script names; it holds loaded classes until closed.
 */
public interface UdtTypeResolver extends CompilerComponent, Closeable {

  /**
   * The type of the class className in package packageName.
   */
  Type resolve(String packageName, String className);
}
