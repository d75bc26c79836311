// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.vfs.LocalFileSystem (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.local.CoreLocalFileSystem;

import java.io.File;

/**
 * The file system of local files, over the platform core's local file system.
 */
public class LocalFileSystem extends CoreLocalFileSystem {
    private static final LocalFileSystem INSTANCE = new LocalFileSystem();

    public static LocalFileSystem getInstance() {
        return INSTANCE;
    }

    public VirtualFile refreshAndFindFileByIoFile(File file) {
        return findFileByIoFile(file);
    }
}
