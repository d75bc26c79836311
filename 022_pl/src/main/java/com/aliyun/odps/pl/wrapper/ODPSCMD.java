/*
 * Runs queries and reads tables through the command-line client at option.clientPath, launching
 * one child process per call. executeQuery and readTable both build their argument array in
 * getCmdArray and run it through systemExec. systemExec drains stdout and stderr, waits for the
 * exit code, and raises WrapperException on failure. readTable also turns the captured stdout into
 * rows with a CSV parser. The ClientOption is only read, never changed.
 */
package com.aliyun.odps.pl.wrapper;

import au.com.bytecode.opencsv.CSVReader;

import com.aliyun.odps.pl.common.WrapperException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ODPSCMD implements ClientInterface {
  private static Log LOG = LogFactory.getLog("wrapper.ODPSCMD");

  ClientOption option;

  public ODPSCMD(ClientOption option) {
    this.option = option;
  }

  public void executeQuery(String query) throws WrapperException {
    executeQuery(query, false);
  }

  public void executeQuery(String query, boolean returnOutput) throws WrapperException {
    LOG.info("excute query: " + query);

    String cmd[] = getCmdArray(query, false);

    systemExec(cmd, returnOutput);
  }

  public List<String[]> readTable(String tableName) throws WrapperException {
    // Sent as a client command; for table orders the final argument becomes "read orders;" once
    // getCmdArray appends the semicolon.
    String query = "read " + tableName;
    String cmd[] = getCmdArray(query, true);

    // drop empty lines and the first remaining line, parse the rest as CSV
    String out = systemExec(cmd, true);
    LOG.debug("read table output: `" + out + "`");
    String[] rawLines = out.split("\n");
    List<String> normalizedLines = new ArrayList<String>();
    for (String line : rawLines) {
      if (!"".equals(line)) {
        normalizedLines.add(line);
      }
    }
    // If stdout had no non-empty line, the list is empty here and remove(0) throws
    // IndexOutOfBoundsException rather than WrapperException.
    normalizedLines.remove(0);
    out = StringUtils.join(normalizedLines, "\n");
    LOG.debug("read table output after normalize: `" + out + "`");

    CSVReader reader;
    try {
      // Fields are comma-separated and may be double-quoted; the NUL escape character means
      // backslashes are kept as literal text.
      reader = new CSVReader(new StringReader(out), ',', '"', (char) 0);
      // A quoted field may span the newlines rejoined above; empty input yields an empty list.
      List<String[]> ret = reader.readAll();
      reader.close();
      return ret;
    } catch (IOException e) {
      throw new WrapperException(e);
    }
  }

  private String[] getCmdArray(String cmd, boolean forReadTable) {
    List<String> cmdList = new ArrayList<String>();
    cmdList.add(option.clientPath);
    // Each credential or connection flag is added only when its option is non-null, so a null
    // option leaves the flag out instead of passing the text null.
    if (option.userName != null) {
      cmdList.add("-u" + option.userName);
    }
    if (option.password != null) {
      cmdList.add("-p" + option.password);
    }
    if (option.projectName != null) {
      cmdList.add("--project=" + option.projectName);
    }
    if (option.endPoint != null) {
      cmdList.add("--endpoint=" + option.endPoint);
    }

    if (forReadTable) {
      cmdList.add("-M");
    }

    cmdList.add("-e");
    // The query plus its semicolon travels as one argument after -e without a shell, so spaces and
    // quotes inside it need no escaping.
    cmdList.add(cmd + ";");
    return cmdList.toArray(new String[cmdList.size()]);
  }

  private String systemExec(String[] cmd, boolean returnOutput) throws WrapperException {
    Process proc = null;
    String out = "";
    String err = "";
    int retCode = 0;

    try {
      proc = Runtime.getRuntime().exec(cmd);

      final Process p = proc;
      final boolean capture = returnOutput;
      FutureTask<String> errTask = new FutureTask<String>(new Callable<String>() {
        public String call() throws IOException {
          return capture ? getOutputFromStream(p, p.getErrorStream())
              : flushOutputFromStream(p, p.getErrorStream(), false);
        }
      });
      new Thread(errTask).start();

      if (returnOutput) {
        out = getOutputFromStream(proc, proc.getInputStream());
      } else {
        out = flushOutputFromStream(proc, proc.getInputStream(), true);
      }
      try {
        // Waits for stderr to reach end of stream; an exception from the helper thread is
        // unwrapped from ExecutionException into IOException and reported as WrapperException.
        err = errTask.get();
      } catch (ExecutionException e) {
        throw new IOException(e.getCause());
      }

      retCode = proc.waitFor();

    } catch (IOException e) {
      throw new WrapperException(e);
    } catch (InterruptedException e) {
      throw new WrapperException(e);
    }

    if (retCode != 0) {
      LOG.error(String.format(
          "cmd: %s, cmd return code: %s, stdout: %s, stderr: %s",
          cmdForLog(cmd), retCode, out, err));

      // Captured output goes into the message only when it was not already echoed to the console;
      // echo mode throws with an empty message.
      if (returnOutput) {
        throw new WrapperException(out + "\n" + err);
      }

      throw new WrapperException("");
    }

    LOG.info(String.format(
        "cmd: %s, cmd return code: %s, stdout: %s, stderr: %s",
        cmdForLog(cmd), retCode, out, err));

    // readTable parses this raw captured stdout; stderr is only logged.
    return out;
  }

  // hides the password in the command line before it is logged
  private String cmdForLog(String[] cmd) {
    // commons-lang returns the joined text unchanged when the password is null, which getCmdArray
    // allows.
    return StringUtils.replace(StringUtils.join(cmd, " "), option.password, "******");
  }

  private String getOutputFromStream(Process proc, InputStream stream) throws IOException {
    String res = "";

    String line = "";

    BufferedReader br = new BufferedReader(new InputStreamReader(stream));

    // Each line is re-terminated with \n whatever its original ending, so readTable can split on
    // \n alone.
    while ((line = br.readLine()) != null) {
      res += line + "\n";
    }
    br.close();
    return res;
  }

  private String flushOutputFromStream(Process proc, InputStream stream, boolean isStdOut) throws IOException {
    String res = "";

    String line = "";

    BufferedReader br = new BufferedReader(new InputStreamReader(stream));

    // Each line is echoed as it arrives and is still collected for the log message.
    while ((line = br.readLine()) != null) {
      if (isStdOut) {
        System.out.println(line);
      } else {
        System.err.println(line);
      }
      res += line + "\n";
    }
    br.close();

    return res;
  }
}
