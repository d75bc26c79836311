/*
 * Configuration property names kept as string constants, so code reading a Configuration uses one
 * spelling per key. Most keys share the "odps.mapred." prefix, while some reuse Hadoop-style names
 * such as "fs.defaultFS", "dfs.replication" and "io.file.buffer.size". PanguUtils reads
 * FS_PANGU_PREFIX, WORKING_DIR, FUXI_USER_NAME, JOB_ID and the instance stat keys, supplying its
 * own defaults when they are unset.
 */
package com.aliyun.odps.fs.common;

public class ODPS_CONF {
  /**
   * This is the older Hadoop name of the default filesystem key; FS_DEFAULT holds the newer name.
   */
  public static final String FS_DEFAULT_NAME = "fs.default.name";
  public static final String FS_DEFAULT = "fs.defaultFS";
  public static final String FS_PANGU_IMPL = "fs.pangu.impl";
  public static final String FS_HDFS_IMPL = "fs.hdfs.impl";
  /**
   * When this is set to a non-empty value, PanguUtils.getFsPrefix returns it directly and ignores
   * any pangu host in the path.
   */
  public static final String FS_PANGU_PREFIX = "fs.pangu.prefix";
  /**
   * These reuse HDFS key names. PANGU_MIN_REPLICATION below is a separate odps.mapred key.
   */
  public static final String DFS_REPLICATION = "dfs.replication";
  public static final String DFS_BLOCK_SIZE = "dfs.block.size";
  public static final String CAPBILITY_FILE = "pangu.capbility.file";
  public static final String DEFAULT_CAPBILITY_FILE = "job.capabilities";

  // security token
  public static final String PANGU_CAPABILITY = "alsario.security.capability";
  public static final String PANGU_IS_CHECK_ACCESS = "pangu.access.check";

  public static final String PANGU_WRAPHDFS_HOSTS = "odps.mapred.pangu.wraphdfs.hosts";
  public static final String PANGU_MIN_REPLICATION = "odps.mapred.pangu.min.replication";
  public static final String PANGU_DEFAULT_APPNAME = "odps.mapred.pangu.default.appname";
  public static final String PANGU_DEFAULT_PARTNAME = "odps.mapred.pangu.default.partname";
  public static final String SHUFFLE_APPNAME = "odps.mapred.shuffle.appname";
  public static final String SHUFFLE_PARTNAME = "odps.mapred.shuffle.partname";
  public static final String JOB_INSTANCEID = "odps.mapred.job.instanceid";
  /**
   * When this key is unset, PanguUtils.getWorkingDir falls back to "/tmp/" plus the FUXI_USER_NAME
   * value, which itself defaults to "Odps".
   */
  public static final String WORKING_DIR = "odps.mapred.working.dir";

  public final static String SHUFFLE_GROUP_SIZE = "odps.mapred.shuffle.group.size";
  public final static String SHUFFLE_REPLICATION = "odps.mapred.shuffle.replication";

  public static final String FUXI_USER_NAME = "odps.mapred.fuxi.user.name";
  /**
   * PanguUtils.getJobTempPath checks this key first. The static id set through PanguUtils.SetJobId
   * counts only when this key is unset.
   */
  public static final String JOB_ID = "odps.mapred.job.id";
  public static final String JOB_PANGU_DIR = "odps.mapred.job.pangu.dir";
  public static final String TASK_ID = "odps.mapred.task.id";
  public static final String TASK_IS_MAP = "odps.mapred.task.is.map";
  public static final String TASK_PARTITION = "odps.mapred.task.partition";

