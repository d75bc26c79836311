/*
 * All state lives in one aggregator value; vertices only carry their point and feed it in. In each
 * superstep every vertex calls aggregate, the workers' partial values are merged, and terminate
 * turns the result into the next centers. createInitialValue then seeds the next superstep with
 * those centers and zeroed sums. A null sums field is the phase flag: while it is null, centers
 * holds candidate points, and once it is set, centers holds the fixed centers and sums and counts
 * gather the assignments.
 */
package com.aliyun.odps.graph.examples;

import com.aliyun.odps.Record;
import com.aliyun.odps.graph.Aggregator;
import com.aliyun.odps.graph.ComputeContext;
import com.aliyun.odps.graph.GraphLoader;
import com.aliyun.odps.graph.MutationContext;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.graph.WorkerContext;
import com.aliyun.odps.io.DoubleWritable;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.NullWritable;
import com.aliyun.odps.io.Tuple;
import com.aliyun.odps.io.Writable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * K-means clustering as a graph job: each input row (its double columns) is a vertex without
 * edges; the aggregator holds the centers. In superstep 0 the first k points become the centers;
 * each later superstep assigns every point to its nearest center and moves the centers to the
 * means. The job ends when no center moves by more than kmeans.epsilon or at the last iteration;
 * then each center is written as a row (cluster index, coordinates).
 */
public class Kmeans {

  /**
   * terminate reads this value and defaults it to 2.
   */
  public static final String K = "kmeans.k";
  /**
   * This is parsed from a string with Double.parseDouble and defaults to 0.0001.
   */
  public static final String EPSILON = "kmeans.epsilon";

  public static class KmeansVertexReader extends
      GraphLoader<LongWritable, Tuple, NullWritable, NullWritable> {

    @Override
    public void load(LongWritable recordNum, Record record,
        MutationContext<LongWritable, Tuple, NullWritable, NullWritable> context)
        throws IOException {
      // The id is the record number. The value is one double per column, in column order, and a
      // column whose text is not a number makes parseDouble throw, which fails the load.
      KmeansVertex vertex = new KmeansVertex();
      vertex.setId(new LongWritable(recordNum.get()));
      Tuple point = new Tuple();
      for (int i = 0; i < record.size(); i++) {
        point.append(new DoubleWritable(Double.parseDouble(record.get(i).toString())));
      }
      vertex.setValue(point);
      context.addVertexRequest(vertex);
    }
  }

  public static class KmeansVertex extends Vertex<LongWritable, Tuple, NullWritable, NullWritable> {

    @Override
    public void compute(ComputeContext<LongWritable, Tuple, NullWritable, NullWritable> context,
        Iterable<NullWritable> messages) throws IOException {
      // No edges or messages are used; the point goes to the aggregator every superstep.
      context.aggregate(getValue());
    }
  }

  /** Centers, and per center the sum and count of the points assigned to it. */
  public static class KmeansValue implements Writable {
    double[][] centers = new double[0][];
    double[][] sums = new double[0][];
    long[] counts = new long[0];

    void reset(double[][] centers) {
      this.centers = centers;
      // The dimension is taken from the first center, and the size is zero when there are no
      // centers.
      sums = new double[centers.length][centers.length == 0 ? 0 : centers[0].length];
      counts = new long[centers.length];
    }

    @Override
    public void write(DataOutput out) throws IOException {
      out.writeInt(centers.length);
      out.writeInt(centers.length == 0 ? 0 : centers[0].length);
      // The flag carries a null sums across serialization. readFields builds zeroed arrays and
      // then nulls sums again, so the candidate phase survives the transfer.
      out.writeBoolean(sums == null);
      for (int i = 0; i < centers.length; i++) {
        for (int j = 0; j < centers[i].length; j++) {
          out.writeDouble(centers[i][j]);
          out.writeDouble(sums == null ? 0 : sums[i][j]);
        }
        out.writeLong(sums == null ? 0 : counts[i]);
      }
    }

    @Override
    public void readFields(DataInput in) throws IOException {
      int k = in.readInt();
      int d = in.readInt();
      boolean candidates = in.readBoolean();
      reset(new double[k][d]);
      for (int i = 0; i < k; i++) {
        for (int j = 0; j < d; j++) {
          centers[i][j] = in.readDouble();
          sums[i][j] = in.readDouble();
        }
        counts[i] = in.readLong();
      }
      if (candidates) {
        sums = null;
      }
    }
  }

  public static class KmeansAggregator extends Aggregator<KmeansValue> {

