/*
 * Odps view that can also write its metadata model to a stream.
 */
package com.aliyun.odps.meta2;

import com.aliyun.odps.compiler.meta.Odps;

import java.io.OutputStream;

public interface OdpsWrapper extends Odps {

  public void write(OutputStream output);
}
