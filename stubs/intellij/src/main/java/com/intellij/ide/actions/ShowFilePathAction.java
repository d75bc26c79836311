// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.actions.ShowFilePathAction (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ide.actions;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;

/**
 * Opens a file with the desktop's program for it.
 */
public class ShowFilePathAction {
    public static void openFile(File file) {
        if (GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported()) {
            return;
        }
        try {
            Desktop.getDesktop().open(file);
        } catch (IOException e) {
            com.intellij.openapi.diagnostic.Logger.getInstance(ShowFilePathAction.class).warn(e);
        }
    }
}
