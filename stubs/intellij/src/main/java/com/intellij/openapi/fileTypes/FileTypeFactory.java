// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.fileTypes.FileTypeFactory (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.fileTypes;

/**
 * Registers file types and their extensions (extension point fileTypeFactory).
 */
public abstract class FileTypeFactory {
    public abstract void createFileTypes(FileTypeConsumer consumer);
}
