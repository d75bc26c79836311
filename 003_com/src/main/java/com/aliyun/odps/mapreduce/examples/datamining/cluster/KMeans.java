/*
 * Runs iterative k-means clustering as a chain of MapReduce jobs over tables. The mapper loads the
 * current centers from a cache table and sends each point to its nearest center by L1 (Manhattan)
 * distance, keyed by that center's values. The reducer averages each center's points into a new
 * center, writes it to the "center" output and writes every point with its new center to "result".
 * main reruns the same job, with the means table both the mapper's cache input and the center
 * output, while the counter stays nonzero, up to a fixed cap.
 */
package com.aliyun.odps.mapreduce.examples.datamining.cluster;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.DoubleWritable;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Tuple;
import com.aliyun.odps.mapreduce.Counters;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;
import com.aliyun.odps.mapreduce.RunningJob;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KMeans {

  public static final Log LOG = LogFactory.getLog(KMeans.class);

  /**
   * The reducer increments this once per center whose recomputed mean differs from the old one;
   * main keeps iterating while the job total is above zero.
   */
  public static enum MyCounter {
    CONVERGED
  }
  
  /**
   * Sums absolute per-field differences over a's field count, casting every field to
   * DoubleWritable, so b needs at least as many double fields; for example (1,2) against (4,0)
   * gives 3+2=5.
   */
  public static final double measureDistance(Record a, Record b) {
      double sum = 0;
      int length = a.size();
      for (int i=0; i<length; ++i) {
        sum += Math.abs(
            ((DoubleWritable)a.get(i)).get() - ((DoubleWritable)b.get(i)).get()
        );
      }
      return sum;
  }
  
  /**
   * Tuple form of the same L1 distance, used by the reducer to compare the old center key with the
   * new mean.
   */
  public static final double measureDistance(Tuple a, Tuple b) {
    double sum = 0;
    int length = a.size();
    for (int i=0; i<length; ++i) {
      sum += Math.abs(
          ((DoubleWritable)a.get(i)).get() - ((DoubleWritable)b.get(i)).get()
      );
    }
    return sum;
}
  
  public static class KMeansMapper extends Mapper<Tuple, Tuple> {

    /**
     * Static, so it is shared by mapper instances in one JVM; setup must fill it before map runs.
     */
    private static Iterable<Record> means;
    
    @Override
    public void setup(MapContext<Tuple, Tuple> context) throws IOException {
      String tablename = context.getConfiguration().get("meansTable");
      this.means = context.readCacheTable(tablename);
    }
    
    public void map(LongWritable recordNum, Record record, MapContext<Tuple, Tuple> context) 
        throws IOException, InterruptedException {
      int size = record.size();
      Tuple key = new Tuple(size);
      Tuple value = new Tuple(size);
      double nearestDistance = 10000;
      // The flag makes the first center win regardless of the starting distance; later centers
      // replace it on <=, so ties go to the one iterated last.
      boolean flag = true;
      for (Record mean : means) {
        double distance = KMeans.measureDistance(record, mean);
        if (flag || distance <= nearestDistance) {
          flag = false;
          for (int i=0; i<size; ++i) {
            // Copying the center's fields into the key groups all of its points in one reduce
            // call.
            key.set(i, mean.get(i));
          } 
          nearestDistance = distance;
        }
      }
      for (int i=0; i<size; ++i) {
        value.set(i, record.get(i));
      }
      context.write(key, value);
    }
  }

  public static class KMeansReducer extends Reducer<Tuple, Tuple> {
    private Record mean = null;
    private Record result = null;
    
    @Override
    protected void setup(ReduceContext<Tuple, Tuple> context) 
        throws IOException, InterruptedException {
      mean = context.createOutputRecord("center");
      result = context.createOutputRecord("result");
    }
    
    @Override
    public void reduce(Tuple key, Iterable<Tuple> values, ReduceContext<Tuple, Tuple> context) 
        throws IOException, InterruptedException {
      // Points are buffered because each is written out again only after the mean over all of them
      // is known.
      List<Tuple> vectors = new LinkedList<Tuple>();
      int size = key.size();
      Tuple newKey = new Tuple(size);
      double[] sum = new double[size];
      int length = 0;
      for (Tuple val : values) {
        Tuple value = new Tuple(size);
        for (int i=0; i<size; ++i) {
          sum[i] += ((DoubleWritable)val.get(i)).get();
          value.set(i, val.get(i));
        }
        ++length;
        vectors.add(value);
      }
      
      // calculate the new mean
      for (int i=0; i<size; ++i) {
        // Turns sums into averages; for example points (1,2) and (3,4) give sums (4,6) and mean
        // (2,3).
        sum[i] /= length;
        DoubleWritable tmp = new DoubleWritable(); 
        tmp.set(sum[i]);
        newKey.set(i, tmp);
      }
      
      // check if the algorithm converges
      if (KMeans.measureDistance(key, newKey) != 0) {
        context.getCounter(MyCounter.CONVERGED).increment(1);
      }
      
      // A result row holds the new center in fields 0..size-1, and each point then fills fields
      // size..2*size-1.
      for (int i=0; i<size; ++i) {
        mean.set(i, newKey.get(i));
        result.set(i, newKey.get(i));
      }
      // write to "center" table
      context.write(mean, "center");
      for (Tuple val : vectors) {
        for (int i=0; i<size; ++i) {
          result.set(size+i, val.get(i));
        }
        // write to "result" table
        context.write(result, "result");
      }
    }
  } 
  
  public static void main(String[] args) throws IOException {
    if (args.length != 3) {
      System.err.println("Usage: KMeans <points_table> <means_table> <out_table>");
      System.exit(1);
    }
    long MAXITERATION = 10;
    JobConf job = new JobConf();
    job.setMapperClass(KMeansMapper.class);
    job.setReducerClass(KMeansReducer.class);
    job.setMapOutputKeyClass(Tuple.class);
    job.setMapOutputValueClass(Tuple.class);
    job.set("meansTable", args[1]);
    TableInputFormat.addInput(new TableInfo(args[0]), job);
    TableOutputFormat.addOutput(new TableInfo(args[1]), "center", job);
    TableOutputFormat.addOutput(new TableInfo(args[2]), "result", job);
    RunningJob rJob = JobClient.runJob(job);
    Counters counters = rJob.getCounters();
    
    long cnt = counters.findCounter(MyCounter.CONVERGED).getValue();
    int iteration = 0;
    // iteration is raised before the check, so passes 1 to 10 run jobs and the eleventh pass
    // exits, giving at most eleven jobs in all.
    while (cnt > 0) {
      System.out.println("\nK-means Iteration - " + iteration);
      ++iteration;
      if (iteration > MAXITERATION) {
        System.exit(0);
      }
      
      // reset the counter's value for the next iteration
      counters.findCounter(MyCounter.CONVERGED).setValue(0);
      
      LOG.error(counters.findCounter(MyCounter.CONVERGED).getValue());
      LOG.info(counters.findCounter(MyCounter.CONVERGED).getValue());
      
      // for the next iteration
      job = new JobConf();
      job.setMapperClass(KMeansMapper.class);
      job.setReducerClass(KMeansReducer.class);
      job.setMapOutputKeyClass(Tuple.class);
      job.setMapOutputValueClass(Tuple.class);
      job.set("meansTable", args[1]); // the input means table is also the output table
      TableInputFormat.addInput(new TableInfo(args[0]), job);
      TableOutputFormat.addOutput(new TableInfo(args[1]), "center", job);
      TableOutputFormat.addOutput(new TableInfo(args[2]), "result", job);
      rJob = JobClient.runJob(job);
      counters = rJob.getCounters();
      cnt = counters.findCounter(MyCounter.CONVERGED).getValue();
    }
    
  }

}
