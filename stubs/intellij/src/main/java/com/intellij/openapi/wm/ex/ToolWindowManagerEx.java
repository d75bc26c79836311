// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.wm.ex.ToolWindowManagerEx (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.wm.ToolWindowManager;

public abstract class ToolWindowManagerEx extends ToolWindowManager {
    public abstract void addToolWindowManagerListener(ToolWindowManagerListener listener);

    public abstract void removeToolWindowManagerListener(ToolWindowManagerListener listener);
}
