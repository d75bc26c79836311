// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.fileTypes.FileTypeConsumer (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.fileTypes;

/**
 * Takes the file types a FileTypeFactory registers, with their extensions.
 */
public interface FileTypeConsumer {
    void consume(FileType fileType, String extensions);
}
