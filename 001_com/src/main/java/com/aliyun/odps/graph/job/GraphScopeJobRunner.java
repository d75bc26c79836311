/*
 * Submits a GraphScope job as a Cupid Kubernetes cluster and returns a handle for tracking it.
 * submit takes login details from JVM system properties and the submit project, task version and
 * cluster from the job configuration. It installs a CupidConf as the session-wide Cupid
 * configuration, then calls startGraphScopeJob. That method copies each Cupid key set in the job
 * configuration into a task map and submits the cluster. The instance field is written by
 * startGraphScopeJob and read afterwards by submit, so the two steps must run in that order.
 */
package com.aliyun.odps.graph.job;

import static com.aliyun.odps.graph.utils.GraphScopeConstants.*;

import com.aliyun.odps.Instance;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.conf.Configured;
import com.aliyun.odps.cupid.CupidConf;
import com.aliyun.odps.cupid.CupidSession;
import com.aliyun.odps.cupid.requestcupid.CreateK8sClusterUtil;
import com.aliyun.odps.cupid.requestcupid.SubmitJobUtil;
import com.aliyun.odps.mapred.RunningJob;
import com.aliyun.odps.mapred.conf.SessionState;
import com.aliyun.odps.task.GraphTask;

import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GraphScopeJobRunner extends Configured implements JobRunner {

  /**
   * Set by startGraphScopeJob; stays null until submit reaches cluster submission.
   */
  private Instance instance;

  /**
   * Off by default; when true, the log view link is written to standard error once the cluster is
   * submitted.
   */
  private boolean printLogView = false;

  public GraphScopeJobRunner() {
    super();
  }

  @Override
  public RunningJob submit() throws OdpsException {
    Properties prop = System.getProperties();
    Configuration jobConf = getConf();

    // Credentials, endpoint and project come from JVM system properties, not the job
    // configuration; if any one is missing, submit stops before any Cupid setup.
    String odpsId = prop.getProperty(ODPS_ACCESS_ID);
    String odpsKey = prop.getProperty(ODPS_ACCESS_KEY);
    String endpoint = prop.getProperty(ODPS_END_POINT);
    String project = prop.getProperty(ODPS_PROJECT_NAME);
    if (odpsId == null || odpsKey == null || endpoint == null
        || project == null) {
      throw new OdpsException("Can not find login info");
    }
    // Keeps the CupidConf logger's current level so it can be put back once the session
    // configuration is installed, muting that logger meanwhile.
    Level confLevel = Logger.getLogger(CupidConf.class).getLevel();
    Logger.getLogger(CupidConf.class).setLevel(Level.OFF);
    CupidConf cupidConf = new CupidConf();
    // The submit project from the job configuration replaces the login project for Cupid, while
    // the login id, key and endpoint are reused with it; without a submit project, submission
    // stops here.
    if (jobConf.get(GS_SUBMIT_PROJECT) != null) {
      String submitProject = jobConf.get(GS_SUBMIT_PROJECT);
      cupidConf.set(ODPS_PROJECT_NAME, submitProject);
      cupidConf.set(ODPS_ACCESS_ID, odpsId);
      cupidConf.set(ODPS_ACCESS_KEY, odpsKey);
      cupidConf.set(ODPS_END_POINT, endpoint);
    } else {
      throw new OdpsException("Can not find value of "
          + GS_SUBMIT_PROJECT);
    }
    // Optional: the GraphScope-specific major version is copied under the generic task major
    // version key.
    if (jobConf.get(ODPS_GS_TASK_MAJOR_VERSION) != null) {
      cupidConf.set(
          ODPS_TASK_MAJOR_VERSION,
          jobConf.get(ODPS_GS_TASK_MAJOR_VERSION));
    }
    // Optional: the cluster name becomes the Cupid running cluster; when unset, the key is left
    // out of the CupidConf.
    if (jobConf.get(GS_CLUSTER) != null) {
      cupidConf.set(ODPS_CUPID_TASK_RUNNING_CLUSTER,
          jobConf.get(GS_CLUSTER));
    }
    // startGraphScopeJob reads the session through CupidSession.get(), which runs after this call.
    CupidSession.setConf(cupidConf);
    Logger.getLogger(CupidConf.class).setLevel(confLevel);

    // Any failure in cluster submission, checked or unchecked, reaches the caller wrapped in
    // OdpsException.
    try {
      startGraphScopeJob();
    } catch (Exception e) {
      throw new OdpsException(e);
    }

    // The returned job pairs a new GraphTask with the instance stored by startGraphScopeJob and a
    // proxy endpoint that falls back to DEFAULT_EXTENSIVE_DOMAIN_NAME when unset.
    GraphTask task = new GraphTask("graphscope_graph_task");
    String cupidProxyEndpoint = getConf().get(
        ODPS_CUPID_PROXY_ENDPOINT, DEFAULT_EXTENSIVE_DOMAIN_NAME);
    GraphScopeRunningJob rJob = new GraphScopeRunningJob(
        task, instance, cupidProxyEndpoint);
    return rJob;
    
  }

  /**
   * Builds the Cupid task map from the job configuration and submits the cluster, storing the
   * resulting instance in the field. Only keys set in the configuration are copied; unset ones are
   * left out of the map rather than put with null.
   */
  private void startGraphScopeJob() throws OdpsException {
    HashMap<String, String> cupidTaskConf = new HashMap<String, String>();
    Configuration jobConf = getConf();
    if (jobConf.get(ODPS_CUPID_KUBE_MASTER_MODE) != null) {
      cupidTaskConf.put(ODPS_CUPID_KUBE_MASTER_MODE,
          jobConf.get(ODPS_CUPID_KUBE_MASTER_MODE));
    }
    // GraphScope-named keys are renamed to their Cupid counterparts; for example, a value set
    // under graphscope.worker.virtual.resource goes into the map under
    // odps.cupid.worker.virtual.resource.
    if (jobConf.get(GS_WORKER_VIRTUAL_RESOURCE) != null) {
      cupidTaskConf.put(ODPS_CUPID_WORKER_VIRTUAL_RESOURCE,
          jobConf.get(GS_WORKER_VIRTUAL_RESOURCE));
    }
    if (jobConf.get(GS_MASTER_VIRTUAL_RESOURCE) != null) {
      cupidTaskConf.put(ODPS_CUPID_MASTER_VIRTUAL_RESOURCE,
          jobConf.get(GS_MASTER_VIRTUAL_RESOURCE));
    }
    if (jobConf.get(GS_CONTAINER_NODE_LABEL) != null) {
      cupidTaskConf.put(ODPS_CUPID_CONTAINER_NODE_LABEL,
          jobConf.get(GS_CONTAINER_NODE_LABEL));
    }
    if (jobConf.get(GS_AM_IMAGE_ENTRY) != null) {
      cupidTaskConf.put(ODPS_CUPID_KUBE_APPMASTER_CMD,
          jobConf.get(GS_AM_IMAGE_ENTRY));
    }
    if (jobConf.get(GS_AM_IMAGE) != null) {
      cupidTaskConf.put(ODPS_CUPID_KUBE_APPMASTER_IMAGE,
          jobConf.get(GS_AM_IMAGE));
    }
    // The channel pipe, handler, async start and timeout keys carry the same name on both sides,
    // so these values are copied unchanged.
    if (jobConf.get(ODPS_CUPID_CHANNEL_SERVER_READ_PIPE_NUM) != null) {
      cupidTaskConf.put(ODPS_CUPID_CHANNEL_SERVER_READ_PIPE_NUM,
          jobConf.get(ODPS_CUPID_CHANNEL_SERVER_READ_PIPE_NUM));
    }
    if (jobConf.get(ODPS_CUPID_CHANNEL_SERVER_WRITE_PIPE_NUM) != null) {
      cupidTaskConf.put(ODPS_CUPID_CHANNEL_SERVER_WRITE_PIPE_NUM,
          jobConf.get(ODPS_CUPID_CHANNEL_SERVER_WRITE_PIPE_NUM));
    }
    if (jobConf.get(ODPS_CUPID_CHANNEL_CLIENT_READ_PIPE_NUM) != null) {
      cupidTaskConf.put(ODPS_CUPID_CHANNEL_CLIENT_READ_PIPE_NUM,
          jobConf.get(ODPS_CUPID_CHANNEL_CLIENT_READ_PIPE_NUM));
    }
    if (jobConf.get(ODPS_CUPID_CHANNEL_CLIENT_WRITE_PIPE_NUM) != null) {
      cupidTaskConf.put(ODPS_CUPID_CHANNEL_CLIENT_WRITE_PIPE_NUM,
          jobConf.get(ODPS_CUPID_CHANNEL_CLIENT_WRITE_PIPE_NUM));
    }
    if (jobConf.get(ODPS_CHANNEL_STREAM_HANDLER_NUM) != null) {
      cupidTaskConf.put(ODPS_CHANNEL_STREAM_HANDLER_NUM,
          jobConf.get(ODPS_CHANNEL_STREAM_HANDLER_NUM));
    }
    if (jobConf.get(ODPS_CUPID_KUBE_CHANNEL_START_ASYNC) != null) {
      cupidTaskConf.put(ODPS_CUPID_KUBE_CHANNEL_START_ASYNC,
          jobConf.get(ODPS_CUPID_KUBE_CHANNEL_START_ASYNC));
    }
    if(jobConf.get(ODPS_CUPID_CHANNEL_INIT_TIMEOUT_SECONDS) != null) {
      cupidTaskConf.put(ODPS_CUPID_CHANNEL_INIT_TIMEOUT_SECONDS, 
          jobConf.get(ODPS_CUPID_CHANNEL_INIT_TIMEOUT_SECONDS));
    }
    if (jobConf.get(ODPS_CUPID_RESOURCES) != null) {
      cupidTaskConf.put(ODPS_CUPID_RESOURCES,
          jobConf.get(ODPS_CUPID_RESOURCES));
    }
    if (jobConf.get(ODPS_CUPID_KUBE_APPMASTER_ARGS) != null) {
      cupidTaskConf.put(ODPS_CUPID_KUBE_APPMASTER_ARGS, 
          jobConf.get(ODPS_CUPID_KUBE_APPMASTER_ARGS));
    }
        
    // Saves the levels of both utility loggers and mutes them for the length of the submission.
    Level clusterLevel = Logger.getLogger(CreateK8sClusterUtil.class).getLevel();
    Level jobLevel = Logger.getLogger(SubmitJobUtil.class).getLevel();
    Logger.getLogger(CreateK8sClusterUtil.class).setLevel(Level.OFF);
    Logger.getLogger(SubmitJobUtil.class).setLevel(Level.OFF);
    try {
      instance = CreateK8sClusterUtil.submitCluster(cupidTaskConf,
          CupidSession.get());
      // Prints the log view only if setIfPrintLogview(true) was called before submit.
      printLogViewIfNecessary(instance);
    } catch (Exception e) {
      // Puts the saved levels back on the failure path too, before the error is wrapped and
      // rethrown.
      Logger.getLogger(CreateK8sClusterUtil.class).setLevel(clusterLevel);
      Logger.getLogger(SubmitJobUtil.class).setLevel(jobLevel);
      throw new OdpsException(e);
    }
    Logger.getLogger(CreateK8sClusterUtil.class).setLevel(clusterLevel);
    Logger.getLogger(SubmitJobUtil.class).setLevel(jobLevel);
  }

  /**
   * Takes effect only if called before submit, since the log view is printed during cluster
   * submission.
   */
  public void setIfPrintLogview(boolean ifPrintLogview) {
    printLogView = ifPrintLogview;
  }

  private void printLogViewIfNecessary(Instance instance) {
    if (printLogView) {
      try {
        // The link is generated for 7 * 24 = 168 hours, one week, and goes to standard error; any
        // failure here is swallowed so it cannot fail the submission.
        String log = SessionState.get().getOdps().logview()
            .generateLogView(instance, 7 * 24);
        System.err.println(log);
      } catch (Exception e) {
        // printing the log view is best effort
      }
    }
  }

}
