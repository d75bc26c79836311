/*
 * Client example that loads a graph from the sssp_in table through a GLOAD statement, then runs a
 * series of GSELECT queries against the returned graph id and prints every result as JSON. Each
 * executeQuery result is cast to the type that query yields, so a mismatched cast fails with
 * ClassCastException.
 */
package com.aliyun.odps.graph.examples.analysis;

import com.aliyun.odps.graph.analysis.GraphEngine;
import com.aliyun.odps.graph.analysis.GraphEngineFactory;
import com.aliyun.odps.graph.analysis.GraphResult;
import com.aliyun.odps.graph.analysis.LoadResult;
import com.aliyun.odps.graph.analysis.TextResult;
import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.odps.ODPSException;

public class Sample {
  public static void main(String []args) throws ODPSException, ClientException {
    GraphEngine engine = GraphEngineFactory.create("xxx", "xxx", "xxx", "xxx");
    LoadResult lResult = engine.loadGraph("GLOAD GRAPH FROM sssp_in USING sssp_load();");
    System.out.println(lResult.toJson());
    
    // All queries below are addressed by this id, so loadGraph must have succeeded before any
    // executeQuery call.
    String graphId = lResult.getGraphId();
    // 单点查询
    GraphResult gResult = (GraphResult)engine.executeQuery(graphId, "GSELECT vertex(1,2);");
    System.out.println(gResult.toJson());
    
    // 最短路径查询
    TextResult tResult = (TextResult)engine.executeQuery(graphId, "GSELECT sssp('1','5');");
    System.out.println(tResult.toJson());
    
    // 单边查询
    tResult = (TextResult)engine.executeQuery(graphId, "GSELECT edge('1','2');");
    System.out.println(tResult.toJson());
    
    // 近邻点查询
    gResult = (GraphResult)engine.executeQuery(graphId, "GSELECT neighbor('2','1');");
    System.out.println(gResult.toJson());
    
    // Same shape as the neighbor query: a vertex id plus a second argument, with the result cast
    // to GraphResult.
    gResult = (GraphResult)engine.executeQuery(graphId, "GSELECT incomingNeighbor('5','1');");
    System.out.println(gResult.toJson());
  }
}