    @Override
    public KmeansValue createStartupValue(WorkerContext context) throws IOException {
      return new KmeansValue();
    }

    @Override
    public KmeansValue createInitialValue(WorkerContext context) throws IOException {
      // reset zeroes sums and counts but keeps the last centers array itself rather than a copy.
      KmeansValue last = (KmeansValue) context.getLastAggregatedValue(0);
      KmeansValue value = new KmeansValue();
      value.reset(last.centers);
      return value;
    }

    @Override
    public void aggregate(KmeansValue value, Object item) throws IOException {
      Writable[] p = ((Tuple) item).getAll();
      double[] point = new double[p.length];
      for (int j = 0; j < p.length; j++) {
        point[j] = ((DoubleWritable) p[j]).get();
      }
      // An empty startup value has no counts, so the first points seen, and every point while sums
      // is null, are collected as candidates.
      if (value.counts.length == 0 || value.sums == null) {
        // No centers yet: the point is a candidate center.
        addCandidate(value, point);
        return;
      }
      // The nearest center is found by squared distance: point (1,1) against centers (0,0) and
      // (3,3) gives 2 and 8, so it goes to index 0. On a tie the lower index wins, because of the
      // strict less-than.
      int nearest = 0;
      double best = Double.MAX_VALUE;
      for (int i = 0; i < value.centers.length; i++) {
        double dist = 0;
        for (int j = 0; j < point.length; j++) {
          dist += (point[j] - value.centers[i][j]) * (point[j] - value.centers[i][j]);
        }
        if (dist < best) {
          best = dist;
          nearest = i;
        }
      }
      for (int j = 0; j < point.length; j++) {
        value.sums[nearest][j] += point[j];
      }
      value.counts[nearest]++;
    }

    private void addCandidate(KmeansValue value, double[] point) {
      // The array grows by one slot per point, so the candidate phase keeps every point until
      // terminate trims the list.
      double[][] c = new double[value.centers.length + 1][];
      System.arraycopy(value.centers, 0, c, 0, value.centers.length);
      c[value.centers.length] = point;
      value.centers = c;
      value.sums = null;
    }

    @Override
    public void merge(KmeansValue value, KmeansValue partial) throws IOException {
      // If either side is still collecting candidates, the partial's points are appended, and
      // addCandidate leaves the merged value in the candidate phase.
      if (value.sums == null || partial.sums == null) {
        for (double[] point : partial.centers) {
          addCandidate(value, point);
        }
        return;
      }
      // Sums and counts are added index by index, which assumes both values list the same centers
      // in the same order.
      for (int i = 0; i < value.centers.length; i++) {
        for (int j = 0; j < value.sums[i].length; j++) {
          value.sums[i][j] += partial.sums[i][j];
        }
        value.counts[i] += partial.counts[i];
      }
    }

    @Override
    public boolean terminate(WorkerContext context, KmeansValue value) throws IOException {
      int k = context.getConfiguration().getInt(K, 2);
      if (value.sums == null) {
        // Superstep 0: the first k points are the starting centers.
        double[][] first = new double[Math.min(k, value.centers.length)][];
        System.arraycopy(value.centers, 0, first, 0, first.length);
        value.reset(first);
        return false;
      }
      double epsilon = Double.parseDouble(context.getConfiguration().get(EPSILON, "0.0001"));
      boolean moved = false;
      double[][] next = new double[value.centers.length][];
      for (int i = 0; i < next.length; i++) {
        next[i] = value.centers[i].clone();
        // A center with no assigned points keeps its old coordinates. Example: sums (4,6) with
        // count 2 give (2,3); against an old center (1,3), x moved by 1, which is more than
        // 0.0001, so the job goes on.
        if (value.counts[i] > 0) {
          for (int j = 0; j < next[i].length; j++) {
            next[i][j] = value.sums[i][j] / value.counts[i];
            moved |= Math.abs(next[i][j] - value.centers[i][j]) > epsilon;
          }
        }
      }
      value.reset(next);
      // The job stops once nothing moved or at the last iteration: with 10 iterations, superstep 9
      // fails 9 < 9 and writes out.
      if (moved && context.getSuperstep() < context.getMaxIteration() - 1) {
        return false;
      }
      for (int i = 0; i < next.length; i++) {
        // Column 0 holds the center index and columns 1 to d hold its coordinates.
        Writable[] row = new Writable[next[i].length + 1];
        row[0] = new LongWritable(i);
        for (int j = 0; j < next[i].length; j++) {
          row[j + 1] = new DoubleWritable(next[i][j]);
        }
        context.write(row);
      }
      return true;
    }
  }
}
