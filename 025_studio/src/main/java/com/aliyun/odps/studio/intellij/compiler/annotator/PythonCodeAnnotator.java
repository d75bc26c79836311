/*
 * Validates signature strings in Python UDF decorators. A decorator named exactly annotate, in a
 * file that imports the UDF annotate helper, has each string-literal argument checked, and each
 * failure becomes an error annotation on the decorator.
 */
package com.aliyun.odps.studio.intellij.compiler.annotator;

import com.aliyun.odps.studio.intellij.development.OdpsDevUtil;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.Annotator;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.QualifiedName;
import com.jetbrains.python.psi.PyDecorator;
import com.jetbrains.python.psi.PyExpression;
import com.jetbrains.python.psi.StringLiteralExpression;

import org.jetbrains.annotations.NotNull;

public class PythonCodeAnnotator implements Annotator {

    @Override
    public void annotate(@NotNull PsiElement psiElement, @NotNull AnnotationHolder holder) {
        if (psiElement instanceof PyDecorator) {
            PyDecorator pyDecorator = (PyDecorator)psiElement;
            QualifiedName qualifiedName = pyDecorator.getQualifiedName();
            // Only the bare name matches; a qualified form such as mod.annotate has a different
            // toString and is skipped.
            if (qualifiedName != null && "annotate".equals(qualifiedName.toString())) {
                if (OdpsDevUtil.importUdfAnnotate(pyDecorator.getContainingFile())) {
                    for (PyExpression pyExpression : pyDecorator.getArguments()) {
                        if (pyExpression instanceof StringLiteralExpression) {
                            String value = ((StringLiteralExpression)pyExpression).getStringValue();
                            // Arguments are validated one at a time, so several bad strings
                            // produce several error annotations on the same decorator, while
                            // non-literal arguments are ignored.
                            try {
                                OdpsDevUtil.checkResolve(value);
                            } catch (Throwable t) {
                                holder.createErrorAnnotation(psiElement, t.getMessage());
                            }
                        }
                    }
                }
            }
        }
    }
}
