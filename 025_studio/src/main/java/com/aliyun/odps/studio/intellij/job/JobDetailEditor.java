/*
 * An abstract base for file editors. It keeps a focus flag in step with the select and deselect
 * notifications, makes dispose a no-op and offers no structure view, so subclasses supply only the
 * editor content.
 */
package com.aliyun.odps.studio.intellij.job;

import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.util.UserDataHolderBase;

import org.jetbrains.annotations.Nullable;

public abstract class JobDetailEditor extends UserDataHolderBase implements FileEditor {

    private boolean hasFocus = false;

    @Override
    public void selectNotify() {
        hasFocus = true;
    }

    @Override
    public void deselectNotify() {
        hasFocus = false;
    }

    @Override
    public void dispose() {

    }

    @Nullable
    @Override
    public StructureViewBuilder getStructureViewBuilder() {
        return null;
    }
}
