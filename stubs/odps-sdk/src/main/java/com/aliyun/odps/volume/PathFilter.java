/* Stand-in for the service SDK's filter of volume paths when listing. */
package com.aliyun.odps.volume;

public interface PathFilter {
  boolean accept(Path path);
}
