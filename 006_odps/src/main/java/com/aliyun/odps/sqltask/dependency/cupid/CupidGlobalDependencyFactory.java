/*
 * Builds the shared service objects that SQL task code obtains through the GlobalDependencyFactory
 * interface. The constructor creates one logger, Shenshu client, security checker, global flag and
 * Shennong counter for each factory, and the matching getters hand back those same instances on
 * every call. The Pangu file system is created lazily and kept in a static field, so every factory
 * in the class loader shares it. The health monitor getter is the exception to reuse and builds a
 * new object each time.
 */
package com.aliyun.odps.sqltask.dependency.cupid;

import com.aliyun.odps.NotImplementedException;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.fs.FileSystem;
import com.aliyun.odps.sqltask.dependency.CFile;
import com.aliyun.odps.sqltask.dependency.GlobalDependencyFactory;
import com.aliyun.odps.sqltask.dependency.GlobalFlag;
import com.aliyun.odps.sqltask.dependency.HealthMonitor;
import com.aliyun.odps.sqltask.dependency.MockHealthMonitor;
import com.aliyun.odps.sqltask.dependency.MockPanguFileSystem;
import com.aliyun.odps.sqltask.dependency.MockShennongCounter;
import com.aliyun.odps.sqltask.dependency.SecurityChecker;
import com.aliyun.odps.sqltask.dependency.ShennongCounter;
import com.aliyun.odps.sqltask.dependency.ShenshuClient;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.openservices.ots.OTS;

public class CupidGlobalDependencyFactory implements GlobalDependencyFactory {
  /**
   * Static, so it is shared by all factory instances; it stays null until the first
   * getPanguFileSystem call.
   */
  private static MockPanguFileSystem mockPanguFileSystem = null;
  private Logger logger;
  private ShenshuClient shenshuClient;
  private SecurityChecker securityChecker;
  private GlobalFlag globalFlag;
  private ShennongCounter shennongCounter;

  public CupidGlobalDependencyFactory() {
    this.logger = ConsoleLogger.createLogger();
    this.shenshuClient = new CupidShenshuClient();
    this.securityChecker = new CupidSecurityChecker();
    this.globalFlag = new CupidGlobalFlag();
    this.shennongCounter = new MockShennongCounter();
  }

  @Override
  public Logger getLogger() {
    return logger;
  }

  @Override
  public ShenshuClient getShenshuClient() {
    return shenshuClient;
  }

  @Override
  public SecurityChecker getSecurityChecker() {
    return securityChecker;
  }

  @Override
  public GlobalFlag getGlobalFlag() {
    return globalFlag;
  }

  @Override
  public CFile getCFile() {
    throw new NotImplementedException();
  }

  @Override
  public FileSystem getPanguFileSystem() {
    // The first call builds the file system and applies a fresh Configuration once; later calls
    // return that same configured instance without calling setConf again.
    if (mockPanguFileSystem == null) {
      mockPanguFileSystem = new MockPanguFileSystem();
      mockPanguFileSystem.setConf(new Configuration());
    }
    return mockPanguFileSystem;
  }

  @Override
  public OTS getOTS() {
    throw new NotImplementedException();
  }

  @Override
  public ShennongCounter getShennongCounter() {
    return shennongCounter;
  }

    @Override
    public HealthMonitor getHealthMonitor() {
        // A new monitor is returned on every call, so two callers never share monitor state.
        return new MockHealthMonitor();
    }
}
