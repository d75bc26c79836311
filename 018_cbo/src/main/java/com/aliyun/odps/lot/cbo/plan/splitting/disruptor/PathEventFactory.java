/*
 * Singleton with a private constructor, supplying empty PathEvent objects for the path ring to
 * preallocate and refill.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.disruptor;

import com.lmax.disruptor.EventFactory;

public class PathEventFactory implements EventFactory<PathEvent> {
  private PathEventFactory() {

  }

  public final static PathEventFactory INSTANCE = new PathEventFactory();

  @Override
  public PathEvent newInstance() {
    return new PathEvent();
  }
}
