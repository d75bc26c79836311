package com.aliyun.odps.sqltask.dependency;

import com.aliyun.odps.fs.FileSystem;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.openservices.ots.OTS;

/**
 * This is the factory class for all global dependencies
 **/
public interface GlobalDependencyFactory {
  // for logging use
  Logger getLogger();

  // get shenshu client
  ShenshuClient getShenshuClient();

  // get security checker
  SecurityChecker getSecurityChecker();

  // get global flags
  GlobalFlag getGlobalFlag();

  // get CFile for intermediate results
  CFile getCFile();

  // get pangu file system
  FileSystem getPanguFileSystem();

  // get OTS
  public OTS getOTS();

  // get shennong counter
  public ShennongCounter getShennongCounter();

  // get health monitor
  public HealthMonitor getHealthMonitor();
}
