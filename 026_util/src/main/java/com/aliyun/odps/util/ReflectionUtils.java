package com.aliyun.odps.util;

import com.aliyun.odps.conf.Configurable;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.io.DataInputBuffer;
import com.aliyun.odps.io.DataOutputBuffer;
import com.aliyun.odps.io.Writable;

import java.io.IOException;
import java.lang.reflect.Constructor;

/** Creating configured user classes and copying Writables, for job code. */
public class ReflectionUtils {

  /** A new instance through the no-argument constructor (any access); a Configurable gets conf. */
  public static <T> T newInstance(Class<T> theClass, Configuration conf) {
    T result;
    try {
      // setAccessible allows private constructors. A missing constructor, an abstract class or a
      // throwing constructor all become RuntimeException.
      Constructor<T> c = theClass.getDeclaredConstructor();
      c.setAccessible(true);
      result = c.newInstance();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    // A null conf skips setConf, even for a Configurable.
    if (conf != null && result instanceof Configurable) {
      ((Configurable) result).setConf(conf);
    }
    return result;
  }

  /** Copies src into dst through src's serialized bytes. */
  public static void cloneWritableInto(Writable dst, Writable src) throws IOException {
    // dst must read exactly the format src writes. src is left unchanged.
    DataOutputBuffer out = new DataOutputBuffer();
    src.write(out);
    DataInputBuffer in = new DataInputBuffer();
    // getLength, not the array length: the buffer can be larger than the bytes written.
    in.reset(out.getData(), out.getLength());
    dst.readFields(in);
  }
}
