// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.configurations.ParamsGroup (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.configurations;

/**
 * A named group of command-line parameters.
 */
public class ParamsGroup {
    private final String id;
    private final ParametersList parameters = new ParametersList();

    public ParamsGroup(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void addParameter(String parameter) {
        parameters.add(parameter);
    }

    public void addParametersString(String string) {
        if (string != null) {
            parameters.addParametersString(string);
        }
    }

    public ParametersList getParametersList() {
        return parameters;
    }
}
