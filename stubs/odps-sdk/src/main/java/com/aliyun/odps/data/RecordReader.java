/* Stand-in for the service SDK's record reader: read() returns null at the end. */
package com.aliyun.odps.data;

import java.io.Closeable;
import java.io.IOException;

public interface RecordReader extends Closeable {
  Record read() throws IOException;
}
