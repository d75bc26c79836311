// Stand-in for the Python plug-in (IntelliJ 183 era) class com.jetbrains.python.run.PyCommonOptionsFormData (absent from the Debian jars), with the members 025_studio calls.
package com.jetbrains.python.run;

import com.intellij.openapi.project.Project;

/** What the common options form of a Python run needs to know. */
public interface PyCommonOptionsFormData {
    Project getProject();
}
