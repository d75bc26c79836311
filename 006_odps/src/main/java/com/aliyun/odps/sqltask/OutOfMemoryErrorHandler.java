/*
 * Checks a caught Throwable and stops the JVM with exit code 1 when it is an OutOfMemoryError
 * whose message is exactly the GC overhead text, first printing the stack trace to stdout. Other
 * errors, including heap space errors, return normally. If the check itself runs out of memory,
 * the catch takes the same print-and-exit path.
 */
package com.aliyun.odps.sqltask;

public class OutOfMemoryErrorHandler {

  public static final String JAVA_HEAP_SPACE = "Java heap space";
  public static final String GC_OVERHEAD_LIMIT_EXCEEDED = "GC overhead limit exceeded";
  public static final String OUT_OF_MEMORY_ERROR_CAUGHT_GOING_TO_SUICIDE = "OutOfMemoryError caught, going to suicide. ";

  // 检查 Java 进程中 OutOfMemory 的错误, 其中 GC OverHead 无法恢复, 需要退出.
  public static void checkOutOfMemoryError(Throwable t) {
    try {
      if (t instanceof OutOfMemoryError) {
        OutOfMemoryError e = (OutOfMemoryError) t;
        String message = e.getMessage();

        // Calling equals on the constant handles a null message without throwing.
        if (GC_OVERHEAD_LIMIT_EXCEEDED.equals(message)) {
          System.out.println(OUT_OF_MEMORY_ERROR_CAUGHT_GOING_TO_SUICIDE + OdpsSqlTaskException.getStackTraceString(e));
          // Flushing before System.exit makes sure the printed trace is written out before the
          // process stops.
          System.out.flush();
          System.exit(1);
        }
      }
    } catch (OutOfMemoryError e) {
      System.out.println(OUT_OF_MEMORY_ERROR_CAUGHT_GOING_TO_SUICIDE + OdpsSqlTaskException.getStackTraceString(e));
      System.out.flush();
      System.exit(1);
    }

  }

}
