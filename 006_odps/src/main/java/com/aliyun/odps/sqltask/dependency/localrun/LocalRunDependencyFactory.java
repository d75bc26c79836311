/*
 * Supplies the local-run set of per-task dependencies. Most collaborators are created once per
 * factory, and each getter returns that same object, so state held by the job master or meta
 * client persists across calls. getSqlTaskUtil is the exception and builds a new MockSqlTaskUtil
 * on each call. The session manager, task resource helper, STS fetcher, Nuwa client and cache
 * client getters return null. setMetaDataClient and getShennongCounter throw RuntimeException.
 */
package com.aliyun.odps.sqltask.dependency.localrun;

import com.aliyun.odps.compiler.ConsoleLogger;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.meta.client.CacheClient;
import com.aliyun.odps.sqltask.cache.SessionManager;
import com.aliyun.odps.sqltask.dependency.DependencyFactory;
import com.aliyun.odps.sqltask.dependency.FlightingUtils;
import com.aliyun.odps.sqltask.dependency.JobMaster;
import com.aliyun.odps.sqltask.dependency.MetaDataClient;
import com.aliyun.odps.sqltask.dependency.MockFlightingUtils;
import com.aliyun.odps.sqltask.dependency.MockOTS;
import com.aliyun.odps.sqltask.dependency.MockShennongCounter;
import com.aliyun.odps.sqltask.dependency.MockSqlTaskUtil;
import com.aliyun.odps.sqltask.dependency.NuwaClient;
import com.aliyun.odps.sqltask.dependency.ProjectInfo;
import com.aliyun.odps.sqltask.dependency.ShennongCounter;
import com.aliyun.odps.sqltask.dependency.SqlTaskNativeConnector;
import com.aliyun.odps.sqltask.dependency.SqlTaskUtil;
import com.aliyun.odps.sqltask.dependency.StsTokenFetcher;
import com.aliyun.odps.sqltask.dependency.TaskResourceHelper;
import com.aliyun.openservices.ots.OTS;

public class LocalRunDependencyFactory implements DependencyFactory {

  /**
   * One connector serves every native pointer passed to getSqlTaskNativeConnector.
   */
  private LocalRunSqlTaskConnector sqlTaskConnector = new LocalRunSqlTaskConnector();

  private Logger compilerLogger = new ConsoleLogger();
  private OTS ots = new MockOTS();
  private MockFlightingUtils flightingUtils = new MockFlightingUtils();
  private ProjectInfo projectInfo = new LocalRunProjectInfo();
  private ShennongCounter shennongCounter = new MockShennongCounter();
  /**
   * Shared job master. The action and plan it captures persist between calls made through this
   * factory.
   */
  private JobMaster jobMaster = new LocalRunJobMaster();
  private MetaDataClient metaDataClient = new LocalRunMetaDataClient();

  @Override
  public MetaDataClient getMetaDataClient() {
    return metaDataClient;
  }

  @Override
  public void setMetaDataClient(MetaDataClient metaDataClient){
    // The local meta client is fixed. Any attempt to replace it fails with RuntimeException.
    throw new RuntimeException("Not implemented");
  }

  @Override
  public ProjectInfo getProjectInfo() {
    return projectInfo;
  }

  @Override
  public SqlTaskUtil getSqlTaskUtil(String scratchDir, String queryId, String planId) {
    // A new object per call; the scratch dir, query id and plan id pass straight through.
    return new MockSqlTaskUtil(scratchDir, queryId, planId);
  }

  @Override
  public JobMaster getJobMaster() {
    return jobMaster;
  }

  @Override
  public SessionManager getSessionManager() {
    // Callers receive null here and must handle its absence in local run.
    return null;
  }

  @Override
  public TaskResourceHelper getTaskResourceHelper() {
    return null;
  }

  @Override
  public FlightingUtils getFlightingUtils() {
    return flightingUtils;
  }

  @Override
  public Logger getCompilerLogger() {
    return compilerLogger;
  }

  @Override
  public OTS getOTS() {
    return ots;
  }

  @Override
  public SqlTaskNativeConnector getSqlTaskNativeConnector(long sqlTaskPtr) {
    // The pointer argument is ignored.
    return sqlTaskConnector;
  }

  @Override
  public StsTokenFetcher getStsTokenFetcher(){
    return null;
  }

  @Override
  public ShennongCounter getShennongCounter(){
    // Always throws, whatever the state of the factory.
    throw new RuntimeException("Deprecated");
  }

  @Override
  public NuwaClient getNuwaClient(){ return null; }

  @Override
  public CacheClient getCacheClient(){ return null; }
}
