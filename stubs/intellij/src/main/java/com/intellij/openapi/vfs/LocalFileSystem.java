// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.vfs.LocalFileSystem (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.local.CoreLocalFileSystem;
import com.intellij.openapi.vfs.local.CoreLocalVirtualFile;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The file system of local files, over the platform core's local file system. As in the IDE's persistent
 * file system, each path has one file object (with its user data) and a number of its own.
 */
public class LocalFileSystem extends CoreLocalFileSystem {
    private static final LocalFileSystem INSTANCE = new LocalFileSystem();

    private final Map<String, LocalFile> files = new ConcurrentHashMap<>();

    public static LocalFileSystem getInstance() {
        return INSTANCE;
    }

    /**
     * Checks the disk on each call, so files are found without a refresh; the IDE looks only in
     * its cached tree.
     */
    @Override
    public VirtualFile findFileByIoFile(File file) {
        return file.exists() ? file(file) : null;
    }

    private LocalFile file(File file) {
        File absolute = file.getAbsoluteFile();
        return files.computeIfAbsent(absolute.getPath(), path -> new LocalFile(absolute, files.size() + 1));
    }

    public VirtualFile refreshAndFindFileByIoFile(File file) {
        return findFileByIoFile(file);
    }

    /** A local file of the file system, known by its id. */
    private class LocalFile extends CoreLocalVirtualFile implements VirtualFileWithId {
        private final File file;
        private final int id;

        LocalFile(File file, int id) {
            super(LocalFileSystem.this, file);
            this.file = file;
            this.id = id;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public VirtualFile getParent() {
            File parent = file.getParentFile();
            return parent == null ? null : file(parent);
        }

        @Override
        public VirtualFile[] getChildren() {
            File[] children = file.listFiles();
            if (children == null) {
                return VirtualFile.EMPTY_ARRAY;
            }
            VirtualFile[] result = new VirtualFile[children.length];
            for (int i = 0; i < children.length; i++) {
                result[i] = file(children[i]);
            }
            return result;
        }
    }
}
