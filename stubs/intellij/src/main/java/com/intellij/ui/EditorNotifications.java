// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.EditorNotifications (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;

/**
 * Notification panels shown above file editors.
 */
public abstract class EditorNotifications {
    /**
     * Gives the panel to show above an editor of a file, or null (extension editorNotificationProvider).
     */
    public abstract static class Provider<T extends JComponent> {
        public static final ExtensionPointName<Provider> EP_NAME =
                ExtensionPointName.create("com.intellij.editorNotificationProvider");

        public abstract Key<T> getKey();

        public abstract T createNotificationPanel(VirtualFile file, FileEditor fileEditor);
    }
}
