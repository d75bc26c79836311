// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.vfs.VfsUtil (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.vfs;

import java.io.File;
import java.net.URL;

/**
 * Finds local files as virtual files.
 */
public class VfsUtil extends VfsUtilCore {
    /**
     * refreshIfNeeded is ignored; the IDE refreshes when it is true.
     */
    public static VirtualFile findFileByIoFile(File file, boolean refreshIfNeeded) {
        return LocalFileSystem.getInstance().findFileByIoFile(file);
    }

    public static VirtualFile findFileByURL(URL url) {
        String path = convertFromUrl(url);
        return path.startsWith("file://") ? LocalFileSystem.getInstance().findFileByPath(path.substring(7)) : null;
    }
}
