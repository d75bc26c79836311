/*
 * Hosts an editable SQL editor for the SELECT part of a DDL, backed by an in-memory ODPS script
 * file for the given project. Every document change calls the listener's updateSql so the
 * generated statement can be rebuilt. reset swaps in a brand-new editor holding the starting text.
 */
package com.aliyun.odps.studio.intellij.ddlbuilder.tab;

import com.aliyun.odps.studio.intellij.ddlbuilder.DdlChangeListener;
import com.aliyun.odps.studio.intellij.script.OdpsScriptVirtualFile;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorProvider;
import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class SelectTab extends JPanel {

    private PsiAwareTextEditorProvider provider;

    /**
     * Volatile, so a thread reading the field after reset sees the newly created editor.
     */
    private volatile TextEditor editor;

    private StudioOdpsProject odpsProject;
    private Project project;

    private DdlChangeListener listener;

    public SelectTab(Project project, StudioOdpsProject odpsProject, DdlChangeListener listener) {
        provider = new PsiAwareTextEditorProvider();
        setLayout(new BorderLayout());
        this.project = project;
        this.odpsProject = odpsProject;
        this.listener = listener;
        setPreferredSize(new Dimension(0, 0));
        createEditor("SELECT * FROM");
    }

    private void createEditor(String content) {
        // Removes the previous editor's component so that only one editor is shown after a reset.
        removeAll();

        String odpsProjectName = odpsProject.getProject();
        OdpsScriptVirtualFile odpsScriptFile = new OdpsScriptVirtualFile(odpsProject, odpsProjectName, content);
        // Made writable so the user can type into the editor.
        odpsScriptFile.setWritable(true);

        editor = (TextEditor) provider.createEditor(project, odpsScriptFile);

        editor.getEditor().getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void documentChanged(@NotNull DocumentEvent event) {
                // The listener may be null, in which case edits are not reported.
                if (listener != null) {
                    listener.updateSql();
                }
            }
        });

        add(editor.getComponent());
    }

    public String getEditorContent() {
        // Reads from whichever editor is current, so after reset it returns the fresh starting
        // text.
        return editor.getEditor().getDocument().getText();
    }

    public void reset() {
        createEditor("SELECT * FROM");
    }
}
