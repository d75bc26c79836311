package com.aliyun.odps.sqltask.dependency;

/**
 * Submits external jobs and dumps their status.
 */
public interface JobMaster {
  final static String DATA_CACHE_PVC_FAIL_FLAG = "[DATA_CACHE_PVC_FAIL_FLAG]";
  /**
   * Zero here is a fixed constant shared by implementations. Changing it affects every caller.
   */
  final static int TIMEOUT = 0;
  final static int RETRY_COUNT = 5;
  final static String NUWA_ADDR_HEADER = "nuwa://";
  final static String DEFAULT_FUXI_MASTER_NAME = "/sys/fuxi/master/ForChildMaster";
  final static String kFuxiMasterForClient = "/sys/fuxi/master/ForClient";
  final static String INSTANCE_PROFILE_PANGU = "pangu://localcluster";

  // submit job
  String submitJob(String customJobScript, String customJobName, String jobSuffix,
                          String namespace);

  void getJobDetailStatusAndDump(
      String clientUri, boolean quiet, boolean verbose, String path);

  void registerListener(String accessName);

  /**
   * The mock overrides this with different parameter names but the same types and order.
   */
  String prepareDistributedCache(String accessName, String suffix, int bufferSize, boolean useCache);
}
