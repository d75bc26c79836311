/*
 * Runs the resource-loading checks inside a UDF at most once per instance, and returns 1 for every
 * row.
 */
package com.zallavel.job;

import com.aliyun.odps.udf.UDF;

import java.io.IOException;

public class ReadFileInOtherJarsUDF extends UDF {
  private boolean processed = false;
  public Long evaluate(String key) throws IOException {
    //Prevent from duplicately processing
    if (!processed) {
      // Set before the checks run, so a failed first attempt is not retried on later rows.
      processed = true;
      try {
        ReadFileInOtherJars.testRead();
      } catch (IOException ex) {
        ex.printStackTrace();
        throw new RuntimeException(ex.getMessage());
      }
    }
    return 1L;
  }
}
