/* Stand-in for built-in SQL functions of the service that the embedded database lacks; LocalSql registers them. */
package com.aliyun.odps.task;

import java.util.concurrent.ThreadLocalRandom;

public class LocalSqlFunctions {

  private LocalSqlFunctions() {
  }

  /** Row sampling: true for about one row in {@code buckets}. */
  public static boolean sample(int buckets) {
    return ThreadLocalRandom.current().nextInt(buckets) == 0;
  }
}
