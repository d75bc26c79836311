// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.actionSystem.ActionPlaces (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.actionSystem;

/**
 * Names of the places actions are shown in.
 */
public abstract class ActionPlaces {
    public static final String UNKNOWN = "unknown";
}
