// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.fileEditor.FileEditorPolicy (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.fileEditor;

/**
 * Where an editor of a provider goes relative to the default editor of a file.
 */
public enum FileEditorPolicy {
    NONE, HIDE_DEFAULT_EDITOR, PLACE_BEFORE_DEFAULT_EDITOR, PLACE_AFTER_DEFAULT_EDITOR
}
