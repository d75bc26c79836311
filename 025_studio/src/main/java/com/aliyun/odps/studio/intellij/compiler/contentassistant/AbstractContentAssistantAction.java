/*
 * Base for editor intention actions that share one family name and are offered in every context.
 * By default they run outside a write action, and subclasses supply the menu text and the edit.
 */
package com.aliyun.odps.studio.intellij.compiler.contentassistant;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractContentAssistantAction implements IntentionAction {
	private static final String FAMILY_NAME = "ODPS Studio Content Assistant";

	@Nls
	@NotNull
	@Override
	public abstract String getText();

	@Nls
	@NotNull
	@Override
	public String getFamilyName() {
		return FAMILY_NAME;
	}

	/**
	 * Returns true for any project, editor and file, so the intention is offered wherever it is
	 * registered.
	 */
	@Override
	public boolean isAvailable(Project project, Editor editor, PsiFile file) {
		return true;
	}

	@Override
	public abstract void invoke(Project project, Editor editor, PsiFile file) throws IncorrectOperationException;

	/**
	 * A subclass that edits the document must override this to return true, as MoveUpFromClause
	 * does, because document changes need a write action.
	 */
	@Override
	public boolean startInWriteAction() {
		return false;
	}
}
