/*
 * Tests GraphResultImpl built from fastjson objects. Vertex ids, edge destinations and property
 * values read back as text, and a JSON null property becomes empty text. toJson writes the edges
 * and type back in their original order. A result whose type is not GRAPH raises an exception.
 */
package com.aliyun.odps.graph.analysis.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.aliyun.odps.graph.analysis.GraphResult;
import com.aliyun.odps.graph.udf.RawVertex;
import com.aliyun.odps.io.Text;

import org.junit.Test;

/** A graph result as the engine parses it from the JSON the service sends (values become text), and back. */
public class GraphResultImplTest {

  @Test
  public void parsesVerticesEdgesAndPropertiesAsText() {
    String json = "{\"vertices\":[{\"id\":\"1\",\"properties\":{\"b\":2,\"a\":null},"
                  + "\"edges\":[{\"destination\":\"2\",\"properties\":{\"w\":\"x\"}}]}],"
                  + "\"type\":\"GRAPH\"}";
    // OrderedField keeps keys in input order, which the suffix comparison of toJson depends on.
    GraphResult r = new GraphResultImpl(JSON.parseObject(json, Feature.OrderedField));
    RawVertex v = r.getVertices().get(0);
    assertEquals(1, v.getNumEdges());
    assertEquals("2", v.getEdges().get(0).getDestVertexId().toString());
    // The numeric value 2 comes back as the text "2".
    assertEquals("2", v.getProperty(new Text("b")).toString());
    // A JSON null property reads back as empty text, not as null.
    assertEquals("", v.getProperty(new Text("a")).toString());
    // Only the tail is compared, and the assertion message prints the whole JSON when it differs.
    assertTrue(r.toJson(), r.toJson().endsWith(
        "\"edges\":[{\"destination\":\"2\",\"properties\":{\"w\":\"x\"}}]}],\"type\":\"GRAPH\"}"));
  }

  @Test
  public void rejectsAResultThatIsNotAGraph() {
    try {
      new GraphResultImpl(JSON.parseObject("{\"content\":\"ok\",\"type\":\"TEXT\"}"));
      fail();
    } catch (RuntimeException e) {
      // The exception's message must mention "not graph result" for a TEXT result.
      assertTrue(e.getMessage(), e.getMessage().contains("not graph result"));
    }
  }
}
