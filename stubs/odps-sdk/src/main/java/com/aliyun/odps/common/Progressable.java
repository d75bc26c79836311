/* Stand-in for the service SDK's progress callback of long file operations. */
package com.aliyun.odps.common;

public interface Progressable {
  void progress();
}
