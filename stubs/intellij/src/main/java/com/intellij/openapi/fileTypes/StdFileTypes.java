// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.fileTypes.StdFileTypes (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.fileTypes;

import com.intellij.ide.highlighter.JavaFileType;

/**
 * The standard file types of the IDE.
 */
public class StdFileTypes {
    public static final LanguageFileType JAVA = JavaFileType.INSTANCE;
    public static final LanguageFileType PLAIN_TEXT = PlainTextFileType.INSTANCE;
}
