// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.util.ExecUtil (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.util;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;

/**
 * Runs a command line to its end and collects its output.
 */
public class ExecUtil {
    public static ProcessOutput execAndGetOutput(GeneralCommandLine commandLine) throws ExecutionException {
        Process process = commandLine.createProcess();
        try {
            CompletableFuture<String> err = CompletableFuture.supplyAsync(() -> read(process.getErrorStream(), commandLine));
            String out = read(process.getInputStream(), commandLine);
            return new ProcessOutput(out, err.join(), process.waitFor());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ExecutionException(e.getMessage(), e);
        }
    }

    private static String read(InputStream in, GeneralCommandLine commandLine) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(commandLine.getCharset());
        } catch (IOException e) {
            return "";
        }
    }
}
