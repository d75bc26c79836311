// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.actionSystem.PlatformDataKeys (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.fileEditor.FileEditor;

import java.awt.Component;

/**
 * Data keys of the platform beyond the common ones.
 */
public class PlatformDataKeys extends CommonDataKeys {
    public static final DataKey<FileEditor> FILE_EDITOR = DataKey.create("fileEditor");
    public static final DataKey<Component> CONTEXT_COMPONENT = DataKey.create("contextComponent");
}
