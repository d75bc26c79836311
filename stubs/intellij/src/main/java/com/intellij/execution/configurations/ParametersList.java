// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.configurations.ParametersList (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.configurations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The parameters of a command line.
 */
public class ParametersList {
    private final List<String> parameters = new ArrayList<>();
    private final List<ParamsGroup> groups = new ArrayList<>();

    /** Splits a parameter string at white space outside double quotes. */
    public static String[] parse(String string) {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char c : string.toCharArray()) {
            // Backslash never escapes a quote here, unlike the platform's parser.
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (any) {
                    result.add(current.toString());
                    current.setLength(0);
                    any = false;
                }
            } else {
                current.append(c);
                any = true;
            }
        }
        if (any) {
            result.add(current.toString());
        }
        return result.toArray(new String[0]);
    }

    public void add(String parameter) {
        parameters.add(parameter);
    }

    public void addAll(String... parameters) {
        this.parameters.addAll(Arrays.asList(parameters));
    }

    /** Adds a system property definition, -Dname=value. */
    public void addProperty(String name, String value) {
        parameters.add("-D" + name + "=" + value);
    }

    public void addAll(List<String> parameters) {
        this.parameters.addAll(parameters);
    }

    public void addParametersString(String string) {
        addAll(parse(string));
    }

    /** Adds a named group of parameters, which come after the list's own parameters. */
    public ParamsGroup addParamsGroup(String groupId) {
        ParamsGroup group = new ParamsGroup(groupId);
        groups.add(group);
        return group;
    }

    public ParamsGroup getParamsGroup(String groupId) {
        for (ParamsGroup group : groups) {
            if (group.getId().equals(groupId)) {
                return group;
            }
        }
        return null;
    }

    public List<String> getList() {
        if (groups.isEmpty()) {
            return parameters;
        }
        List<String> all = new ArrayList<>(parameters);
        for (ParamsGroup group : groups) {
            all.addAll(group.getParametersList().getList());
        }
        return all;
    }

    public String[] getArray() {
        return getList().toArray(new String[0]);
    }
}
