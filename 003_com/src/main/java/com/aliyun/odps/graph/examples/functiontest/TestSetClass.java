/*
 * Submits a GraphJob, setting EmptyTextVertex as the vertex class only when at least one argument
 * is given.
 */
package com.aliyun.odps.graph.examples.functiontest;

import com.aliyun.odps.graph.GraphJob;
import com.aliyun.odps.graph.examples.utils.EmptyTextVertex;

public class TestSetClass {
  public static void main(String[] args) throws Exception {
    GraphJob job = new GraphJob();
    if (args.length > 0) {
      job.setVertexClass(EmptyTextVertex.class);
    }
    job.run();
  }
}
