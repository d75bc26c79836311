// Stand-in for the IntelliJ Platform 183 class com.intellij.lang.annotation.AnnotationHolderImpl (absent from the Debian jars):
// the annotations an annotator pass creates.
package com.intellij.lang.annotation;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;

/**
 * Collects the annotations the annotators of a file create, each over the text range it names.
 */
public class AnnotationHolderImpl extends ArrayList<Annotation> implements AnnotationHolder {
    private final AnnotationSession session;

    public AnnotationHolderImpl(AnnotationSession session) {
        this.session = session;
    }

    @Override
    public Annotation createErrorAnnotation(PsiElement element, String message) {
        return createAnnotation(HighlightSeverity.ERROR, element.getTextRange(), message);
    }

    @Override
    public Annotation createErrorAnnotation(ASTNode node, String message) {
        return createAnnotation(HighlightSeverity.ERROR, node.getTextRange(), message);
    }

    @Override
    public Annotation createErrorAnnotation(TextRange range, String message) {
        return createAnnotation(HighlightSeverity.ERROR, range, message);
    }

    @Override
    public Annotation createWarningAnnotation(PsiElement element, String message) {
        return createAnnotation(HighlightSeverity.WARNING, element.getTextRange(), message);
    }

    @Override
    public Annotation createWarningAnnotation(ASTNode node, String message) {
        return createAnnotation(HighlightSeverity.WARNING, node.getTextRange(), message);
    }

    @Override
    public Annotation createWarningAnnotation(TextRange range, String message) {
        return createAnnotation(HighlightSeverity.WARNING, range, message);
    }

    @Override
    public Annotation createWeakWarningAnnotation(PsiElement element, String message) {
        return createAnnotation(HighlightSeverity.WEAK_WARNING, element.getTextRange(), message);
    }

    @Override
    public Annotation createWeakWarningAnnotation(ASTNode node, String message) {
        return createAnnotation(HighlightSeverity.WEAK_WARNING, node.getTextRange(), message);
    }

    @Override
    public Annotation createWeakWarningAnnotation(TextRange range, String message) {
        return createAnnotation(HighlightSeverity.WEAK_WARNING, range, message);
    }

    @Override
    public Annotation createInfoAnnotation(PsiElement element, String message) {
        return createAnnotation(HighlightSeverity.INFORMATION, element.getTextRange(), message);
    }

    @Override
    public Annotation createInfoAnnotation(ASTNode node, String message) {
        return createAnnotation(HighlightSeverity.INFORMATION, node.getTextRange(), message);
    }

    @Override
    public Annotation createInfoAnnotation(TextRange range, String message) {
        return createAnnotation(HighlightSeverity.INFORMATION, range, message);
    }

    /**
     * The tooltip here is the message exactly as given; the platform's holder escapes the message
     * and wraps it in HTML for the tooltip.
     */
    @Override
    public Annotation createAnnotation(HighlightSeverity severity, TextRange range, String message) {
        return createAnnotation(severity, range, message, message);
    }

    @Override
    public Annotation createAnnotation(HighlightSeverity severity, TextRange range, String message, String tooltip) {
        Annotation annotation = new Annotation(range.getStartOffset(), range.getEndOffset(), severity, message, tooltip);
        add(annotation);
        return annotation;
    }

    @Override
    public AnnotationSession getCurrentAnnotationSession() {
        return session;
    }

    /**
     * Always false in this stub; the platform's holder returns the batch flag passed to its
     * constructor.
     */
    @Override
    public boolean isBatchMode() {
        return false;
    }
}
