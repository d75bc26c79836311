// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.remote.RemoteConfiguration (Java plug-in, absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.filters.TextConsoleBuilderFactory;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;

/**
 * The configuration of a debugger attached to a remote JVM over JDWP: host, port and transport. Its
 * run connects to the JVM and does the JDWP handshake; the connection lasts until the run is stopped
 * or the JVM closes it.
 */
public class RemoteConfiguration extends RunConfigurationBase {
    private static final String HANDSHAKE = "JDWP-Handshake";

    public boolean USE_SOCKET_TRANSPORT = true;
    public boolean SERVER_MODE;
    public String SHMEM_ADDRESS;
    public String HOST = "localhost";
    public String PORT = "5005";

    public RemoteConfiguration(Project project, ConfigurationFactory factory) {
        super(project, factory, "Remote");
    }

    @Override
    public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
        return null;
    }

    @Override
    public RunProfileState getState(Executor executor, ExecutionEnvironment environment) throws ExecutionException {
        // Only a socket connection and the JDWP handshake are made, with no debugger session
        // started on them as the platform's run would. USE_SOCKET_TRANSPORT, SERVER_MODE and
        // SHMEM_ADDRESS are ignored, so the run always connects out to HOST and PORT.
        return (exec, runner) -> {
            Socket socket;
            try {
                socket = new Socket(HOST, Integer.parseInt(PORT));
                OutputStream out = socket.getOutputStream();
                out.write(HANDSHAKE.getBytes(StandardCharsets.US_ASCII));
                out.flush();
                byte[] reply = new byte[HANDSHAKE.length()];
                InputStream in = socket.getInputStream();
                for (int read = 0; read < reply.length; ) {
                    int n = in.read(reply, read, reply.length - read);
                    if (n < 0) {
                        throw new IOException("connection closed during the JDWP handshake");
                    }
                    read += n;
                }
                if (!HANDSHAKE.equals(new String(reply, StandardCharsets.US_ASCII))) {
                    throw new IOException("no JDWP handshake from " + HOST + ":" + PORT);
                }
            } catch (IOException | NumberFormatException e) {
                throw new ExecutionException("Unable to open debugger port (" + HOST + ":" + PORT + "): " + e.getMessage());
            }
            ProcessHandler handler = new ProcessHandler() {
                @Override
                protected void destroyProcessImpl() {
                    close();
                }

                @Override
                protected void detachProcessImpl() {
                    close();
                }

                private void close() {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                    notifyProcessTerminated(0);
                }

                @Override
                public boolean detachIsDefault() {
                    return true;
                }

                @Override
                public OutputStream getProcessInput() {
                    return null;
                }
            };
            ConsoleView console = TextConsoleBuilderFactory.getInstance()
                    .createBuilder(getProject(), GlobalSearchScope.allScope(getProject())).getConsole();
            console.attachToProcess(handler);
            handler.startNotify();
            handler.notifyTextAvailable("Connected to the target VM, address: '" + HOST + ":" + PORT
                    + "', transport: 'socket'\n", ProcessOutputTypes.SYSTEM);
            return new DefaultExecutionResult(console, handler);
        };
    }
}
