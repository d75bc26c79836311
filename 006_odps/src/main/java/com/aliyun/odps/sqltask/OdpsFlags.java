/*
 * Holds two sets of setting names: a fixed allow list of keys, and a deny set filled once at class
 * load. The static initializer reads every static String field of the nested constants class by
 * reflection and adds its value, then adds one key by hand. Adding a constant there therefore adds
 * it to the deny set with no other change. A field that cannot be read is printed and skipped, so
 * class loading does not fail.
 */
package com.aliyun.odps.sqltask;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OdpsFlags {
  /**
   * Arrays.asList gives a fixed-size list, so add or remove on it throws
   * UnsupportedOperationException.
   */
  public static List<String> EXTERNAL_WHITE_LIST =
      Arrays.asList(
          "odps.compiler.output.format",
          "odps.compiler.verify",
          "odps.optimizer.cbo",
          "odps.optimizer.cbo.adjust.estimated.parallelism.ratio",
          "odps.optimizer.cbo.estimate.parallelism",
          "odps.optimizer.cbo.freeride.enable",
          "odps.optimizer.cbo.max.estimated.parallelism",
          "odps.optimizer.cbo.min.estimated.parallelism",
          "odps.optimizer.cbo.parallelism.ratio",
          "odps.optimizer.cbo.rexnode.component.max",
          "odps.optimizer.hbo.plan.v2",
          "odps.sql.collect.real.cu",
          "odps.sql.debug",
          "odps.sql.drop.ignorenonexistent",
          "odps.sql.executionengine.batch.rowcount",
          "odps.sql.executionengine.enable.udtf.memoryquota",
          "odps.sql.executionengine.join.dump.threshold",
          "odps.sql.frame.reserve.memory.ratio",
          "odps.sql.joiner.cpu",
          "odps.sql.mapjoin.memory.max",
          "odps.sql.mapper.cpu",
          "odps.sql.mapper.ideal.split.size",
          "odps.sql.playback.original.instanceid",
          "odps.sql.reducer.cpu",
          "odps.sql.reshuffle.dynamicpt",
          "odps.sql.script.name",
          "odps.sql.semijoin.conservative",
          "odps.task.merge.enabled");

  /**
   * Filled only by the static block below; as a HashSet, a name that appears twice is kept once.
   */
  public static Set<String> ALWAYS_SESSION_DENY_FLAGS = new HashSet<>();

  static {
    for (Field f : InternalFlags.class.getDeclaredFields()) {
      // The type and static checks keep only static String constants, so any other field the
      // nested class has is ignored.
      if (f.getType() == String.class && Modifier.isStatic(f.getModifiers())) {
        try {
          // For a static field the object passed to get is ignored, so passing the class works;
          // the value read is the constant, for example odps.sql.udf.strict.mode.
          ALWAYS_SESSION_DENY_FLAGS.add((String) f.get(InternalFlags.class));
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        }
      }
    }
    // Added directly because it is not one of the nested constants.
    ALWAYS_SESSION_DENY_FLAGS.add("internal.odps.sql.count.local");
  }

  /**
   * Each static String here becomes a deny-set entry through reflection, so renaming a field
   * changes nothing, but changing its value changes what is denied.
   */
  public class InternalFlags {
    public static final String current_project_creation_time = "current_project_creation_time";

    public static final String ODPS_MAX_PARTITION = "odps.metastore.partitions.max";
    public static final String ODPS_SQL_REDUCER_INSTANCES_MAX = "odps.sql.reducer.instances.max";
    public static final String ODPS_SQL_MAPPER_MEMORY_MAX = "odps.sql.mapper.memory.max";
    public static final String ODPS_SQL_REDUCER_MEMORY_MAX = "odps.sql.reducer.memory.max";
    public static final String ODPS_SQL_JOINER_MEMORY_MAX = "odps.sql.joiner.memory.max";
    public static final String ODPS_SQL_UDF_STRICT_MODE = "odps.sql.udf.strict.mode";
  }
}
