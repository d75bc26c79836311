/* Helpers of the local MapReduce host over Writables: new instances and deep copies through their bytes. */
package com.aliyun.odps.io;

import java.io.IOException;
import java.lang.reflect.Constructor;

import com.aliyun.odps.conf.Configurable;
import com.aliyun.odps.conf.Configuration;

public final class WritableUtils {

  private WritableUtils() {
  }

  public static <T> T newInstance(Class<T> c) {
    try {
      Constructor<T> ctor = c.getDeclaredConstructor();
      ctor.setAccessible(true);
      return ctor.newInstance();
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException("Can't create an instance of " + c.getName(), e);
    }
  }

  public static <T extends Writable> T clone(T w) {
    return clone(w, null);
  }

  /**
   * A copy of w made by writing it out and reading it into a new instance of its class; a
   * Configurable instance gets conf before it reads.
   */
  @SuppressWarnings("unchecked")
  public static <T extends Writable> T clone(T w, Configuration conf) {
    if (w == null || w instanceof NullWritable) {
      return w;
    }
    try {
      DataOutputBuffer out = new DataOutputBuffer();
      w.write(out);
      DataInputBuffer in = new DataInputBuffer();
      in.reset(out.getData(), 0, out.getLength());
      T copy = (T) newInstance(w.getClass());
      if (conf != null && copy instanceof Configurable) {
        ((Configurable) copy).setConf(conf);
      }
      copy.readFields(in);
      return copy;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  static void writeTyped(java.io.DataOutput out, Writable w) throws IOException {
    if (w == null) {
      out.writeUTF("");
      return;
    }
    out.writeUTF(w.getClass().getName());
    w.write(out);
  }

  static Writable readTyped(java.io.DataInput in) throws IOException {
    String name = in.readUTF();
    if (name.isEmpty()) {
      return null;
    }
    try {
      Class<?> c = Class.forName(name, true, Thread.currentThread().getContextClassLoader());
      Writable w = (Writable) newInstance(c);
      w.readFields(in);
      return w;
    } catch (ClassNotFoundException e) {
      throw new IOException(e);
    }
  }
}
