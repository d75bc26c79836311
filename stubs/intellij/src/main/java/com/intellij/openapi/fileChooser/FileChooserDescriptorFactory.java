// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.fileChooser.FileChooserDescriptorFactory (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.fileChooser;

/**
 * The usual file chooser descriptors.
 */
public class FileChooserDescriptorFactory {
    public static FileChooserDescriptor createSingleFolderDescriptor() {
        return new FileChooserDescriptor(false, true, false, false, false, false);
    }

    public static FileChooserDescriptor createSingleFileDescriptor() {
        return new FileChooserDescriptor(true, false, false, false, false, false);
    }

    public static FileChooserDescriptor createSingleFileOrFolderDescriptor() {
        return new FileChooserDescriptor(true, true, false, false, false, false);
    }
}
