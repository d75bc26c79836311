/* Stand-in for the service SDK's compute context: a worker context that also sends messages and aggregates items. */
package com.aliyun.odps.graph;

import java.io.IOException;

import com.aliyun.odps.io.Writable;
import com.aliyun.odps.io.WritableComparable;

public abstract class ComputeContext<I extends WritableComparable, V extends Writable, E extends Writable, M extends Writable>
    extends WorkerContext<I, V, E, M> {

  public abstract void sendMessage(I destVertexId, M msg) throws IOException;

  public abstract void sendMessageToNeighbors(Vertex<I, V, E, M> vertex, M msg)
      throws IOException;

  public abstract void aggregate(Object item) throws IOException;

  public abstract void aggregate(int aggregatorIndex, Object item) throws IOException;
}
