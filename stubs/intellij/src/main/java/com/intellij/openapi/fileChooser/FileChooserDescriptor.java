// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.fileChooser.FileChooserDescriptor (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VirtualFile;

/**
 * What a file chooser may choose: files, folders, one or many, and a filter.
 */
public class FileChooserDescriptor {
    private final boolean chooseFiles;
    private final boolean chooseFolders;
    private final boolean chooseMultiple;
    private Condition<VirtualFile> fileFilter;
    private String title;

    /**
     * The three jar flags are ignored here, so jar archives get none of IntelliJ's special
     * handling.
     */
    public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars,
                                 boolean chooseJarsAsFiles, boolean chooseJarContents, boolean chooseMultiple) {
        this.chooseFiles = chooseFiles;
        this.chooseFolders = chooseFolders;
        this.chooseMultiple = chooseMultiple;
    }

    public boolean isChooseFiles() {
        return chooseFiles;
    }

    public boolean isChooseFolders() {
        return chooseFolders;
    }

    public boolean isChooseMultiple() {
        return chooseMultiple;
    }

    public FileChooserDescriptor withFileFilter(Condition<VirtualFile> filter) {
        this.fileFilter = filter;
        return this;
    }

    public FileChooserDescriptor withTitle(String title) {
        this.title = title;
        return this;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /** Whether the file may be chosen: a folder when folders may be, a file that passes the filter. */
    public boolean isFileSelectable(VirtualFile file) {
        if (file.isDirectory()) {
            return chooseFolders;
        }
        return chooseFiles && (fileFilter == null || fileFilter.value(file));
    }
}
