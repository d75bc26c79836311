/*
 * Runs an external command to completion and captures its exit code, standard output and standard
 * error as strings. exec starts the process and drains both output streams on separate OutputSink
 * threads, so neither pipe fills up and stalls the child. It then waits for the exit and joins the
 * sinks. The getters return the values from the last exec call: null, or zero for the exit value,
 * before any call.
 */
package com.aliyun.odps.studio.component.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

public class ExternalProcess {

    private int exitValue;
    private String stdOut;
    private String stdErr;

    /**
     * Reader thread that collects a stream line by line; result and ioe are read only after join
     * in getResult, and the join makes the thread's writes visible.
     */
    static private class OutputSink extends Thread {
        final InputStream is;
        String result;
        IOException ioe;

        OutputSink(InputStream is) {
            this.is = is;
        }

        @Override
        public void run() {
            StringWriter sw = new StringWriter();
            BufferedWriter w = new BufferedWriter(sw);
            // Decodes with the platform default charset, and newLine rewrites every line ending to
            // the platform separator.
            BufferedReader r = new BufferedReader(new InputStreamReader(is));

            try {
                String line;
                while ((line = r.readLine()) != null) {
                    w.write(line);
                    w.newLine();
                }
            } catch(IOException ioe) {
                this.ioe = ioe;
            } finally {
                try { is.close(); } catch(IOException ioe2) { }
                try { w.close(); } catch(IOException ioe2) { }
            }

            // After a read error the partial text is still stored, but getResult throws the saved
            // exception instead of returning it.
            result = sw.toString();
        }

        String getResult() throws IOException, InterruptedException {
            join();
            if (ioe != null) {
                throw ioe;
            }
            return result;
        }
    }

    public void exec(List<String> args, Map<String, String> env,
                     File workingDir) throws IOException, InterruptedException {
        ProcessBuilder processBuilder = new ProcessBuilder();
        // A null or missing directory leaves the child in this process's working directory.
        if (workingDir != null && workingDir.exists()) {
            processBuilder.directory(workingDir);
        }

        processBuilder.command(args);
        if (env != null) {
            // Entries are added to the inherited environment, overriding same-named variables,
            // rather than replacing it.
            processBuilder.environment().putAll(env);
        }
        Process process = processBuilder.start();

        OutputSink errSink = new OutputSink(process.getErrorStream());
        errSink.start();

        OutputSink outSink = new OutputSink(process.getInputStream());
        outSink.start();

        exitValue = process.waitFor();

        // waitFor() may return before all output has been read,
        // so getResult() joins the reader threads first

        stdErr = errSink.getResult();
        stdOut = outSink.getResult();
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
