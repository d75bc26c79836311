package com.aliyun.odps.compiler.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs an outside program, collecting its standard output and error, with a time limit.
 */
public class ExternalProcess {

  private int exitValue;
  private String stdOut;
  private String stdErr;

  /**
   * Drains one output stream on its own thread so that a full pipe cannot block the child process.
   * It is a daemon thread, so a stuck read never keeps the JVM alive.
   */
  private static class OutputSink extends Thread {
    final InputStream is;
    final ByteArrayOutputStream buf = new ByteArrayOutputStream();

    OutputSink(InputStream is) {
      this.is = is;
      setDaemon(true);
    }

    @Override
    public void run() {
      byte[] b = new byte[8192];
      try {
        // Stops at end of stream (-1). With a non-empty buffer, read does not return 0.
        for (int n; (n = is.read(b)) > 0; ) {
          buf.write(b, 0, n);
        }
      } catch (IOException e) {
        // the stream closes when the process is killed
      }
    }

    /**
     * Waits at most one second for draining to finish. Output still arriving after that is not
     * included.
     */
    String getResult() throws InterruptedException {
      join(1000);
      return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Starts the command (program and arguments) with extra environment variables, waits at most
   * timeoutMs milliseconds (0 or less: no limit) and appends the command line to cmdLog when
   * given. A process that runs over the limit is killed and its exit value is -1.
   */
  public void exec(List<String> commands, Map<String, String> env, long timeoutMs,
                   File workingDir, StringBuilder cmdLog)
      throws IOException, InterruptedException {
    if (cmdLog != null) {
      // Program and arguments are joined by single spaces with no quoting, so the log line is for
      // reading only.
      cmdLog.append(String.join(" ", commands));
    }
    ProcessBuilder pb = new ProcessBuilder(commands);
    if (workingDir != null) {
      pb.directory(workingDir);
    }
    if (env != null) {
      pb.environment().putAll(env);
    }
    Process process = pb.start();
    // Both streams are drained from the start, before waiting, so a process that writes a lot
    // cannot stall on a full pipe.
    OutputSink err = new OutputSink(process.getErrorStream());
    OutputSink out = new OutputSink(process.getInputStream());
    err.start();
    out.start();
    if (timeoutMs > 0) {
      if (process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
        exitValue = process.exitValue();
      } else {
        // Waits until the kill completes so the streams reach their end before being collected.
        process.destroyForcibly().waitFor();
        exitValue = -1;
      }
    } else {
      exitValue = process.waitFor();
    }
    stdErr = err.getResult();
    stdOut = out.getResult();
    // Keeps any error output the killed process wrote. The timeout text is used only when there
    // was none.
    if (exitValue == -1 && timeoutMs > 0 && stdErr.isEmpty()) {
      stdErr = "process timed out after " + timeoutMs + " ms";
    }
  }

  public int getExitValue() {
    return exitValue;
  }

  public String getOutput() {
    return stdOut;
  }

  public String getErrorOutput() {
    return stdErr;
  }
}
