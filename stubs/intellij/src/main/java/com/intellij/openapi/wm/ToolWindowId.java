// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.wm.ToolWindowId (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.wm;

/**
 * Ids of the host's own tool windows.
 */
public interface ToolWindowId {
    String MESSAGES_WINDOW = "Messages";
    String RUN = "Run";
}
