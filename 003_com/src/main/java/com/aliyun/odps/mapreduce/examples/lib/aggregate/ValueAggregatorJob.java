package com.aliyun.odps.mapreduce.examples.lib.aggregate;

import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobConf;

/**
 * Builds an aggregate job: ValueAggregatorMapper runs the given descriptors over the input table,
 * ValueAggregatorReducer writes (id, report) rows to the output table.
 */
public class ValueAggregatorJob {

  /** args: in_table out_table [num_reducers]; fewer than two arguments print the usage and exit 2. */
  public static JobConf createValueAggregatorJob(String[] args, Class[] descriptors) {
    if (args.length < 2) {
      System.err.println("Usage: <in_table> <out_table> [<num_reducers>]");
      // System.exit ends the run here, so nothing below runs without both table names.
      System.exit(2);
    }
    JobConf job = new JobConf();
    TableInputFormat.addInput(new TableInfo(args[0]), job);
    TableOutputFormat.addOutput(new TableInfo(args[1]), job);
    if (args.length > 2) {
      // A non-numeric third argument throws NumberFormatException; when it is absent, the reducer
      // count is left as the JobConf holds it.
      job.setNumReduceTasks(Integer.parseInt(args[2]));
    }
    job.setMapperClass(ValueAggregatorMapper.class);
    job.setReducerClass(ValueAggregatorReducer.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
    // Descriptors are stored as aggregator.descriptor.0 to n-1, each as "UserDefined," plus the
    // class name; this count gives n.
    job.setInt("aggregator.descriptor.num", descriptors.length);
    for (int i = 0; i < descriptors.length; i++) {
      job.set("aggregator.descriptor." + i, "UserDefined," + descriptors[i].getName());
    }
    return job;
  }
}
