// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.actionSystem.DataConstants (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.actionSystem;

/**
 * The old string ids of data keys.
 */
public interface DataConstants {
    String PROJECT = "project";
    String VIRTUAL_FILE = "virtualFile";
}
