// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.fileTypes.FileTypeManager (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.fileTypes;

public abstract class FileTypeManager {
}
