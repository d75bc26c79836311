/*
 * Runs the Kmeans example graph job for 30 iterations on the input and output tables given as the
 * first two arguments. It sets the job priority only when a fourth argument is given.
 */
package com.aliyun.odps.graph.examples.functiontest;

import com.aliyun.odps.graph.GraphJob;
import com.aliyun.odps.graph.examples.Kmeans;
import com.aliyun.odps.io.TableInfo;

public class TestPriority {

  public static void main(String[] args) throws Exception {
    if (args.length != 3 && args.length != 4) {
      System.err.println("Usage: <in> <out> <clt_priority> [<pg_prority>]");
      System.exit(2);
    }

    GraphJob job = new GraphJob();
    job.setGraphLoaderClass(Kmeans.KmeansVertexReader.class);
    // Runtime partitioning is turned off, so vertices stay on the workers that loaded them.
    job.setRuntimePartitioning(false);
    job.setVertexClass(Kmeans.KmeansVertex.class);
    job.setAggregatorClass(Kmeans.KmeansAggregator.class);
    job.addInput(new TableInfo(args[0]));
    job.addOutput(new TableInfo(args[1]));
    job.setMaxIteration(30);

    // The optional fourth argument is parsed as an integer priority. A non-numeric value makes
    // parseInt throw before the job runs.
    if (args.length >= 4) {
      job.setJobPriority(Integer.parseInt(args[3]));
    }

    job.run();
  }
}
