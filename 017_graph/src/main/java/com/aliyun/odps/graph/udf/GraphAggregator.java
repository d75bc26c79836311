package com.aliyun.odps.graph.udf;

import com.aliyun.odps.io.Writable;

import java.io.IOException;

/**
 * Aggregation has two phases. Each worker and the master create a local value, workers fold inputs
 * in via aggregate, and the master merges worker partials and then calls terminate. inputValue
 * arrives as Object, so implementations must check and cast it themselves.
 */
public abstract class GraphAggregator<GraphAggrValue extends Writable> {

  /**
   * 该方法创建聚合的初始值。它会在每个 Worker 和 Master 上分别调用，创建本地的聚合结果值。
   * 
   * @param udfContext
   *          当前 Worker 或 Master 的执行环境
   * @return 本地的聚合结果
   * @throws IOException
   */
  public abstract GraphAggrValue createInitialValue(UDFContext udfContext)
      throws IOException;

  /**
   * 该方法在 Worker 端被调用。对于每一个加入聚合的值，GraphUDF:process() 会调用此方法将之累计在本地 aggrValue 中。
   * 
   * @param aggrValue
   * @param inputValue
   * @throws IOException
   */
  public abstract void aggregate(GraphAggrValue aggrValue, Object inputValue)
      throws IOException;

  /**
   * 该方法在 Master 端被调用。Master 会将所有 Worker 上报的 partialValue 归并至 aggrValue 中。
   * 
   * @param aggrValue
   * @param partialValue
   * @throws IOException
   */
  public abstract void merge(GraphAggrValue aggrValue, GraphAggrValue partialValue)
      throws IOException;

  /**
   * 该方法在 Master 端被调用。Master 轮询所有 Worker 并收集完所有的部分聚合结果后，该方法被调用以生成最终聚合结果。 如果发生错误，UDF 应该在计算具体的聚合结果时
   * throw exception。
   * 
   * @param udfContext
   * @param finalValue
   * @throws IOException
   */
  public abstract boolean terminate(UDFContext udfContext,
      GraphAggrValue finalValue) throws IOException;

}
