/*
 * Builds a GraphResult from the JSON a graph query returns, turning each vertex object into a
 * RawVertex with a property map and a list of outgoing edges. fromJson fills the superclass's
 * vertices list. The inner VertexImpl and PropertiesImpl classes are the concrete vertex and
 * property types it creates, and every property value is stored as Text.
 */
package com.aliyun.odps.graph.analysis.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.graph.Edge;
import com.aliyun.odps.graph.analysis.GraphResult;
import com.aliyun.odps.graph.analysis.Result;
import com.aliyun.odps.graph.udf.RawVertex;
import com.aliyun.odps.graph.udf.UDFProperties;
import com.aliyun.odps.io.MapWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Writable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

class GraphResultImpl extends GraphResult {

  GraphResultImpl(List<RawVertex> vertices) {
    super(vertices);
  }

  /**
   * Passes null to the superclass, then fromJson sets vertices to a newly built list.
   */
  GraphResultImpl(JSONObject obj) {
    super(null);
    fromJson(obj);
  }

  /**
   * Mutable vertex that keeps its properties in a UDFProperties object and its edges in a list
   * that may be null; the property methods use the value without a null check.
   */
  class VertexImpl implements RawVertex {

    private Text id;

    private UDFProperties value = null;

    private List<Edge<Text, UDFProperties>> edges = null;

    public VertexImpl(Text id, UDFProperties value,
        List<Edge<Text, UDFProperties>> edges) {
      this.id = id;
      this.value = value;
      this.edges = edges;
    }

    @Override
    public void setId(Text id) {
      this.id = id;
    }

    @Override
    public Text getId() {
      return this.id;
    }

    @Override
    public Writable getProperty(Text key) {
      return value.getProperty(key);
    }

    @Override
    public void setProperty(Text key, Writable value) {
      this.value.setProperty(key, value);
    }

    @Override
    public void removeProperty(Text key) {
      this.value.removeProperty(key);
    }

    @Override
    public UDFProperties getValue() {
      return this.value;
    }

    @Override
    public boolean hasEdges() {
      // Returns false both when the list is null and when it is empty.
      return (edges == null ? false : (edges.size() == 0 ? false : true));
    }

    @Override
    public int getNumEdges() {
      return (edges == null ? 0 : edges.size());
    }

    @Override
    public List<Edge<Text, UDFProperties>> getEdges() {
      return edges;
    }

    @Override
    public void setEdges(List<Edge<Text, UDFProperties>> edges) {
      this.edges = edges;
    }

    @Override
    public void addEdge(Text destVertexId, UDFProperties edgeValue) {
      if (edges == null) {
        // The list is created lazily, with capacity 1, when the vertex has no edge list yet.
        edges = new ArrayList<Edge<Text, UDFProperties>>(1);
      }
      edges.add(new Edge<Text, UDFProperties>(destVertexId, edgeValue));
    }

    @Override
    public List<Edge<Text, UDFProperties>> removeEdges(Text destVertexId) {
      // Collects every edge whose destination equals destVertexId, then removes them all in one
      // call after the loop, so the list is not changed while it is being iterated. The removed
      // edges are returned; with no match or no list, the returned list is empty.
      List<Edge<Text, UDFProperties>> removeEdges = new ArrayList<Edge<Text, UDFProperties>>();
      if (edges != null) {
        for (Edge<Text, UDFProperties> edge : edges) {
          if (edge.getDestVertexId().equals(destVertexId)) {
            removeEdges.add(edge);
          }
        }
        edges.removeAll(removeEdges);
      }
      return removeEdges;
    }
  }

  /**
   * Adapts MapWritable to UDFProperties by mapping get, set and remove straight onto the map.
   */
  class PropertiesImpl extends MapWritable implements UDFProperties {

    @Override
    public Writable getProperty(Text key) {
      return get(key);
    }

    @Override
    public void setProperty(Text key, Writable value) {
      put(key, value);
    }

    @Override
    public Writable removeProperty(Text key) {
      return remove(key);
    }
  }

  private void fromJson(JSONObject obj) {
    try {
      // Rejects an object whose "type" is missing or not exactly GRAPH.
      if (!obj.containsKey("type")
          || !obj.getString("type").equals(Result.ResultType.GRAPH.toString())) {
        throw new RuntimeException("json format error, not graph result: "
            + obj.toString());
      }
      vertices = new ArrayList<RawVertex>();
      // vertices
      JSONArray vobjs = obj.getJSONArray("vertices");
      for (int i = 0; i < vobjs.size(); i++) {
        JSONObject vobj = vobjs.getJSONObject(i);
        // vertex
        Text id = new Text(vobj.getString("id"));
        PropertiesImpl vprops = new PropertiesImpl();
        JSONObject props_obj = vobj.getJSONObject("properties");
        Set<Entry<String, Object>> entrySet = props_obj.entrySet();
        for (Entry<String, Object> entry : entrySet) {
          Text key = new Text(entry.getKey());
          // Every value becomes Text of its toString, so the number 42 is stored as "42" and a
          // JSON null as an empty Text.
          Text value = new Text(entry.getValue() == null ? "" : entry
              .getValue().toString());
          vprops.put(key, value);
        }
        // edges
        List<Edge<Text, UDFProperties>> edges = new ArrayList<Edge<Text, UDFProperties>>();
        JSONArray edgeArray = vobj.getJSONArray("edges");
        for (int j = 0; j < edgeArray.size(); j++) {
          JSONObject eobj = (JSONObject) edgeArray.get(j);
          Text destVertexId = new Text(eobj.getString("destination"));
          // edge
          PropertiesImpl eprops = new PropertiesImpl();
          JSONObject eprops_obj = eobj.getJSONObject("properties");
          Set<Entry<String, Object>> edgeEntrySet = eprops_obj.entrySet();
          for (Entry<String, Object> entry : edgeEntrySet) {
            Text key = new Text(entry.getKey());
            Text value = new Text(entry.getValue() == null ? "" : entry
                .getValue().toString());
            eprops.put(key, value);
          }
          edges.add(new Edge<Text, UDFProperties>(destVertexId, eprops));
        }
        // Each vertex gets an edge list even when it is empty, so hasEdges is false and
        // getNumEdges is 0, but getEdges is not null.
        vertices.add(new VertexImpl(id, vprops, edges));
      }
    } catch (Exception ex) {
      // Any failure is rethrown as a RuntimeException carrying only the original message.
      throw new RuntimeException(ex.getMessage());
    }
  }
}
