// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.ui.ConsoleViewContentType (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.ui;

/**
 * The kind of a text printed to a console.
 */
public class ConsoleViewContentType {
    public static final ConsoleViewContentType NORMAL_OUTPUT = new ConsoleViewContentType("NORMAL_OUTPUT");
    public static final ConsoleViewContentType ERROR_OUTPUT = new ConsoleViewContentType("ERROR_OUTPUT");
    public static final ConsoleViewContentType USER_INPUT = new ConsoleViewContentType("USER_INPUT");
    public static final ConsoleViewContentType SYSTEM_OUTPUT = new ConsoleViewContentType("SYSTEM_OUTPUT");

    private final String name;

    public ConsoleViewContentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
