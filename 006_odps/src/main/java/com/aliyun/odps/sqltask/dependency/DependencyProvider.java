/*
 * Holds the process's chosen GlobalDependencyFactory and forwards every lookup to it, except the
 * logger, which comes straight from SqlTaskLogger. init must run before any lookup. It keeps a
 * main factory and, when the context says local run, a separate local-run factory. The context's
 * local-run flag decides on each call which one answers, and neither is replaced once set.
 */
package com.aliyun.odps.sqltask.dependency;

import com.aliyun.odps.fs.FileSystem;
import com.aliyun.odps.sqltask.OdpsSqlTaskException;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.cupid.CupidGlobalDependencyFactory;
import com.aliyun.odps.sqltask.dependency.localrun.LocalRunGlobalDependencyFactory;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.logging.SqlTaskLogger;
import com.aliyun.openservices.ots.OTS;

public class DependencyProvider implements GlobalDependencyFactory {
  private transient static DependencyProvider instance;
  private transient static DependencyProvider localRunInstance;
  private GlobalDependencyFactory dependencyFactory;

  public DependencyProvider() {}

  /**
   * Throws OdpsSqlTaskException when the factory for the current mode was never set up, e.g. local
   * run is on but no init ran while it was on.
   */
  public static GlobalDependencyFactory getDependencyFactory() {
    if (!Context.getInstance().isLocalRun()) {
      if (instance == null) {
        throw new OdpsSqlTaskException("DependencyProvider didn't initialized!");
      }
      return instance.dependencyFactory;
    } else {
      if (localRunInstance == null) {
        throw new OdpsSqlTaskException("DependencyProvider didn't initialized!");
      }
      return localRunInstance.dependencyFactory;
    }
  }

  /**
   * Only the first call picks the mode, so a later init(MOCK) after init(SERVER) keeps the default
   * factory. SERVER and LOCALRUN both take the default branch, so the local-run factory depends on
   * the context flag, not on this argument.
   */
  public static void init(Mode mode) {
    if (instance == null) {
      synchronized (DependencyProvider.class) {
        if (instance == null) {
          instance = new DependencyProvider();
          switch (mode) {
            case MOCK:
              instance.dependencyFactory = new MockGlobalDependencyFactory();
              break;
            case CUPID:
              instance.dependencyFactory = new CupidGlobalDependencyFactory();
              break;
            default:
              instance.dependencyFactory = new DefaultGlobalDependencyFactory();
              break;
          }
        }
      }
    }

    // Checked on every call, so any init made while the context reports local run adds the
    // local-run factory, even when the main instance already exists.
    if (Context.getInstance().isLocalRun() && localRunInstance == null) {
      synchronized (DependencyProvider.class) {
        if (localRunInstance == null) {
          localRunInstance = new DependencyProvider();
          localRunInstance.dependencyFactory = new LocalRunGlobalDependencyFactory();
        }
      }
    }
  }

  public enum Mode {
    SERVER,
    MOCK,
    LOCALRUN,
    CUPID,
  }

  @Override
  public Logger getLogger() {
    return SqlTaskLogger.getLogger();
  }

  @Override
  public ShenshuClient getShenshuClient() {
    return getDependencyFactory().getShenshuClient();
  }

  @Override
  public SecurityChecker getSecurityChecker() {
    return getDependencyFactory().getSecurityChecker();
  }

  @Override
  public GlobalFlag getGlobalFlag() {
    return getDependencyFactory().getGlobalFlag();
  }

  @Override
  public CFile getCFile() {
    return getDependencyFactory().getCFile();
  }

  @Override
  public FileSystem getPanguFileSystem() {
    return getDependencyFactory().getPanguFileSystem();
  }

  @Override
  public OTS getOTS() {
    return getDependencyFactory().getOTS();
  }

  @Override
  public ShennongCounter getShennongCounter() {
    return getDependencyFactory().getShennongCounter();
  }

  @Override
  public HealthMonitor getHealthMonitor() {
    return getDependencyFactory().getHealthMonitor();
  }
}
