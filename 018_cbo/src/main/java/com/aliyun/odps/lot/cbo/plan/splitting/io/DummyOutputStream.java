/*
 * Output stream that drops every byte; bulk writes also end here through the inherited methods
 * that call write(int).
 */
package com.aliyun.odps.lot.cbo.plan.splitting.io;

import java.io.IOException;
import java.io.OutputStream;

public class DummyOutputStream extends OutputStream {

  public static OutputStream INSTANCE = new DummyOutputStream();

  private DummyOutputStream() {
  }

  @Override
  public void write(int b) throws IOException {
    // do nothing
  }

}
