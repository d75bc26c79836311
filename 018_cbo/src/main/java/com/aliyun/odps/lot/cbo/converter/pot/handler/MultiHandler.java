/*
 * Runs a fixed sequence of handlers on one shared context in array order, so later handlers see
 * fields set by earlier ones.
 */
package com.aliyun.odps.lot.cbo.converter.pot.handler;

import com.aliyun.odps.lot.cbo.converter.pot.PotConverter;

public class MultiHandler implements Handler {

  Handler[] handlers;

  public MultiHandler(Handler[] handlers) {
    this.handlers = handlers;
  }

  public static Handler of(Handler... handlers) {
    return new MultiHandler(handlers);
  }

  @Override
  public void execute(PotConverter.ConvertContext convertContext) {
    for (Handler handler : handlers) {
      handler.execute(convertContext);
    }
  }
}
