/* Stand-in for the service SDK's record writer. */
package com.aliyun.odps.data;

import java.io.Closeable;
import java.io.IOException;

public interface RecordWriter extends Closeable {
  void write(Record r) throws IOException;
}
