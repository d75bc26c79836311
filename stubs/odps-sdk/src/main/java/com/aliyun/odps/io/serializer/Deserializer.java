/* Stand-in for the old MapReduce API's Deserializer: reads values of one class from a stream. */
package com.aliyun.odps.io.serializer;

import java.io.IOException;
import java.io.InputStream;

public interface Deserializer<T> {

  void open(InputStream in) throws IOException;

  /** Reads the next value, into t when the class allows reuse, and returns it. */
  T deserialize(T t) throws IOException;

  void close() throws IOException;
}
