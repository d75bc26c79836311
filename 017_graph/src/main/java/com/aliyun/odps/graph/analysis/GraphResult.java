/*
 * Holds the vertices returned by a graph query and serialises them to JSON. toJson walks each
 * vertex and turns its id, its property map and its outgoing edges into ordered objects, giving
 * {"vertices":[{"id":..,"properties":{..},"edges":[{"destination":..,"properties":{..}}]}],"type":"GRAPH"}.
 */
package com.aliyun.odps.graph.analysis;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.graph.Edge;
import com.aliyun.odps.graph.udf.RawVertex;
import com.aliyun.odps.graph.udf.UDFProperties;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Writable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GraphResult implements Result {

    protected List<RawVertex> vertices = new ArrayList<RawVertex>();

    public GraphResult(List<RawVertex> vertices) {
        this.vertices = vertices;
    }

    public void setVertices(List<RawVertex> vertices) {
        this.vertices = vertices;
    }

    public List<RawVertex> getVertices() {
        return this.vertices;
    }

    @Override
    public ResultType getType()
    {
        return ResultType.GRAPH;
    }

    @Override
    public String toJson() {
        // Ordered objects keep keys in insertion order, so "vertices" comes before "type" and each
        // vertex lists id, properties and edges in that order.
        JSONObject obj = new JSONObject(true);
        try {
            JSONArray vobjs = new JSONArray();
            for (RawVertex v : vertices) {
                JSONObject vobj = new JSONObject(true);
                vobj.put("id", v.getId().toString());
                JSONObject vprops = new JSONObject(true);
                UDFProperties properties = v.getValue();
                // A vertex or edge with no properties gets an empty object, and a vertex with no
                // edge list gets an empty array, so the key is always present.
                if (properties != null) {
                    for (Map.Entry<Writable, Writable> prop : properties.entrySet()) {
                        // Keys and values are stored as their toString forms, so two keys with the
                        // same text collapse into one and the later entry wins.
                        vprops.put(prop.getKey().toString(), prop.getValue().toString());
                    }
                }
                vobj.put("properties", vprops);
                JSONArray eobjs = new JSONArray();
                List<Edge<Text, UDFProperties>> edges = v.getEdges();
                if (edges != null) {
                    for (Edge<Text, UDFProperties> edge : edges) {
                        JSONObject eobj = new JSONObject(true);
                        eobj.put("destination", edge.getDestVertexId().toString());
                        JSONObject eprops = new JSONObject(true);
                        UDFProperties edgeProperties = edge.getValue();
                        if (edgeProperties != null) {
                            for (Map.Entry<Writable, Writable> prop : edgeProperties.entrySet()) {
                                eprops.put(prop.getKey().toString(), prop.getValue().toString());
                            }
                        }
                        eobj.put("properties", eprops);
                        eobjs.add(eobj);
                    }
                }
                vobj.put("edges", eobjs);
                vobjs.add(vobj);
            }
            obj.put("vertices", vobjs);
            obj.put("type", this.getType().toString());
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.getMessage());
        }

        return obj.toString();
    }
}
