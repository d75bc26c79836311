package com.aliyun.odps.studio.intellij.component.model;

import com.intellij.testFramework.LightVirtualFile;

/**
 * In-memory file that the studio opens in editors or hands to uploads in place of a file on disk
 * (tables, resources, job queues and diffs, generated function content).
 */
public class MockVirtualFile extends LightVirtualFile {
    /**
     * Fixed at construction. Only the two-argument constructor can make a directory, and a file
     * with content never is one.
     */
    private final boolean directory;

    public MockVirtualFile(String name) {
        this(false, name);
    }

    public MockVirtualFile(boolean directory, String name) {
        super(name);
        this.directory = directory;
    }

    public MockVirtualFile(String name, CharSequence content) {
        super(name, content);
        this.directory = false;
    }

    /** The text the file holds in memory. */
    public String getText() {
        // Reads the in-memory content, not anything on disk.
        return getContent().toString();
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }
}
