/*
 * Launches a remote debug session against one instance vertex. It starts a local debug client and
 * hands the platform's remote debugger the port that client listens on. getState first stops
 * running debug sessions and the previous client. It then creates a new static DebugClient, wires
 * its stdout and stderr to the newest debug console, and connects the client through a proxy. The
 * client's callback tells the instance to start debugging the vertex and prints the Java UDF names
 * returned by the server. The port is stored in PORT before super.getState builds the attach
 * state, and the static client and listener flag mean each run replaces the previous run's state.
 */
package com.aliyun.odps.studio.intellij.ide.debugger;

import com.aliyun.odps.OdpsException;
import com.aliyun.odps.debugger.DebugClient;
import com.aliyun.odps.debugger.DebugException;
import com.aliyun.odps.debugger.DebugUtils;
import com.aliyun.odps.debugger.IPrinter;
import com.aliyun.odps.debugger.connector.AbstractConnector;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.debugger.CachedOutputStream;
import com.aliyun.odps.studio.debugger.OdpsRemoteDebugParameters;
import com.aliyun.odps.studio.project.odps.Endpoint;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.remote.RemoteConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.XDebuggerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OdpsRemoteConfiguration extends RemoteConfiguration {

    /**
     * Package-private so the settings editor can read it directly; it stays null until
     * setParameters is called.
     */
    OdpsRemoteDebugParameters parameters;
    /**
     * The debug client is static, so the most recently started run replaces it for all instances.
     */
    private Project project;
    private static DebugClient debugClient;

    protected OdpsRemoteConfiguration(Project project, ConfigurationFactory factory) {
        super(project, factory);
        this.project = project;
    }

    public void setParameters(OdpsRemoteDebugParameters parameters) {
        this.parameters = parameters;
    }

    public OdpsRemoteDebugParameters getParameters() {
        return parameters;
    }

    @NotNull
    @Override
    public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
        return new OdpsRemoteConfigurable(getProject());
    }

    /**
     * Ensures the session listener is added only once per run. getState resets it to false so the
     * next session gets its own listener.
     */
    private static boolean alreadyInstallOnSessionHandler = false;

    @Override
    public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment env) throws ExecutionException {
        // The session is looked up on each message rather than captured once, so output goes to
        // whichever session is newest when the message arrives.
        IPrinter infoPrinter = (String message) -> {
            XDebugSession session = getCurrentXDebugSession();
            if (session == null) {
                return false;
            }
            session.getConsoleView().print(message, ConsoleViewContentType.NORMAL_OUTPUT);
            if (!alreadyInstallOnSessionHandler) {
                // Captures the client current at this moment, so stopping this session stops that
                // client even after a later run replaces the static field.
                DebugClient sessionClient = debugClient;
                session.addSessionListener(new XDebugSessionListener() {
                    @Override
                    public void beforeSessionResume() {

                    }

                    @Override
                    public void sessionPaused() {

                    }

                    @Override
                    public void sessionResumed() {

                    }

                    @Override
                    public void sessionStopped() {
                        try {
                            // Stopping the debug session from the IDE also tears down its client;
                            // errors from that shutdown are ignored.
                            sessionClient.stopAll();
                        } catch (DebugException ignored) {
                        }
                    }

                    @Override
                    public void stackFrameChanged() {

                    }
                });
                alreadyInstallOnSessionHandler = true;
            }
            return true;
        };
        // Uses the same session lookup as infoPrinter but installs no listener, and stderr is
        // printed with normal-output styling.
        IPrinter errorPrinter = (String message) -> {
            XDebugSession session = getCurrentXDebugSession();
            if (session == null) {
                return false;
            }
            session.getConsoleView().print(message, ConsoleViewContentType.NORMAL_OUTPUT);
            return true;
        };

        // Carries the client's status lines and the UDF list, printing them through infoPrinter.
        CachedOutputStream sharedOutputStream = new CachedOutputStream(infoPrinter);
        try {
            // Resets the flag, stops existing sessions and then stops the old client, all before
            // the static field is replaced, so nothing from the previous run keeps going.
            alreadyInstallOnSessionHandler = false;
            stopAllSession();
            if (debugClient != null) {
                debugClient.stopAll();
            }

            debugClient = new DebugClient(
                    (String line) -> {
                        printMessageOrNotifyUser(sharedOutputStream, line);
                        return true;
                    }
            );
            // The same random id goes both to the proxy connection and to the startDebug call,
            // linking the two.
            String debugId = DebugUtils.generateRandomDebugId();
            debugClient.registerConsumer(AbstractConnector.MessageType.STD_OUT,
                                         new CachedOutputStream(infoPrinter));
            debugClient.registerConsumer(AbstractConnector.MessageType.STD_ERR,
                                         new CachedOutputStream(errorPrinter));
            String endpoint = parameters.instance.getOdps().getEndpoint();
            // The endpoint decides whether the client connects by the internal production route.
            boolean prdEnv = Endpoint.isInternalProd(endpoint);
            // The returned local port becomes PORT, which the inherited getState uses for the
            // socket attach.
            PORT = "" + debugClient.startLocalClientAndConnectToProxyServer(
                    debugId,
                    prdEnv,
                    () -> {
                        String result;
                        try {
                            // The callback stops the client before throwing, so a failed vertex
                            // start leaves no client running.
                            result = parameters.instance.startDebug(parameters.vertexInfo.logId, debugId);
                        } catch (OdpsException e) {
                            debugClient.stopAll();
                            throw new DebugException("OdpsException when start vertex: " + e.getMessage());
                        }

                        // The server reply must start with 'OK'; any other reply aborts the start.
                        if (!result.startsWith("OK")) {
                            debugClient.stopAll();
                            throw new DebugException("Start vertex return non-OK from server");
                        }

                        List<String> javaUdfs = new ArrayList<>();
                        try {
                            // UDF names are the comma-separated second ';' field. For example,
                            // 'OK;a.F,b.G' yields two names, while 'OK' alone throws an index
                            // error that is swallowed, leaving the list empty.
                            Collections.addAll(javaUdfs, result.split(";")[1].split(","));
                        } catch (IndexOutOfBoundsException ignored) {
                        }
                        if (javaUdfs.isEmpty()) {
                            sharedOutputStream.println(StudioBundle.msg("odps.debugger.runConfiguration.udfNameList.noJavaUDF"));
                        } else {
                            String listString = String.join(", ", javaUdfs);
                            sharedOutputStream.println(String.format(
                                    StudioBundle.msg("odps.debugger.runConfiguration.udfNameList.JavaUDFs"), listString));
                        }
                    }
            );
        } catch (DebugException e) {
            // Startup errors are printed, not rethrown, so getState still returns the attach
            // state.
            printMessageOrNotifyUser(sharedOutputStream, e.getMessage());
        }
        return super.getState(executor, env);
    }

    /**
     * Only prints; every status line from the client passes through here.
     */
    public static void printMessageOrNotifyUser(CachedOutputStream stream, String msg) {
        stream.println(msg);
    }

    /**
     * Returns early when there is no debugger manager or no session, and stops only the sessions
     * not already stopped.
     */
    private void stopAllSession() {
        if (XDebuggerManager.getInstance(project) == null) {
            return;
        }
        XDebugSession[] sessions = XDebuggerManager.getInstance(project).getDebugSessions();
        if (sessions == null || sessions.length < 1) {
            return;
        }
        for (XDebugSession session : sessions) {
            if (!session.isStopped()) {
                session.stop();
            }
        }
    }

    /**
     * Treats the last entry of getDebugSessions as the current session and returns null when there
     * is none.
     */
    private XDebugSession getCurrentXDebugSession() {
        if (XDebuggerManager.getInstance(project) == null) {
            return null;
        }
        XDebugSession[] sessions = XDebuggerManager.getInstance(project).getDebugSessions();
        if (sessions == null || sessions.length < 1) {
            return null;
        }
        return sessions[sessions.length - 1];
    }
}
