package com.aliyun.odps.zorder;

import com.aliyun.odps.udf.ExecutionContext;
import com.aliyun.odps.udf.UDFException;
import com.aliyun.odps.udf.UDTF;
import com.aliyun.odps.udf.annotation.Resolve;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Computes the Z-values for the input and output.
 * 1. how to declare input/output of the Z-order columns?
 * 2. maintain statistics on the map phase
 * 3. assume the records are stored in a list
 * 4. how to get the count of records?
 * 5. can I really declare their return types are $typeof(i0),$typeof(i1) ... which could be string?
 *   then how to compare them in the reducer?
 */
@Resolve("string,string,string,string,string,string,bigint,bigint,string,string,bigint,string,string,string,string,string,string,string,bigint,bigint,string,string,string,string,string,bigint,string,string,string->string,string,string,string,string,string,bigint,bigint,string,string,bigint,string,string,string,string,string,string,string,bigint,bigint,string,string,string,string,string,bigint,string,string,string,bigint")
public class logview2_odps_instance_dd_zorder extends UDTF {
  // TODO: get the parameter using problem name and file name.
  private String zCoType[] = {"string", "string", "string"};
  private int zColId[] = {11, 0, 4}; // ordered z columns to be computed
  private static final int BUFFER_COUNT = 1000000;
  private List<Object[]> buffer = null;

  @Override
  public void setup(ExecutionContext ctx) throws UDFException {
    super.setup(ctx);
    // The buffer is presized to the batch size, so filling one batch does not trigger any resize.
    buffer = new ArrayList(BUFFER_COUNT);
  }

  @Override
  public void process(Object[] objects) throws UDFException, IOException {
    // There is one extra slot at the end of each row for the z-value. The output schema in
    // @Resolve must match this width.
    Object[] copy = new Object[objects.length + 1];
    for (int i = 0; i != objects.length; i++)
      copy[i] = objects[i];
    copy[copy.length - 1] = new Long(0); // z value is at last
    buffer.add(copy);

    // Each full batch of BUFFER_COUNT rows is sorted and emitted on its own. The ordering holds
    // only within a batch.
    if (buffer.size() >= BUFFER_COUNT) {
      ZSort.zorder(zCoType, zColId, buffer);
      flush();
    }
  }

  @Override
  public void close() throws UDFException {
    // The remaining partial batch is sorted here. An empty buffer just produces no output.
    ZSort.zorder(zCoType, zColId, buffer);
    flush();
    super.close();
  }

  private void flush() {
    System.out.println("Start outputting records.");

    buffer.forEach(t-> {
      try {
        // A failed forward is printed and skipped, so that row is dropped and the rest still goes
        // out.
        forward(t);
      } catch (UDFException e) {
        e.printStackTrace();
      }
    });

    // Clear the buffer.
    buffer.clear();
    System.out.println("End outputting records.");
  }
}
