// Stand-in for the Python plug-in (IntelliJ 183 era) class com.jetbrains.python.run.AbstractPythonRunConfigurationParams (absent from the Debian jars), with the members 025_studio calls.
package com.jetbrains.python.run;

/** The common settings of a Python run: interpreter (its path) and its options, working directory. */
public interface AbstractPythonRunConfigurationParams {
    String getInterpreterOptions();

    void setInterpreterOptions(String interpreterOptions);

    String getWorkingDirectory();

    void setWorkingDirectory(String workingDirectory);

    String getSdkHome();

    void setSdkHome(String sdkHome);
}
