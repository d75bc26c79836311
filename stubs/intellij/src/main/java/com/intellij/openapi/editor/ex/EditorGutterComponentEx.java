// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.editor.ex.EditorGutterComponentEx (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.EditorGutter;

import javax.swing.JComponent;

/**
 * The gutter of an editor as a component.
 */
public abstract class EditorGutterComponentEx extends JComponent implements EditorGutter {
    /** The x of the line between the gutter's icons and the text. */
    public abstract int getWhitespaceSeparatorOffset();
}
