/*
 * Returns the text editor currently selected in the project's file editor manager, or null when
 * none is selected.
 */
package com.aliyun.odps.studio.intellij.compiler.psi.psiViewer;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;

public class OdpsqlViewerUtil {
	public static Editor getCurrentEditor(Project project) {
		return FileEditorManager.getInstance(project).getSelectedTextEditor();
	}
}
