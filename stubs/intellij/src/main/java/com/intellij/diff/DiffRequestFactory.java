// Stand-in for the IntelliJ Platform 183 class com.intellij.diff.DiffRequestFactory (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.diff;

import java.io.IOException;

import com.intellij.diff.requests.SimpleDiffRequest;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

/**
 * Makes diff requests, e.g. of the texts of two files.
 */
public class DiffRequestFactory {
    private static final DiffRequestFactory INSTANCE = new DiffRequestFactory();

    public static DiffRequestFactory getInstance() {
        return INSTANCE;
    }

    public SimpleDiffRequest createFromFiles(Project project, VirtualFile file1, VirtualFile file2) {
        DiffContentFactory contents = DiffContentFactory.getInstance();
        return new SimpleDiffRequest(file1.getName() + " vs " + file2.getName(),
                contents.create(text(file1)), contents.create(text(file2)), file1.getName(), file2.getName());
    }

    private static String text(VirtualFile file) {
        try {
            // Text snapshots here, not the files' live documents as in the platform.
            return StringUtil.convertLineSeparators(VfsUtilCore.loadText(file));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
