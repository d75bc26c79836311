// Stand-in for the Python plug-in (IntelliJ 183 era) class com.jetbrains.python.run.AbstractPyCommonOptionsForm (absent from the Debian jars), with the members 025_studio calls.
package com.jetbrains.python.run;

import javax.swing.JComponent;

/** The form of the common settings of a Python run. */
public interface AbstractPyCommonOptionsForm extends AbstractPythonRunConfigurationParams {
    JComponent getMainPanel();
}
