/*
 * Runs an external command and collects its exit code and both output streams. Each
 * executeShellCommand variant starts the process and gives one ProcessStreamReader per stream to
 * the shared SqlTaskThreadPool. It then waits for the process to exit and reads the collected text
 * from the futures. executeShellCommandAsync runs the array form on the same pool. Failures to
 * start or wait are returned as retCode -1 with the stack trace in errorMsg, not thrown.
 */
package com.aliyun.odps.sqltask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class ShellExecutor {

  /**
   * On a start or wait failure, stdout and stderr stay null and only retCode and errorMsg are set.
   */
  public static class Result {
    public int retCode;
    public String stdout;
    public String stderr;
    public String errorMsg;
  }

  public static Result executeShellCommand(String cmd) {
    Result ret = new Result();
    try {
      // Runtime.exec(String) splits the command on whitespace and ignores shell quoting, so "ls 'a
      // b'" becomes the three tokens ls, 'a and b'.
      Process  exec = Runtime.getRuntime().exec(cmd);
      // Both streams are drained at the same time, so the child does not block on a full pipe
      // while waitFor is waiting.
      Future<String> stdout = SqlTaskThreadPool.getInstance().submit(new ProcessStreamReader(exec.getInputStream()));
      Future<String> stderr = SqlTaskThreadPool.getInstance().submit(new ProcessStreamReader(exec.getErrorStream()));
      exec.waitFor();
      ret.retCode = exec.exitValue();
      ret.stdout = getFuture(stdout);
      ret.stderr = getFuture(stderr);
    } catch (IOException|InterruptedException e) {
      ret.errorMsg = OdpsSqlTaskException.getStackTraceString(e);
      ret.retCode = -1;
    }
    return ret;
  }

  /**
   * A failed read gives back the exception message, so it shows up as the stream text and is not
   * thrown.
   */
  private static String getFuture(Future<String> future) {
    String t;
    try {
      t = future.get();
    } catch (InterruptedException | ExecutionException e) {
      t = e.getMessage();
    }
    return t;
  }

  /**
   * Each argument goes to ProcessBuilder unchanged, so arguments that contain spaces stay whole.
   */
  public static Result executeShellCommand(String... cmd) {
    Result ret = new Result();
    try {
      Process exec = new ProcessBuilder()
        .command(cmd)
        .start();
      Future<String> stdout = SqlTaskThreadPool.getInstance().submit(new ProcessStreamReader(exec.getInputStream()));
      Future<String> stderr = SqlTaskThreadPool.getInstance().submit(new ProcessStreamReader(exec.getErrorStream()));
      exec.waitFor();
      ret.retCode = exec.exitValue();
      ret.stdout = getFuture(stdout);
      ret.stderr = getFuture(stderr);
    } catch (IOException|InterruptedException e) {
      ret.errorMsg = OdpsSqlTaskException.getStackTraceString(e);
      ret.retCode = -1;
    }
    return ret;
  }

  public static Future<Result> executeShellCommandAsync(String[] cmd) {
    // Returns at once, and the future yields the same Result as the blocking call.
    return SqlTaskThreadPool.getInstance().submit(() -> executeShellCommand(cmd));
  }

  static class ProcessStreamReader implements Callable<String> {
    private final InputStream is;

    public ProcessStreamReader(InputStream is) {
      this.is = is;
    }

    @Override
    public String call() {
      // Each line is followed by "\n", so CRLF output comes back with plain newlines. After a read
      // error the text gathered so far is returned.
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      StringBuilder sb = new StringBuilder();
      String line;
      try {
        while ((line = reader.readLine()) != null) {
          sb.append(line).append("\n");
        }
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        try {
          // The stream is closed in finally, so it is released even after a read error.
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      return sb.toString();
    }
  }

}
