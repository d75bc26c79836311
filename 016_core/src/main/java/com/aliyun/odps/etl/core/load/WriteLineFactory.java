/*
 * Hands out WriteLine sinks for both factory interfaces: sinks created by descriptor print through
 * a fixed format, and the single sink through a RecordRichRender. commit does nothing, since
 * printed output needs no finishing.
 */
package com.aliyun.odps.etl.core.load;

import com.aliyun.odps.etl.core.api.Loadable;
import com.aliyun.odps.etl.core.api.MultiSinkFactory;
import com.aliyun.odps.etl.core.api.SingleSinkFactory;
import com.aliyun.odps.etl.core.utils.RecordFormat;
import com.aliyun.odps.etl.core.utils.RecordRichRender;

public class WriteLineFactory implements MultiSinkFactory, SingleSinkFactory {
  /**
   * Get loader based on output name.
   *
   * @param desc : dataset descriptor.
   */
  @Override
  public Loadable newSink(String desc) {
    // The descriptor is placed into the format string itself, so every line this sink prints
    // starts with it.
    return new WriteLine(new RecordFormat(desc + ": %s, %s", "name", "size"));
  }

  /**
   * Get sink.
   */
  @Override
  public Loadable getSink() {
    return new WriteLine(new RecordRichRender(false, RecordRichRender.BinaryEncoding.HEX));
  }

  @Override
  public void commit() {
  }
}
