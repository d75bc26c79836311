/*
 * Checks that a custom Writable vertex value keeps its string unchanged between loading and
 * compute. The loader sets both the vertex id and the MyValue string to "workerId_recordNum". In
 * the single iteration, each vertex compares its id with its value and throws when they differ.
 * MyValue writes and reads its string with DataOutput.writeUTF and DataInput.readUTF.
 */
package com.aliyun.odps.graph.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.graph.ComputeContext;
import com.aliyun.odps.graph.GraphJob;
import com.aliyun.odps.graph.GraphLoader;
import com.aliyun.odps.graph.MutationContext;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.NullWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Writable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class TestReadWriteUTF {

  public static class MyValue implements Writable {
    public String realValue;

    @Override
    public void write(DataOutput out) throws IOException {
      // writeUTF writes a two-byte length followed by modified UTF-8. It throws
      // UTFDataFormatException when the encoded string exceeds 65535 bytes, and
      // NullPointerException when realValue is null.
      out.writeUTF(realValue);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
      // This must read exactly what write wrote, in the same order.
      realValue = in.readUTF();
    }
  }

  public static class MyLoader extends
      GraphLoader<Text, MyValue, NullWritable, NullWritable> {

    /**
     * The worker id is kept as a string because it is only ever used as the prefix of ids and
     * values.
     */
    private String workerId;

    @Override
    public void setup(Configuration conf, int workerId, TableInfo info) {
      this.workerId = String.valueOf(workerId);
    }

    @Override
    public void load(
        LongWritable recordNum,
        Record record,
        MutationContext<Text, MyValue, NullWritable, NullWritable> context)
        throws IOException {
      MyVertex vertex = new MyVertex();
      // For example, worker 3 loading record 7 produces id "3_7", and the value is set to the same
      // string.
      vertex.setId(new Text(workerId + "_" + recordNum.get()));

      MyValue value = new MyValue();
      value.realValue = workerId + "_" + recordNum.get();
      vertex.setValue(value);
      context.addVertexRequest(vertex);
    }
  }

  public static class MyVertex extends
      Vertex<Text, MyValue, NullWritable, NullWritable> {

    @Override
    public void compute(ComputeContext<Text, MyValue, NullWritable, NullWritable> context,
        Iterable<NullWritable> messages) throws IOException {
      // The exception message carries an error code and both strings so that a mismatch can be
      // seen in the job failure.
      if (getId().toString().equals(getValue().realValue) == false) {
        throw new IOException("ODPS-0730001: id = " + getId()
            + ", value = " + getValue().realValue);
      }
    }
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 1) {
      System.err.println("TestReadWriteUTF <input>");
      System.exit(1);
    }

    GraphJob job = new GraphJob();
    job.setVertexClass(MyVertex.class);
    job.setGraphLoaderClass(MyLoader.class);
    job.addInput(new TableInfo(args[0]));
    // One iteration is enough, because the check runs in the first compute.
    job.setMaxIteration(1);
    job.run();
  }
}
