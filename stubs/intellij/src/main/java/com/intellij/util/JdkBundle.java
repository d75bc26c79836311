// Stand-in for the IntelliJ Platform 183 class com.intellij.util.JdkBundle (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.util;

/**
 * A Java runtime the IDE can run on (only named by the plug-in as its log category).
 */
public class JdkBundle {
}
