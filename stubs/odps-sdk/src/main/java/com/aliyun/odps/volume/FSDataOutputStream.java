/* Stand-in for the service SDK's output stream of a volume file. */
package com.aliyun.odps.volume;

import java.io.DataOutputStream;
import java.io.OutputStream;

public class FSDataOutputStream extends DataOutputStream {
  public FSDataOutputStream(OutputStream out) {
    super(out);
  }
}