  public static final String CARRIER_MODE = "odps.mapred.carrier.mode";
  public static final String STREAMLINE_MODE = "odps.mapred.streamline.mode";
  public static final String MAP_SPLIT_FILE = "odps.mapred.split.file";
  public static final String MAP_SPLIT_SCHEMA_FILE = "odps.mapred.split.schema.file";
  public static final String MAP_SPLIT_IDX_FILE = "odps.mapred.split.idx.file";
  public static final String OUTPUT_DESC_FILE = "odps.mapred.output.desc.file";
  public static final String VOLUME_INPUT_DESC_FILE = "odps.mapred.volume.input.desc.file";
  public static final String VOLUME_OUTPUT_DESC_FILE = "odps.mapred.volume.output.desc.file";
  public static final String IO_SORT_SPLILL_PERCENT = "odps.mapred.io.sort.spill.percent";
  public static final String MAP_SORT_CLASS = "odps.mapred.map.sort.class";
  public static final String USE_PANGU_TEMPFILE = "odps.mapred.use.pangu.tmpfile";
  public static final String PANGU_TEMPFILE_GROUP = "odps.mapred.pangu.tempfile.group";
  public static final String LOCAL_DUMP_FILE_BUFFER_SIZE = "odps.mapred.local.dump.buffer.size";
  public static final String IO_MERGE_MAX_BUFFER_SIZE = "odps.mapred.io.merge.max.buffer.size";
  public static final String IO_MERGE_FACTOR = "odps.mapred.io.merge.factor";
  public static final String IO_MERGE_THREADS = "odps.mapred.io.merge.threads";
  public static final String JOB_TRACKER = "odps.mapred.job.tracker";
  public static final String TASK_TIP_ID = "odps.mapred.tip.id";
  public static final String REAL_NO_INPUT = "odps.mapred.real.no.input";
  public static final String IO_COMPRESSION_CODECS = "odps.mapred.io.compression.codecs";
  public static final String COMPRESS_MAP_OUTPUT = "odps.mapred.compress.map.output";
  public static final String MAP_OUTPUT_COMPRESSION_CODEC = "odps.mapred.map.output.compression.codec";
  public static final String NATIVE_LIB = "odps.mapred.native.lib";
  /**
   * This Hadoop-named key has no odps.mapred. prefix, like the fs and dfs keys above.
   */
  public static final String IO_FILE_BUFFER_SIZE = "io.file.buffer.size";
  public static final String MAX_CONTENT_LENGTH_OF_FAILED_RECORD =
      "odps.mapred.max.content.length.of.failed.record";

  /**
   * PanguUtils.getNextCntr reads these record stat keys, defaulting to a base of 1000000 and a
   * factor of 10. Counters below the base are multiplied by the factor, and counters at or above
   * it grow by the base.
   */
  public static final String INSTANCE_RECORD_STAT_BASE = "odps.mapred.instance.record.stat.base";
  public static final String INSTANCE_RECORD_STAT_INCREASE_FACTOR =
      "odps.mapred.instance.record.stat.increase.factor";
  /**
   * These are the memory counterparts, with defaults 10000 and 10, so a counter goes 10 → 100 →
   * 1000 → 10000 → 20000.
   */
  public static final String INSTANCE_MEMORY_STAT_BASE = "odps.mapred.instance.memory.stat.base";
  public static final String INSTANCE_MEMORY_STAT_INCREASE_FACTOR =
      "odps.mapred.instance.memory.stat.increase.factor";

  public static final String MAX_OUTPUT_NUM = "odps.mapred.max.output.num";

  public static final String JOB_OUTPUT_COUNTER_RECORD_BASE_INDEX =
      "odps.mapred.job.output.counter.record.base.index";
  public static final String JOB_OUTPUT_COUNTER_BYTE_BASE_INDEX =
      "odps.mapred.job.output.counter.byte.base.index";
  public static final String JOB_MAX_USER_DEFINED_COUNTERS_NUM =
      "odps.mapred.job.max.user.defined.counters.num";
  public static final String JOB_MAX_USER_DEFINED_COUNTER_LENGTH =
      "odps.mapred.job.max.user.defined.counter.length";


  public static final String MAX_READ_TIMES_PER_RESOURCE = "odps.mapred.max.read.times.per.resource";

  /**
   * pangu file system temporary dir for mapred (each job store their temporary files)
   */
  public static final String PANGU_JOB_TEMP_DIR = "odps.mapred.pangu.job.temp.dir";

  /**
   * user can create temporary files in map/reduce functions
   */
  public static final String ENABLE_USER_TEMPFILE = "odps.mapred.enable.user.tempfile";

  /**
   * the max number of copies for temporary files
   */
  public static final String PANGU_TEMPFILE_MAX_COPY = "odps.mapred.tempfile.max.copy";
}
