/*
 * Stand-in for the service's interactive graph runtime: the vertex of a loaded graph (id, property
 * map, out-edges with property maps). compute hands on to the query's GraphUDF.process and cleanup
 * to its collect, with the worker's UDFContext.
 */
package com.aliyun.odps.graph.udf;

import com.aliyun.odps.graph.ComputeContext;
import com.aliyun.odps.graph.Edge;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.graph.WorkerContext;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Writable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UDFVertexImpl extends Vertex<Text, UDFProperties, UDFProperties, Message>
    implements UDFVertex {

  public UDFVertexImpl() {
    setValue(new UDFPropertiesImpl());
  }

  @Override
  public Writable getProperty(Text name) {
    return getValue().getProperty(name);
  }

  @Override
  public void setProperty(Text name, Writable value) {
    getValue().setProperty(name, value);
  }

  @Override
  public void removeProperty(Text name) {
    getValue().removeProperty(name);
  }

  @Override
  public void setEdges(List<Edge<Text, UDFProperties>> edges) {
    if (getEdges() != null) {
      getEdges().clear();
    }
    for (Edge<Text, UDFProperties> e : edges) {
      addEdge(e.getDestVertexId(), e.getValue());
    }
  }

  @Override
  public List<Edge<Text, UDFProperties>> removeEdges(Text targetVertexId) {
    List<Edge<Text, UDFProperties>> removed = new ArrayList<>();
    if (getEdges() != null) {
      for (Edge<Text, UDFProperties> e : getEdges()) {
        if (e.getDestVertexId().equals(targetVertexId)) {
          removed.add(e);
        }
      }
      getEdges().removeAll(removed);
    }
    return removed;
  }

  @Override
  public void compute(ComputeContext<Text, UDFProperties, UDFProperties, Message> context,
      Iterable<Message> messages) throws IOException {
    UDFWorkerValue w = (UDFWorkerValue) context.getWorkerValue();
    w.udf.process(this, w.context, messages);
  }

  @Override
  public void cleanup(WorkerContext<Text, UDFProperties, UDFProperties, Message> context)
      throws IOException {
    UDFWorkerValue w = (UDFWorkerValue) context.getWorkerValue();
    w.udf.collect(this, w.context);
  }
}
