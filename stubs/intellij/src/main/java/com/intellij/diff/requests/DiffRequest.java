// Stand-in for the IntelliJ Platform 183 class com.intellij.diff.requests.DiffRequest (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.diff.requests;

import com.intellij.openapi.util.UserDataHolderBase;

/**
 * What a diff window shows, with the settings it carries as user data.
 */
public abstract class DiffRequest extends UserDataHolderBase {
    public abstract String getTitle();
}
