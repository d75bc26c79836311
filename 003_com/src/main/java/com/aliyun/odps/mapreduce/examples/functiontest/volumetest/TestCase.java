/*
 * Defines the run contract every volume case implements, plus the shared default volume and
 * partition names.
 */
package com.aliyun.odps.mapreduce.examples.functiontest.volumetest;

/**
 * function test for volume
 */
public interface TestCase {

  public static final String defaultVolume = "test_volume";

  public static final String defaultPartition = "partition";

  public Result run();

}
