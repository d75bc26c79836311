// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.vfs.newvfs.FileAttribute (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.VirtualFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A named attribute kept per file: bytes written through writeAttribute are read back by readAttribute.
 */
public class FileAttribute {
    private final String id;
    private final Map<VirtualFile, byte[]> values = new WeakHashMap<>();

    public FileAttribute(String id) {
        this.id = id;
    }

    /**
     * Ignores version and fixedSize; values stay in memory, where the IDE persists them.
     */
    public FileAttribute(String id, int version, boolean fixedSize) {
        this(id);
    }

    public DataInputStream readAttribute(VirtualFile file) {
        byte[] bytes;
        synchronized (values) {
            bytes = values.get(file);
        }
        return bytes == null ? null : new DataInputStream(new ByteArrayInputStream(bytes));
    }

    public DataOutputStream writeAttribute(VirtualFile file) {
        return new DataOutputStream(new ByteArrayOutputStream() {
            @Override
            public void close() {
                synchronized (values) {
                    values.put(file, toByteArray());
                }
            }
        });
    }
}
