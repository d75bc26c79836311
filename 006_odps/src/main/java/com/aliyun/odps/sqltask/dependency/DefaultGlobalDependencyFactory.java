/*
 * Supplies the server-side implementations of the global dependencies, mostly JNI-backed wrappers.
 * The security checker, CFile and Shennong counter are created on first request and reused by this
 * factory afterwards. The logger, Shenshu client, global flag and health monitor are built anew on
 * every call.
 */
package com.aliyun.odps.sqltask.dependency;

import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.fs.FileSystem;
import com.aliyun.odps.meta.client.jni.PanguFileSystem;
import com.aliyun.odps.sqltask.OdpsSqlTaskException;
import com.aliyun.odps.sqltasknative.JniCFile;
import com.aliyun.odps.sqltasknative.JniGlobalFlag;
import com.aliyun.odps.sqltasknative.JniHealthMonitor;
import com.aliyun.odps.sqltasknative.JniLogger;
import com.aliyun.odps.sqltasknative.JniSecurityChecker;
import com.aliyun.odps.sqltasknative.JniShennongCounter;
import com.aliyun.odps.sqltasknative.JniShenshuClient;
import com.aliyun.openservices.ots.OTS;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class DefaultGlobalDependencyFactory implements GlobalDependencyFactory {
  @Override
  public com.aliyun.odps.sqltask.logging.Logger getLogger() {
    return JniLogger.createLogger();
  }

  @Override
  public ShenshuClient getShenshuClient() {
    return new JniShenshuClient();
  }

  private SecurityChecker securityChecker = null;
  @Override
  public SecurityChecker getSecurityChecker() {
    if (securityChecker == null) {
      securityChecker = new JniSecurityChecker();
    }
    return securityChecker;
  }

  @Override
  public GlobalFlag getGlobalFlag() {
    return new JniGlobalFlag();
  }

  private Logger compilerLogger = null;
  private static final String FS_DEFAULT = "pangu://localcluster";

  private CFile cFile;
  @Override
  public CFile getCFile() {
    if (cFile == null) {
      cFile = new JniCFile();
    }
    return cFile;
  }

  /**
   * Each call builds a fresh configuration that maps the pangu scheme to PanguFileSystem, makes
   * FS_DEFAULT the default file system and turns off the pangu access check. It then asks
   * FileSystem for the instance at that URI.
   */
  @Override
  public FileSystem getPanguFileSystem() {
    Configuration conf = new Configuration();
    conf.setClass("fs.pangu.impl", PanguFileSystem.class, FileSystem.class);
    conf.set("fs.defaultFS", FS_DEFAULT);
    conf.set("pangu.access.check", "false");
    try {
      // An IOException or bad URI is logged with its debug string and rethrown wrapped in
      // OdpsSqlTaskException, so callers only ever see one unchecked type.
      return (PanguFileSystem) FileSystem.get(new URI(FS_DEFAULT), conf);
    } catch (IOException | URISyntaxException e) {
      getLogger().logError(OdpsSqlTaskException.debugString(e));
      throw new OdpsSqlTaskException(e);
    }
  }

  @Override
  public OTS getOTS() {
    // Comes from the process-wide OTSProvider singleton rather than being built here.
    return OTSProvider.getInstance().getOts();
  }

  private JniShennongCounter jniShennongCounter= null;
  @Override
  public ShennongCounter getShennongCounter() {
    if (jniShennongCounter == null) {
      jniShennongCounter = new JniShennongCounter();
    }
    return jniShennongCounter;
  }

  @Override
  public HealthMonitor getHealthMonitor() {
    return new JniHealthMonitor();
  }
}
