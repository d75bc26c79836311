// Stand-in for the IntelliJ Platform 183 class com.intellij.diff.requests.DiffRequest (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.diff.requests;

/**
 * What a diff window shows.
 */
public abstract class DiffRequest {
    public abstract String getTitle();
}
