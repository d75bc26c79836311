/*
 * Creates the empty InputSplit events the split ring preallocates and reuses.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.disruptor;

import com.lmax.disruptor.EventFactory;

public class InputSplitFactory implements EventFactory<InputSplit> {
  @Override
  public InputSplit newInstance() {
    return new InputSplit();
  }
}
