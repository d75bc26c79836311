// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.fileTypes.FileTypes (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.fileTypes;

/**
 * File types every IDE has.
 */
public class FileTypes {
    public static final FileType UNKNOWN = UnknownFileType.INSTANCE;
}
