// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.fileChooser.FileChooser (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Lets the user choose a file in a Swing file chooser.
 */
public class FileChooser {
    public static VirtualFile chooseFile(FileChooserDescriptor descriptor, Component parent, Project project,
                                         VirtualFile toSelect) {
        // The platform shows its own chooser dialog; this stub uses a Swing JFileChooser, ignores
        // the project, and applies the descriptor's filter only after the choice.
        JFileChooser chooser = new JFileChooser(toSelect == null ? null : new File(toSelect.getPath()));
        chooser.setDialogTitle(descriptor.getTitle());
        chooser.setFileSelectionMode(descriptor.isChooseFolders()
                ? (descriptor.isChooseFiles() ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.DIRECTORIES_ONLY)
                : JFileChooser.FILES_ONLY);
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        VirtualFile file = LocalFileSystem.getInstance().findFileByIoFile(chooser.getSelectedFile());
        return file != null && descriptor.isFileSelectable(file) ? file : null;
    }

    public static VirtualFile chooseFile(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect) {
        return chooseFile(descriptor, null, project, toSelect);
    }
}
