package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerComponent;

import java.io.Closeable;

/**
 * Resolves the user-defined classes a script names; it holds loaded classes until closed.
 */
public interface UdtTypeResolver extends CompilerComponent, Closeable {
}
