// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.wm.ex.ToolWindowManagerListener (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.wm.ex;

import java.util.EventListener;

/**
 * Told when a tool window is registered and when tool windows change state.
 */
public interface ToolWindowManagerListener extends EventListener {
    default void toolWindowRegistered(String id) {
    }

    default void stateChanged() {
    }
}
