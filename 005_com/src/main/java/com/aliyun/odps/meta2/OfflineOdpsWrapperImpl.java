/*
 * Wraps an existing Odps without an injector; write does nothing and close closes nothing.
 */
package com.aliyun.odps.meta2;

import com.aliyun.odps.compiler.meta.Odps;

import java.io.OutputStream;

public class OfflineOdpsWrapperImpl extends OdpsWrapperImpl {
  public OfflineOdpsWrapperImpl(Odps odps) {
    super(null);
    this.odps = odps;
  }

  @Override
  public void write(OutputStream output) {
  }
}
