/*
 * Tests how many user counters a job may create. The third argument becomes a boolean
 * configuration key set to true. A stage creates 300 distinct counters in group "mycounter" only
 * when its key ("mapper.counter", "combiner.counter" or "reducer.counter") matches that argument.
 * Each stage overrides run and reads no records, so the getCounter calls are the only work done.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.mapreduce.CombineContext;
import com.aliyun.odps.mapreduce.Combiner;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;

public class TestMaxCounterNum {

  public static class MyMapper extends Mapper {

    public void run(MapContext context){
      if(context.getConfiguration().getBoolean("mapper.counter",false)) {
        // Names run from mapper0 to mapper299, each a separate counter; each is looked up and
        // never incremented.
        for(int i=0;i<300;i++){
          context.getCounter("mycounter","mapper"+i);
        }
      }
    }
  }

  public static class MyCombiner extends Combiner {
    public void run(CombineContext context){
      System.out.println(context.getConfiguration().getBoolean("combiner.counter",false));
      if(context.getConfiguration().getBoolean("combiner.counter",false)) {
        for(int i=0;i<300;i++){
          context.getCounter("mycounter","combiner"+i);
        }
      }
    }
  }

  public static class MyReducer extends Reducer {

    public void run(ReduceContext context){
      if(context.getConfiguration().getBoolean("reducer.counter",false)) {
        for(int i=0;i<300;i++){
          context.getCounter("mycounter","reducer"+i);
        }
      }
    }
  }

  public static void main(String[] args) throws IOException {

    if (args.length != 3) {
      System.err.println("<map num> <reduce num> <m|c|r>");
      System.exit(1);
    }
    JobConf job = new JobConf();

    job.setAllowNoInput(true);
    job.setNumMapTasks(Integer.parseInt(args[0]));
    job.setNumReduceTasks(Integer.parseInt(args[1]));
    // The mapper is always set, but the combiner or reducer class is registered only when the
    // argument names its key.
    job.setBoolean(args[2],true);
    job.setMapperClass(MyMapper.class);
    if(args[2].equals("combiner.counter")){
      job.setCombinerClass(MyCombiner.class);
    }
    else if(args[2].equals("reducer.counter")) {
      job.setReducerClass(MyReducer.class);
    }
    JobClient.runJob(job);
  }
}
