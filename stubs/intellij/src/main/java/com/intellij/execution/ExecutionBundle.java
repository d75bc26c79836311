// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.ExecutionBundle (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution;

import com.intellij.CommonBundle;

import java.util.ResourceBundle;

/**
 * The messages of the execution subsystem (messages/ExecutionBundle.properties).
 */
public class ExecutionBundle {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("messages.ExecutionBundle");

    public static String message(String key, Object... params) {
        return CommonBundle.message(BUNDLE, key, params);
    }
}
