/*
 * Adds string-valued persistent VFS attributes on top of VfsUtil, stored as one UTF string. Writes
 * read the current value first and skip unchanged values.
 */
package com.aliyun.odps.studio.intellij.component.util;

import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.FileAttribute;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VfsUtilEx extends VfsUtil {

    /**
     * Returns null when nothing is stored, and also when the stored string is empty, because
     * nullize maps "" to null.
     */
    @Nullable
    public static String readVFSAttribute(VirtualFile fileOrDir, FileAttribute attribute) throws IOException {
        DataInputStream iStream = attribute.readAttribute(fileOrDir);
        if (iStream == null) {
            return null;
        }
        try {
            return StringUtil.nullize(iStream.readUTF());
        } finally {
            iStream.close();
        }
    }

    /**
     * Returns false without writing when the value is unchanged. A null value is stored as "",
     * which reads back as null, so null and "" count as the same. A read failure is treated as no
     * previous value, so the write still goes ahead.
     */
    public static boolean writeVFSAttribute(@NotNull final VirtualFile fileOrDir, @NotNull final FileAttribute attribute, @Nullable final String value) throws IOException {
        String oldValue = null;
        try {
            oldValue = readVFSAttribute(fileOrDir, attribute);
        } catch (IOException e) {
            // ignore
        }
        if (Comparing.equal(oldValue, value)) {
            return false;
        }

        try (DataOutputStream oStream = attribute.writeAttribute(fileOrDir)) {
            oStream.writeUTF(StringUtil.notNullize(value));
            return true;
        }
    }

}
