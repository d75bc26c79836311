// Stand-in for the Python plug-in (IntelliJ 183 era) class com.jetbrains.python.PythonFileType (absent from the Debian jars), with the members 025_studio calls.
package com.jetbrains.python;

import javax.swing.Icon;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ui.EmptyIcon;

/** The file type of Python files (.py). */
public class PythonFileType implements FileType {
    public static final PythonFileType INSTANCE = new PythonFileType();

    @Override
    public String getName() {
        return "Python";
    }

    @Override
    public String getDescription() {
        return "Python files";
    }

    @Override
    public String getDefaultExtension() {
        return "py";
    }

    @Override
    public Icon getIcon() {
        return EmptyIcon.ICON_16;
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
        // Always UTF-8 here; the real type honours a coding declaration.
        return "UTF-8";
    }
}
