// Stand-in for the IntelliJ Platform 183 interface com.intellij.xdebugger.XDebugSessionListener (XDebugger, absent from the Debian jars), with the members 025_studio calls.
package com.intellij.xdebugger;

import java.util.EventListener;

/**
 * Told of the steps of a debug session.
 */
public interface XDebugSessionListener extends EventListener {
    default void sessionPaused() {
    }

    default void sessionResumed() {
    }

    default void sessionStopped() {
    }

    default void stackFrameChanged() {
    }

    default void beforeSessionResume() {
    }
}
