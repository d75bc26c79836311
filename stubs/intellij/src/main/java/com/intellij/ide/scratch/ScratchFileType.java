// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.scratch.ScratchFileType (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ide.scratch;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.charset.Charset;

import javax.swing.Icon;

/**
 * The file type of scratch files.
 */
public class ScratchFileType implements FileType {
    public static final ScratchFileType INSTANCE = new ScratchFileType();

    @Override
    public String getName() {
        return "Scratch";
    }

    @Override
    public String getDescription() {
        return "Scratch file";
    }

    @Override
    public String getDefaultExtension() {
        return "";
    }

    @Override
    public Icon getIcon() {
        return null;
    }

    @Override
    public boolean isBinary() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public String getCharset(VirtualFile file, byte[] content) {
        return null;
    }
}
