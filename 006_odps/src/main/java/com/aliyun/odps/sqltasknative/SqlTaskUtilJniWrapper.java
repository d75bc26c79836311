/*
 * Static native bridge for task work. CreateInstance returns a long handle, which most other calls
 * take as their first argument and which DeleteInstance takes when the instance is done with.
 * Inputs and results travel as strings, some of them JSON by name, or as raw long values.
 */
package com.aliyun.odps.sqltasknative;

public class SqlTaskUtilJniWrapper {

  /**
   * Native methods link by class, name and parameter types, so renaming any of them or changing a
   * parameter breaks the binding unless the native side changes too.
   */
  public static native long CreateInstance(String project, String instanceId, String taskname);

  public static native void DeleteInstance(long instance);

  public static native String getJobPanguPermissions(long instance, String user, String taskName);

  public static native String genSqlSummary(long instance);

  public static native String genJobSummary(long instance, String extendInfoJson);

  /**
   * tableInfoAddr is a second long passed next to the instance handle, along with a resource type
   * string.
   */
  public static native String generateJavaPolicy(long instance, long tableInfoAddr,
                                                 String resourceType);

  public static native String generateJavaPolicy4Volume(long instance, long volumeAddr,
                                                        String volumeType,
                                                        String actionType,
                                                        String extroInfo);

  /**
   * JniCFile sends a SelectDesc here as JSON and expects a JSON array back. The flag asks for the
   * data to be deleted once it has been read.
   */
  public static native String fetchSelectDescResult(String selectDescJson, boolean deleteAfterRead);

  /**
   * JniCFile sends a MergeAction as JSON and parses the returned string as a MergePlan.
   */
  public static native String generateMergePlan(String mergeActionJson);

  public static native String processBuiltinResource(long instance,
                                                     String name,
                                                     String json,
                                                     boolean update);

  /**
   * Takes a file path directly and returns the count as a long, with no instance handle needed.
   */
  public static native long getCFileRecordCount(String path);

  /**
   * 处理volume相关的操作，结果以json字符串返回
   */
  public static native String processVolumes(long instance,
                                             long actionInfo,
                                             String volumeName,
                                             String projectName,
                                             String extraInfo);

  public static native String getVolume(long instance,
                                        String volumeName,
                                        String projectName,
                                        String extraInfo);

  /**
   * Locates a volume partition by volume, project and partition name, with extra info passed as a
   * string.
   */
  public static native String getPartitionLocation(long instance,
                                                   String volumeName,
                                                   String projectName,
                                                   String partition,
                                                   String extraInfo);

  /**
   * Takes the same locating arguments as getPartitionLocation plus a file format and a size, with
   * the size also passed as a string.
   */
  public static native String preparePartitionLocation(long instance,
                                                   String volumeName,
                                                   String projectName,
                                                   String partition,
                                                   String extraInfo,
                                                   String fileFormat,
                                                   String size);
}
