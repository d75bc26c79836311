// Stand-in for the IntelliJ Platform 183 class com.intellij.codeInsight.completion.CodeCompletionHandlerBase (absent from the Debian
// jars): completion at the caret of an editor, as the IDE's code completion action invokes it.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.completion.impl.CamelHumpMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.impl.source.PsiFileImpl;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Completion at the caret: the contributors of the file's language prepare it, a copy of the file with their
 * dummy identifier at the caret is parsed, and each contributor adds the items for the element there that
 * match the typed prefix. The items are shown in a popup under the caret; the chosen one replaces the prefix.
 */
public class CodeCompletionHandlerBase {
    private final CompletionType completionType;

    public CodeCompletionHandlerBase(CompletionType completionType) {
        this.completionType = completionType;
    }

    public void invokeCompletion(Project project, Editor editor) {
        invokeCompletion(project, editor, 1);
    }

    public void invokeCompletion(Project project, Editor editor, int invocationCount) {
        List<LookupElement> items = complete(project, editor, invocationCount);
        // This runs on the calling thread and shows even a single item in the popup; the IDE
        // computes completion in the background and, by default, inserts a lone item of an
        // explicit call at once.
        if (!items.isEmpty() && editor.getContentComponent().isShowing()) {
            showLookup(project, editor, items);
        }
    }

    /** The items the contributors give at the editor's caret. */
    public List<LookupElement> complete(Project project, Editor editor, int invocationCount) {
        List<LookupElement> items = new ArrayList<>();
        Document document = editor.getDocument();
        PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(document);
        if (file == null) {
            return items;
        }
        int offset = editor.getCaretModel().getOffset();
        List<CompletionContributor> contributors = CompletionContributor.forLanguage(file.getLanguage());
        CompletionInitializationContext context = new CompletionInitializationContext(file, offset);
        for (CompletionContributor contributor : contributors) {
            contributor.beforeCompletion(context);
        }
        String text = document.getText();
        // Only the dummy identifier is read back from the context; a replacement offset the
        // contributors set is ignored here, unlike in the IDE.
        String copyText = text.substring(0, offset) + context.getDummyIdentifier() + text.substring(offset);
        PsiFile copy = PsiFileFactory.getInstance(project).createFileFromText(file.getName(), file.getLanguage(),
                copyText, false, false);
        ((PsiFileImpl) copy).setOriginalFile(file);
        PsiElement position = copy.findElementAt(offset);
        if (position == null) {
            return items;
        }
        int start = position.getTextRange().getStartOffset();
        String prefix = position.getText().substring(0, Math.max(0, Math.min(offset - start, position.getTextLength())));
        CompletionParameters parameters = new CompletionParameters(position, file, completionType, offset, invocationCount);
        CompletionResultSet result = new CompletionResultSet(new CamelHumpMatcher(prefix, false), items);
        for (CompletionContributor contributor : contributors) {
            contributor.fillCompletionVariants(parameters, result);
        }
        return items;
    }

    private void showLookup(Project project, Editor editor, List<LookupElement> items) {
        JPopupMenu popup = new JPopupMenu();
        for (LookupElement item : items) {
            String text = item instanceof LookupElementBuilder && ((LookupElementBuilder) item).getPresentableText() != null
                    ? ((LookupElementBuilder) item).getPresentableText() : item.getLookupString();
            JMenuItem menuItem = new JMenuItem(text);
            menuItem.addActionListener(e -> insert(project, editor, item));
            popup.add(menuItem);
        }
        Point caret = editor.offsetToXY(editor.getCaretModel().getOffset());
        popup.show(editor.getContentComponent(), caret.x, caret.y + editor.getLineHeight());
    }

    /** Replaces the identifier part typed before the caret with the item, then lets the item finish its insertion. */
    private void insert(Project project, Editor editor, LookupElement item) {
        Document document = editor.getDocument();
        int offset = editor.getCaretModel().getOffset();
        int start = offset;
        CharSequence text = document.getCharsSequence();
        while (start > 0 && Character.isJavaIdentifierPart(text.charAt(start - 1))) {
            start--;
        }
        int from = start;
        String lookupString = item.getLookupString();
        ApplicationManager.getApplication().runWriteAction(() -> document.replaceString(from, offset, lookupString));
        editor.getCaretModel().moveToOffset(from + lookupString.length());
        item.handleInsert(new InsertionContext(document, from, from + lookupString.length()));
    }
}
