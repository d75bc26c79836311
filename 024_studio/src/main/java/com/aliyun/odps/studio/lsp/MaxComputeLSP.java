/*
 * Starts a MaxCompute language server over LSP4J: start builds the server and a
 * ConnectionStreamFactory, records the factory's streams in static fields, then wires a launcher
 * whose remote proxy is handed to the server before listening begins.
 */
package com.aliyun.odps.studio.lsp;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;

public class MaxComputeLSP {

    /**
     * These default to the process's standard streams until start replaces them with the factory's
     * streams.
     */
    private static InputStream in = System.in;
    private static OutputStream out = System.out;
    public static void start() throws IOException {

        System.out.println("========start MaxCompute LSP");
        MaxComputeLanguageServer protocol = new MaxComputeLanguageServer();
        ConnectionStreamFactory connectionFactory = new ConnectionStreamFactory();
        in = connectionFactory.getInputStream();
        out = connectionFactory.getOutputStream();
        Launcher<LanguageClient> launcher = LSPLauncher.createServerLauncher(protocol,
                connectionFactory.getInputStream(),
                connectionFactory.getOutputStream());

        LanguageClient client = launcher.getRemoteProxy();
        // The client must be connected before startListening, so the server can call back as soon
        // as messages arrive.
        protocol.connectClient(client);
        launcher.startListening();
    }

    private static void redirectStandardStreams() throws IOException {
        // An empty input stream makes any read of System.in hit end of input at once, and later
        // System.out output goes to a file instead of the console.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        System.setOut(new PrintStream(new FileOutputStream("~/MaxComputeLSP.log")));
        System.out.println("========redirectStandardStreams end");
    }

    public static InputStream getIn() {
        return in;
    }

    public static OutputStream getOut() {
        return out;
    }
}
