package com.aliyun.odps.studio.intellij.script;

import com.aliyun.odps.studio.intellij.project.ProjectHolderVirtualFile;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;

import java.util.Map;

/**
 * An SQL script held in memory and bound to a project: generated DDL, a view's text, a job's query. It is
 * read-only until setWritable(true); a view's text may redefine tables, and a file marked to ignore
 * errors gets no type-check annotations. Settings attached to it are applied when it is compiled.
 */
public class OdpsScriptVirtualFile extends ProjectHolderVirtualFile {
    private final boolean viewText;
    private final boolean ignoreError;
    private boolean writable;
    /**
     * Null until setSettingsMap is called.
     */
    private Map settingsMap;

    public OdpsScriptVirtualFile(StudioOdpsProject project, String name, String content) {
        // Neither view text nor ignoring errors.
        this(project, name, content, false);
    }

    public OdpsScriptVirtualFile(StudioOdpsProject project, String name, String content, boolean viewText) {
        // Errors are not ignored by default.
        this(project, name, content, viewText, false);
    }

    public OdpsScriptVirtualFile(StudioOdpsProject project, String name, String content, boolean viewText,
                                 boolean ignoreError) {
        super(name, project);
        this.viewText = viewText;
        this.ignoreError = ignoreError;
        // the content is set while the file may still be written; read-only after
        this.writable = true;
        // The content goes in while writable is briefly true.
        setContent(null, content, false);
        // From here isWritable reports false until setWritable(true).
        this.writable = false;
    }

    public boolean isViewText() {
        return viewText;
    }

    public boolean isIgnoreError() {
        return ignoreError;
    }

    public Map getSettingsMap() {
        return settingsMap;
    }

    public void setSettingsMap(Map settingsMap) {
        this.settingsMap = settingsMap;
    }

    @Override
    public void setWritable(boolean writable) {
        // Only sets the flag that isWritable reports.
        this.writable = writable;
    }

    @Override
    public boolean isWritable() {
        return writable;
    }
}
