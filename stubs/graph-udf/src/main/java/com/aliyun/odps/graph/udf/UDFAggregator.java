/*
 * Stand-in for the service's interactive graph runtime: runs the query UDF's GraphAggregators
 * (@GraphAnnotation), their values held in one Tuple by index; the query ends when one of them
 * terminates it.
 */
package com.aliyun.odps.graph.udf;

import com.aliyun.odps.graph.Aggregator;
import com.aliyun.odps.graph.WorkerContext;
import com.aliyun.odps.io.Tuple;
import com.aliyun.odps.io.Writable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UDFAggregator extends Aggregator<Tuple> {

  private List<GraphAggregator> aggregators;

  private List<GraphAggregator> aggregators(WorkerContext context) throws IOException {
    if (aggregators == null) {
      aggregators = new ArrayList<>();
      for (Class<? extends GraphAggregator> c : UDFRuntime.graph(context.getConfiguration())
          .aggregator()) {
        if (c != GraphAggregator.class) {
          aggregators.add(UDFRuntime.create(c));
        }
      }
    }
    return aggregators;
  }

  private static UDFContext udfContext(WorkerContext context) {
    return ((UDFWorkerValue) context.getWorkerValue()).context;
  }

  @Override
  public Tuple createInitialValue(WorkerContext context) throws IOException {
    Tuple value = new Tuple();
    for (GraphAggregator a : aggregators(context)) {
      value.append(a.createInitialValue(udfContext(context)));
    }
    return value;
  }

  @Override
  public void aggregate(Tuple value, Object item) throws IOException {
    Object[] indexed = (Object[]) item;
    aggregators.get((Integer) indexed[0]).aggregate(value.get((Integer) indexed[0]), indexed[1]);
  }

  @Override
  public void merge(Tuple value, Tuple partial) throws IOException {
    for (int i = 0; i < aggregators.size(); i++) {
      aggregators.get(i).merge(value.get(i), partial.get(i));
    }
  }

  @Override
  public boolean terminate(WorkerContext context, Tuple value) throws IOException {
    boolean stop = false;
    for (int i = 0; i < aggregators(context).size(); i++) {
      stop |= aggregators.get(i).terminate(udfContext(context), value.get(i));
    }
    return stop;
  }
}
