/*
 * Holds k-means state (center vectors as byte tuples, per-center sums and counts, and the vector
 * format settings) and serializes it field by field through the Writable contract. write and
 * readFields use one fixed order, so a field added to one must be added at the same position in
 * the other. toString decodes each center with VectorConvert using dataType, dimension, delim and
 * isBinaryAsInt32, so those must be set before centers are printed.
 */
package com.alibaba.proxima2.ce.pipeline.odps.graph;

import com.alibaba.proxima2.ce.utils.VectorConvert;
import com.aliyun.odps.io.BytesWritable;
import com.aliyun.odps.io.Tuple;
import com.aliyun.odps.io.Writable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class KmeansValue implements Writable {

  Tuple centers;
  Tuple sums;
  Tuple counts;
  public int dataType;
  public int dimension;
  public char delim;
  public String indexMeasure;
  /**
   * Byte length of indexMeasure on the wire; readFields reads exactly this many bytes, so it must
   * match what write emits or every later read from the stream is misaligned.
   */
  public int measureLen;
  public int aggNum;
  public boolean isBinaryAsInt32;

  public KmeansValue() {
    centers = new Tuple();
    sums = new Tuple();
    counts = new Tuple();
  }

  @Override
  public void write(DataOutput out) throws IOException {
    this.centers.write(out);
    this.sums.write(out);
    this.counts.write(out);
    out.writeInt(this.dataType);
    out.writeInt(this.dimension);
    out.writeChar(this.delim);
    out.writeInt(this.aggNum);
    out.writeBoolean(this.isBinaryAsInt32);
    out.writeInt(this.measureLen);
    // indexMeasure must be non-null here; its bytes follow measureLen with no terminator.
    out.write(indexMeasure.getBytes(), 0, indexMeasure.length());
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    this.centers = new Tuple();
    this.centers.readFields(in);
    this.sums = new Tuple();
    this.sums.readFields(in);
    this.counts = new Tuple();
    this.counts.readFields(in);
    this.dataType = in.readInt();
    this.dimension = in.readInt();
    this.delim = in.readChar();
    this.aggNum = in.readInt();
    this.isBinaryAsInt32 = in.readBoolean();
    this.measureLen = in.readInt();
    byte[] b = new byte[this.measureLen];
    in.readFully(b, 0, this.measureLen);
    this.indexMeasure = new String(b);
  }

  @Override
  public String toString() {
    if (centers.size() == 0) {
      return "kmeansValue error : center.empty!!!";
    }
    StringBuilder sb = new StringBuilder();

    sb.append("centers : ");
    sb.append('[');
    // One buffer, sized from the first center, is reused for every center; rewind puts the
    // position back to zero so the converter reads from the start and the next put writes from
    // byte zero again.
    ByteBuffer bf = ByteBuffer.allocate(((BytesWritable) centers.get(0)).getLength());
    for (int i = 0; i < centers.size(); ++i) {
      BytesWritable bw = (BytesWritable) centers.get(i);
      bf.put(bw.getBytes(), 0, bw.getLength()).order(ByteOrder.nativeOrder());
      bf.rewind();
      String centerStr = VectorConvert.bufferToString(bf,
              this.dataType, this.dimension, this.delim, this.isBinaryAsInt32);
      sb.append(centerStr);
      sb.append(", ");
    }
    sb.append(']');

    sb.append(", sums : ");
    sb.append(this.sums.toString());

    sb.append(", counts: ");
    sb.append(this.counts.toString());

    sb.append(", dataType: ");
    sb.append(this.dataType);

    sb.append(", dimension: ");
    sb.append(this.dimension);

    sb.append(", delim: ");
    sb.append(this.delim);

    sb.append(", measureLen: ");
    sb.append(this.measureLen);

    sb.append(", indexMeasure: ");
    sb.append(this.indexMeasure);

    sb.append(", aggNum: ");
    sb.append(this.aggNum);

    sb.append(", isBinaryAsInt32: ");
    sb.append(this.isBinaryAsInt32);

    return sb.toString();
  }
}
