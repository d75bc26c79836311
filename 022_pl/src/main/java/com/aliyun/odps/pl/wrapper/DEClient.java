/*
 * Runs database work by launching command-line tools as child processes, with credentials and
 * formats read from the ClientOption. executeQuery builds a declient argument array for
 * systemExec. readTable runs deloader to export a table into a file, and readFile then splits that
 * file into rows. systemExec drains both output pipes, waits for the exit code, and turns a
 * non-zero code or an I/O or interrupt failure into WrapperException.
 */
package com.aliyun.odps.pl.wrapper;

import com.aliyun.odps.pl.common.Utils;
import com.aliyun.odps.pl.common.WrapperException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DEClient implements ClientInterface {
  private static Log LOG = LogFactory.getLog("wrapper.DEClient");
  /**
   * Export files are named by appending the table name and the current millisecond time to this
   * prefix, so the prefix must end with a separator.
   */
  private static String readTableTmpDir = "/tmp/depl_readtable/";

  ClientOption option;
  public DEClient(ClientOption option) {
    this.option = option;
  }

  public void executeQuery(String query) throws WrapperException {
    executeQuery(query, false);
  }

  public void executeQuery(String query, boolean returnOutput) throws WrapperException {
    LOG.info("excute query: " + query);

    // Each element is a separate process argument and no shell is involved, so the query stays one
    // argument with its spaces and quotes intact; a semicolon is always appended.
    String cmd[] = {
        "declient",
        "-u" + option.userName,
        "-p" + option.password,
        "-S" + option.serviceName,
        "-e",
        query + ";"
    };

    systemExec(cmd, returnOutput);
  }

  public List<String[]> readTable(String tableName) throws WrapperException {
    // For table orders at time 42 the path is /tmp/depl_readtable/orders42, so exports of one
    // table made in different milliseconds get different files.
    String exportPath = readTableTmpDir + tableName + System.currentTimeMillis();

    String cmd[] = {
        "deloader",
        "--export",
        "--user=" + option.userName,
        "--password=" + option.password,
        "--deserver=" + option.serviceName,
        "--columndelimiter=" + option.columnDelimiter,
        "--nullindicator=" + option.nullIndicator,
        "--tablename=" + tableName,
        "--exportpath=" + exportPath
    };

    // Output is captured rather than echoed, so a failed export throws with the tool's stdout and
    // stderr in the message before any file is read.
    systemExec(cmd, true);

    return readFile(tableName, exportPath);
  }

  /**
   * Stderr is read on its own thread while stdout is read, so a full pipe cannot block the child.
   * Interruption and I/O errors are wrapped in WrapperException.
   */
  private void systemExec(String[] cmd, boolean returnOutput) throws WrapperException {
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
        // Blocks until stderr reaches end of stream; a failure inside the helper comes back as
        // ExecutionException and is rewrapped so the IOException handler reports it.
        err = errTask.get();
      } catch (ExecutionException e) {
        throw new IOException(e.getCause());
      }
      // Reached only after both streams have ended, so the exit code is read once the child has
      // closed its output.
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

      if (returnOutput) {
        throw new WrapperException(out + "\n" + err);
      }

      // In echo mode the output was already printed, so the exception carries an empty message and
      // the text appears only in the error log.
      throw new WrapperException("");
    }

    LOG.info(String.format(
        "cmd: %s, cmd return code: %s, stdout: %s, stderr: %s",
        cmdForLog(cmd), retCode, out, err));
  }

  // hides the password in the command line before it is logged
  private String cmdForLog(String[] cmd) {
    return StringUtils.replace(StringUtils.join(cmd, " "), option.password, "******");
  }

  private List<String[]> readFile(String tableName, String filePath) throws WrapperException {
    List<String[]> contents = new ArrayList<String[]>();

    File file = new File(filePath);

    BufferedReader reader = null;

    try {
      reader = new BufferedReader(new FileReader(file));
      String text = null;

      while ((text = reader.readLine()) != null) {
        // String.split takes a regex, hence the delimiter is normalized first. Trailing empty
        // columns are kept, so "a,b,," yields four columns.
        String[] columns = text.split(Utils.normalizeDelimiter(option.columnDelimiter), -1);
        contents.add(columns);
      }
    } catch (FileNotFoundException e) {
      throw new WrapperException(e);
    } catch (IOException e) {
      throw new WrapperException(e);
    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException e) {
        throw new WrapperException(e);
      }
    }

    LOG.info("table name: " + tableName + ", contents: " + contents);

    return contents;
  }

  private String getOutputFromStream(Process proc, InputStream stream) throws IOException {
    String res = "";

    String line = "";

    BufferedReader br = new BufferedReader(new InputStreamReader(stream));

    while ((line = br.readLine()) != null) {
      // readLine strips \n, \r\n or \r, and each line is re-terminated with \n, so "a\r\nb"
      // becomes "a\nb\n" and an empty stream gives "".
      res += line + "\n";
    }
    br.close();
    return res;
  }

  private String flushOutputFromStream(Process proc, InputStream stream,
      boolean isStdOut) throws IOException {
    String res = "";

    String line = "";

    BufferedReader br = new BufferedReader(new InputStreamReader(stream));

    while ((line = br.readLine()) != null) {
      if (isStdOut) {
        // Lines are echoed to this JVM's own stdout or stderr as they arrive and are also
        // collected, so logging and error reporting still see the full text.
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
