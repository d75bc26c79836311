/*
 * Runs ReadFileInOtherJarsMR against a freshly created local warehouse and expects exit code 0,
 * then runs ReadFileInOtherJarsUDF locally on two single-value rows, "a" and "b", and expects the
 * result 1L for each row, in that order.
 */
package com.zallavel.job;

import static org.junit.Assert.assertEquals;

import com.aliyun.odps.mapreduce.examples.LocalWarehouse;
import com.aliyun.odps.udf.ExecutionContext;
import com.aliyun.odps.udf.local.FunctionHost;

import java.util.Arrays;

import org.junit.Test;

/** The class-path resource fixtures, read from a MapReduce task and from a UDF. */
public class ReadFileInOtherJarsTest {

  @Test
  public void jobAndUdfReadTheResourcesOfBothPackages() throws Exception {
    LocalWarehouse.create();
    assertEquals(0, LocalWarehouse.main(ReadFileInOtherJarsMR.class));
    assertEquals(Arrays.<Object>asList(1L, 1L),
                 FunctionHost.runUDF(ReadFileInOtherJarsUDF.class, new ExecutionContext("local"),
                                     Arrays.asList(new Object[]{"a"}, new Object[]{"b"})));
  }
}
