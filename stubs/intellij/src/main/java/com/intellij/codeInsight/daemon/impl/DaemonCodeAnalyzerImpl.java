// Stand-in for the IntelliJ Platform 183 class com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl (absent from the Debian
// jars): the project's code analysis daemon, here running the annotators of the language over a file's PSI.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.lang.LanguageAnnotators;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolderImpl;
import com.intellij.lang.annotation.AnnotationSession;
import com.intellij.lang.annotation.Annotator;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The project's daemon (a project component): a pass over a file runs every annotator of each element's
 * language (extension annotator) on each element of the PSI, and the open editors of the file show the
 * annotations the pass made.
 */
public class DaemonCodeAnalyzerImpl extends DaemonCodeAnalyzer {
    private final Project project;

    public DaemonCodeAnalyzerImpl(Project project) {
        this.project = project;
    }

    /**
     * The annotations of one pass of the annotators over the file; of those with the same range, severity and
     * message (made on nested elements that start at the same place) one is kept, as the IDE shows one.
     */
    public List<Annotation> annotate(PsiFile file) {
        AnnotationHolderImpl holder = new AnnotationHolderImpl(new AnnotationSession(file));
        annotate(file, holder);
        List<Annotation> distinct = new ArrayList<>();
        for (Annotation annotation : holder) {
            if (distinct.stream().noneMatch(kept -> kept.getStartOffset() == annotation.getStartOffset()
                    && kept.getEndOffset() == annotation.getEndOffset() && kept.getSeverity() == annotation.getSeverity()
                    && Objects.equals(kept.getMessage(), annotation.getMessage()))) {
                distinct.add(annotation);
            }
        }
        return distinct;
    }

    private void annotate(PsiElement element, AnnotationHolderImpl holder) {
        for (Annotator annotator : LanguageAnnotators.INSTANCE.allForLanguage(element.getLanguage())) {
            annotator.annotate(element, holder);
        }
        for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            annotate(child, holder);
        }
    }

    @Override
    public void restart() {
        for (VirtualFile file : FileEditorManager.getInstance(project).getOpenFiles()) {
            PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
            if (psiFile != null) {
                restart(psiFile);
            }
        }
    }

    /** Runs a pass over the file and shows its annotations in the file's open editors. */
    @Override
    public void restart(PsiFile file) {
        // This runs the annotators at once on this thread; the IDE only marks the file for
        // re-highlighting and highlights it later in the background.
        VirtualFile virtualFile = file.getVirtualFile();
        List<Annotation> annotations = annotate(file);
        if (virtualFile != null) {
            for (FileEditor fileEditor : FileEditorManager.getInstance(project).getEditors(virtualFile)) {
                if (fileEditor instanceof TextEditor && ((TextEditor) fileEditor).getEditor() instanceof EditorImpl) {
                    ((EditorImpl) ((TextEditor) fileEditor).getEditor()).showAnnotations(annotations);
                }
            }
        }
    }

    @Override
    public void settingsChanged() {
        restart();
    }

    @Override
    public void updateVisibleHighlighters(Editor editor) {
    }

    @Override
    public void setUpdateByTimerEnabled(boolean value) {
    }

    @Override
    public void disableUpdateByTimer(Disposable parentDisposable) {
    }

    @Override
    public boolean isHighlightingAvailable(PsiFile file) {
        return file != null && file.isPhysical();
    }

    @Override
    public void setImportHintsEnabled(PsiFile file, boolean value) {
    }

    @Override
    public void resetImportHintsEnabledForProject() {
    }

    @Override
    public void setHighlightingEnabled(PsiFile file, boolean value) {
    }

    /**
     * Always false, and setImportHintsEnabled is ignored; the IDE keeps that setting per file.
     */
    @Override
    public boolean isImportHintsEnabled(PsiFile file) {
        return false;
    }

    @Override
    public boolean isAutohintsAvailable(PsiFile file) {
        return false;
    }

    @Override
    public void autoImportReferenceAtCursor(Editor editor, PsiFile file) {
    }
}
