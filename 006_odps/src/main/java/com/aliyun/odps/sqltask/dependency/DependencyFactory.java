package com.aliyun.odps.sqltask.dependency;

import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.meta.client.CacheClient;
import com.aliyun.odps.sqltask.cache.SessionManager;
import com.aliyun.openservices.ots.OTS;

/**
 * Lists the per-task services a task needs: metadata access, project info, job master, sessions,
 * resources, flighting, logging, OTS, native connector, STS tokens, counters and the metastore
 * cache client. getSqlTaskUtil is keyed by job, user and project, and setMetaDataClient lets the
 * metadata client be swapped.
 */
public interface DependencyFactory {

  MetaDataClient getMetaDataClient();

  void setMetaDataClient(MetaDataClient client);

  ProjectInfo getProjectInfo();

  SqlTaskUtil getSqlTaskUtil(String jobId, String user, String projectName);

  JobMaster getJobMaster();

  SessionManager getSessionManager();

  TaskResourceHelper getTaskResourceHelper();

  FlightingUtils getFlightingUtils();

  Logger getCompilerLogger();

  OTS getOTS();

  SqlTaskNativeConnector getSqlTaskNativeConnector(long address);

  StsTokenFetcher getStsTokenFetcher();

  @Deprecated
  ShennongCounter getShennongCounter();

  NuwaClient getNuwaClient();

  /**
   * Return the meta-store cache client.
   */
  CacheClient getCacheClient();
}
