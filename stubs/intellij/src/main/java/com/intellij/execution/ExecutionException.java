// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.ExecutionException (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution;

/**
 * A run that cannot start or fails.
 */
public class ExecutionException extends Exception {
    public ExecutionException(String message) {
        super(message);
    }

    public ExecutionException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public ExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
