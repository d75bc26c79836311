/* Stand-in for the service SDK's misc helpers. */
package com.aliyun.odps.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

public class CommonUtils {
  /** A unique graph task name: a prefix, the time and a random suffix. */
  public static String generateGraphTaskName() {
    return "console_graph_task_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "_"
           + ThreadLocalRandom.current().nextInt(100000);
  }
}
