/* Stand-in for the service SDK's master context; only its configuration is read. */
package com.aliyun.odps.graph;

import com.aliyun.odps.conf.Configuration;

public interface MasterContext {

  Configuration getConfiguration();
}
