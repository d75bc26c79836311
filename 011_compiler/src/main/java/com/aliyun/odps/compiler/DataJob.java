/*
 * A compiled data job with its root task, detail, properties, explanation, verification and byte
 * serialization.
 */
package com.aliyun.odps.compiler;

import java.util.Properties;

public interface DataJob {
  DataTask getRoot();
  DataTaskDetail getDetail();
  Properties getProperties();
  String explain(boolean verbose, boolean logical);
  void verify();
  byte[] toByteArray();
}
