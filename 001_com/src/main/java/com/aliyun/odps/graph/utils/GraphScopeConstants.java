/*
 * Collects the string keys and default values shared by the GraphScope job code: login and
 * endpoint settings, Cupid task settings, GraphScope job settings, and some numeric defaults and
 * labels. The runner reads graphscope.* keys from the job configuration and writes most of them
 * back under an odps.cupid.* key. It reads and writes the channel keys under one unchanged name.
 * Keeping each string here lets the code that sets a value and the code that reads it use the same
 * key.
 */
package com.aliyun.odps.graph.utils;

public class GraphScopeConstants {
  /**
   * The runner reads these four from JVM system properties, and ODPS_PROJECT_NAME is also the key
   * under which the submit project goes into the CupidConf.
   */
  public static final String ODPS_ACCESS_ID = "odps.access.id";
  public static final String ODPS_ACCESS_KEY = "odps.access.key";
  public static final String ODPS_END_POINT = "odps.end.point";
  public static final String ODPS_PROJECT_NAME = "odps.project.name";
  public static final String COM_ALIYUN_BIZ_ID = "com.aliyun.biz_id";
  /**
   * Fallback proxy endpoint used when odps.cupid.proxy.end.point is not set in the job
   * configuration.
   */
  public static final String DEFAULT_EXTENSIVE_DOMAIN_NAME = "cupid.proxy.example";
  public static final int DEFAULT_EXPIRED_HOURS = 24;

  public static final String ODPS_EXEC_CONTEXT_FILE = "odps.exec.context.file";
  public static final String ODPS_GRAPHSCOPE_PROPERTIES = "odps.graph.flighting.properties";
  public static final String GRAPHSCOPE_ENABLE = "graphscope.enable";
  public static final String GRAPHSCOPE_MODE = "graphscope.mode";

  public static final String ODPS_CACHE_RESOURCES = "odps.cache.resources";
  public static final String ODPS_CLASSPATH_RESOURCES = "odps.classpath.resources";

  public static final String ODPS_TASK_MAJOR_VERSION = "odps.task.major.version";
  /**
   * Job configuration key whose value the runner copies under ODPS_TASK_MAJOR_VERSION.
   */
  public static final String ODPS_GS_TASK_MAJOR_VERSION = "odps.graphscope.task.major.version";
  public static final String ODPS_CUPID_TASK_RUNNING_CLUSTER = "odps.cupid.task.running.cluster";
  public static final String ODPS_CUPID_RESOURCES = "odps.cupid.resources";
  public static final String ODPS_CUPID_WORKER_VIRTUAL_RESOURCE = "odps.cupid.worker.virtual.resource";
  public static final String ODPS_CUPID_MASTER_VIRTUAL_RESOURCE = "odps.cupid.master.virtual.resource";
  public static final String ODPS_CUPID_CONTAINER_NODE_LABEL = "odps.cupid.container.node.label";
  public static final String ODPS_CUPID_PROXY_ENDPOINT = "odps.cupid.proxy.end.point";

  /**
   * Channel tuning keys; the runner reads and writes each under the same string.
   */
  public static final String ODPS_CUPID_CHANNEL_SERVER_READ_PIPE_NUM = "odps.cupid.channel.server.read.pipe.num";
  public static final String ODPS_CUPID_CHANNEL_SERVER_WRITE_PIPE_NUM = "odps.cupid.channel.server.write.pipe.num";
  public static final String ODPS_CUPID_CHANNEL_CLIENT_READ_PIPE_NUM = "odps.cupid.channel.client.read.pipe.num";
  public static final String ODPS_CUPID_CHANNEL_CLIENT_WRITE_PIPE_NUM = "odps.cupid.channel.client.write.pipe.num";
  /**
   * Unlike its neighbours, this key's value has no odps. prefix, although the constant name has
   * one.
   */
  public static final String ODPS_CHANNEL_STREAM_HANDLER_NUM = "cupid.channel.stream.handler.num";
  public static final String ODPS_CUPID_KUBE_CHANNEL_START_ASYNC = "odps.cupid.kube.channel.start.async";
  public static final String ODPS_CUPID_CHANNEL_INIT_TIMEOUT_SECONDS = "odps.cupid.channel.init.timeout.seconds";

  /**
   * Kubernetes master and app master keys; GS_AM_IMAGE and GS_AM_IMAGE_ENTRY are copied onto the
   * image and cmd keys, while the mode and args keys pass through under their own names.
   */
  public static final String ODPS_CUPID_KUBE_MASTER_MODE = "odps.cupid.kube.master.mode";
  public static final String ODPS_CUPID_KUBE_APPMASTER_IMAGE = "odps.cupid.kube.appmaster.image";
  public static final String ODPS_CUPID_KUBE_APPMASTER_CMD = "odps.cupid.kube.appmaster.cmd";
  public static final String ODPS_CUPID_KUBE_APPMASTER_ARGS = "odps.cupid.kube.appmaster.args";

  /**
   * GraphScope-side job configuration keys; among those the runner reads, GS_SUBMIT_PROJECT is the
   * only one it requires.
   */
  public static final String GS_SUBMIT_PROJECT = "graphscope.submit.project";
  public static final String GS_AM_IMAGE = "graphscope.am.image";
  public static final String GS_WORKER_IMAGE = "graphscope.prod.image";
  public static final String GS_CLUSTER = "graphscope.cluster";
  public static final String GS_CONTAINER_NODE_LABEL = "graphscope.container.node.label";
  public static final String GS_MASTER_VIRTUAL_RESOURCE = "graphscope.master.virtual.resource";
  public static final String GS_WORKER_VIRTUAL_RESOURCE = "graphscope.worker.virtual.resource";
  public static final String GS_AM_IMAGE_ENTRY = "graphscope.am.image.entrypoint";
  public static final String GS_WORKER_NUMBER = "graphscope.worker.num";
  public static final String GS_CONTAINER_NUMBER = "graphscope.container.num";
  /**
   * These four use short underscore names, not the dotted form of the configuration keys above.
   */
  public static final String GS_USER_RESOURCE = "gs_user_resource";
  public static final String GS_JOBCONF_SERIALIZE = "gs_job_conf";
  public static final String GS_ODPS_INSTANCE = "odps_instance";
  public static final String GS_RUNNING_MODE = "gs_running_mode";

  public static final String GS_CONTAINER_CPU = "graphscope.container.cpu";
  public static final String GS_CONTAINER_MEMORY = "graphscope.container.memory";

  public static final double GS_DEFAULT_SPLIT_SLOT_DEFAULT = 0.2;
  public static final int GS_DEFAULT_WORKER_CPU_DEFAULT = 200;
  public static final int GS_DEFAULT_WORKER_MEM_DEFAULT = 4096;

  /**
   * Three fixed labels kept as plain strings.
   */
  public static final String ODPS_GRAPH_ONLY = "OdpsGraphOnly";
  public static final String GRAPHSCOPE_SHADOW = "GraphScopeShadow";
  public static final String GRAPHSCOPE_ONLY = "GraphScopeOnly";

  public static final String CUPID_RESOURCE_CPU_KEY = "CPU_S20";
  public static final String CUPID_RESOURCE_MEM_KEY = "Memory_S20";
}
