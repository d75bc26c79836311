// Stand-in for the Python plug-in (IntelliJ 183 era) class com.jetbrains.python.debugger.PyDebuggerOptionsProvider (absent from the Debian jars), with the members 025_studio calls.
package com.jetbrains.python.debugger;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

/** The Python debugger options of a project. */
public class PyDebuggerOptionsProvider {
    private static final Key<PyDebuggerOptionsProvider> KEY = Key.create("PyDebuggerOptionsProvider");
    private boolean attachToSubprocess = true;

    public static PyDebuggerOptionsProvider getInstance(Project project) {
        // Kept only in user data and never saved, unlike the real persisted service.
        PyDebuggerOptionsProvider provider = project.getUserData(KEY);
        if (provider == null) {
            provider = new PyDebuggerOptionsProvider();
            project.putUserData(KEY, provider);
        }
        return provider;
    }

    public boolean isAttachToSubprocess() {
        return attachToSubprocess;
    }

    public void setAttachToSubprocess(boolean attachToSubprocess) {
        this.attachToSubprocess = attachToSubprocess;
    }
}
