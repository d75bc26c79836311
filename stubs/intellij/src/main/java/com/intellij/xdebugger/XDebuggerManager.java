// Stand-in for the IntelliJ Platform 183 class com.intellij.xdebugger.XDebuggerManager (XDebugger, absent from the Debian jars), with the members 025_studio calls.
package com.intellij.xdebugger;

import java.util.ArrayList;
import java.util.List;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

/**
 * The debug sessions of a project. The host has no debugger of its own, so sessions are the ones
 * added to it.
 */
public class XDebuggerManager {
    private static final Key<XDebuggerManager> KEY = Key.create("XDebuggerManager");
    private final List<XDebugSession> sessions = new ArrayList<>();

    public static XDebuggerManager getInstance(Project project) {
        XDebuggerManager manager = project.getUserData(KEY);
        if (manager == null) {
            manager = new XDebuggerManager();
            project.putUserData(KEY, manager);
        }
        return manager;
    }

    public synchronized XDebugSession[] getDebugSessions() {
        sessions.removeIf(XDebugSession::isStopped);
        return sessions.toArray(new XDebugSession[0]);
    }

    public synchronized void addSession(XDebugSession session) {
        sessions.add(session);
    }
}
