/*
 * Extends the mock global factory with local-run choices. It returns a DummyLogger, a
 * MockGlobalFlag, mock Shenshu and Shennong clients, and a LocalRunCFile, so select results are
 * read from local result directories. The Pangu file system is built lazily on first use and then
 * reused. getOTS returns null, and every getter not overridden here comes from
 * MockGlobalDependencyFactory.
 */
package com.aliyun.odps.sqltask.dependency.localrun;

import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.fs.FileSystem;
import com.aliyun.odps.sqltask.dependency.CFile;
import com.aliyun.odps.sqltask.dependency.GlobalFlag;
import com.aliyun.odps.sqltask.dependency.MockGlobalDependencyFactory;
import com.aliyun.odps.sqltask.dependency.MockGlobalFlag;
import com.aliyun.odps.sqltask.dependency.MockPanguFileSystem;
import com.aliyun.odps.sqltask.dependency.MockSecurityChecker;
import com.aliyun.odps.sqltask.dependency.MockShennongCounter;
import com.aliyun.odps.sqltask.dependency.MockShenshuClient;
import com.aliyun.odps.sqltask.dependency.SecurityChecker;
import com.aliyun.odps.sqltask.dependency.ShennongCounter;
import com.aliyun.odps.sqltask.dependency.ShenshuClient;
import com.aliyun.odps.sqltask.logging.DummyLogger;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.openservices.ots.OTS;

public class LocalRunGlobalDependencyFactory extends MockGlobalDependencyFactory {

  private Logger logger;
  private MockGlobalFlag globalFlag;
  private ShennongCounter shennongCounter = new MockShennongCounter();
  private ShenshuClient shenshuClient = new MockShenshuClient();


  /**
   * One CFile per factory. Its fetchSelectDescResult reads and optionally deletes local result
   * directories.
   */
  private CFile localRunCFile = new LocalRunCFile();

  private MockPanguFileSystem mockPanguFileSystem = null;


  public LocalRunGlobalDependencyFactory() {
    this.logger = new DummyLogger();
    this.globalFlag = new MockGlobalFlag();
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
    // Unlike the other getters, each call returns a new checker instead of a shared field.
    return new MockSecurityChecker();
  }

  @Override
  public GlobalFlag getGlobalFlag() {
    return globalFlag;
  }

  @Override
  public CFile getCFile() {
    return localRunCFile;
  }

  @Override
  public FileSystem getPanguFileSystem() {
    // Created on the first call with a fresh Configuration and returned unchanged afterwards.
    if (mockPanguFileSystem == null) {
      mockPanguFileSystem = new MockPanguFileSystem();
      mockPanguFileSystem.setConf(new Configuration());
    }
    return this.mockPanguFileSystem;
  }

  @Override
  public OTS getOTS(){
    // Null here, whereas LocalRunDependencyFactory hands out a MockOTS.
    return null;
  }

  @Override
  public ShennongCounter getShennongCounter(){
    return shennongCounter;
  }
}
