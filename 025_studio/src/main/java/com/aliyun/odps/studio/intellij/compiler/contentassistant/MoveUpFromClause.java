/*
 * Intention that places a FROM clause before the SELECT clause. If a FROM element was given, it is
 * cut from its position and reinserted at the start of the SELECT; otherwise a bare FROM keyword
 * is inserted there. The with-methods must be called before invoke, and the fields stay set
 * between uses.
 */
package com.aliyun.odps.studio.intellij.compiler.contentassistant;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;

public class MoveUpFromClause extends AbstractContentAssistantAction {
	private static final String TOKEN_SEPARATOR = " ";

	private PsiElement _fromClause;
	private PsiElement _selectClause;

	public MoveUpFromClause withFromClause(PsiElement fromClause) {
		_fromClause = fromClause;

		return this;
	}

	public MoveUpFromClause withoutFromClause() {
		_fromClause = null;

		return this;
	}

	public MoveUpFromClause withSelectClause(@NotNull PsiElement selectClause) {
		_selectClause = selectClause;

		return this;
	}

	@NotNull
	@Override
	public String getText() {
		// The label depends only on whether a FROM element is currently set.
		return _fromClause == null ?
				"Add 'FROM clause' prior to 'SELECT clause'" :
				"Move up 'FROM clause' prior to 'SELECT clause'";
	}

	@Override
	public void invoke(Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
		Document document = PsiDocumentManager.getInstance(project).getDocument(file);

		if (document != null) {
			String replacement = "FROM";
			assert _selectClause != null;

			// The insert offset is read before any deletion. It stays correct only when the FROM
			// clause lies after the SELECT's start, so deleting it does not shift the offset.
			int replacementOffset = _selectClause.getTextOffset();
			// Distance from the insert point to the new caret. With no FROM element, 4 + 1 = 5
			// puts the caret just after "FROM ". With a FROM element "FROM t" of length 6, the sum
			// becomes 5 + 6 - 4 = 7, just after "FROM t ".
			int fromClauseOffset = replacement.length() + TOKEN_SEPARATOR.length();

			if (_fromClause != null) {
				TextRange fromClauseTextRange = _fromClause.getTextRange();

				fromClauseOffset += fromClauseTextRange.getLength() - replacement.length();
				replacement = _fromClause.getText();

				document.deleteString(
						fromClauseTextRange.getStartOffset(),
						fromClauseTextRange.getEndOffset()
				);
			}

			document.insertString(
					replacementOffset,
					replacement + TOKEN_SEPARATOR
			);
			editor.getCaretModel().moveToOffset(
					replacementOffset + fromClauseOffset
			);

			// Commits so the PSI tree matches the edited text before anything reads it again.
			PsiDocumentManager.getInstance(project).commitDocument(document);
		}
	}

	/**
	 * Overrides the base default because invoke deletes and inserts document text.
	 */
	@Override
	public boolean startInWriteAction() {
		return true;
	}
}
