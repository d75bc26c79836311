// Stand-in for the Python plug-in (IntelliJ 183 era) class com.jetbrains.python.run.PythonRunConfigurationParams (absent from the Debian jars), with the members 025_studio calls.
package com.jetbrains.python.run;

/** The settings of a Python script run: the common ones, the script and its parameters. */
public interface PythonRunConfigurationParams {
    AbstractPythonRunConfigurationParams getBaseParams();

    String getScriptName();

    void setScriptName(String scriptName);

    String getScriptParameters();

    void setScriptParameters(String scriptParameters);

    boolean showCommandLineAfterwards();

    void setShowCommandLineAfterwards(boolean showCommandLineAfterwards);

    boolean isMultiprocessMode();

    void setMultiprocessMode(boolean multiprocess);

    boolean emulateTerminal();

    void setEmulateTerminal(boolean emulate);
}
