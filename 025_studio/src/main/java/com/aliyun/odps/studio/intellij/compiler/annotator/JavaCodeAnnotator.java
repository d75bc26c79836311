/*
 * Checks string values of the UDF Resolve annotation in Java code, matched by its fully qualified
 * name, and turns any validation failure into an error annotation on the annotation itself.
 */
package com.aliyun.odps.studio.intellij.compiler.annotator;

import com.aliyun.odps.studio.intellij.development.OdpsDevUtil;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.Annotator;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiArrayInitializerMemberValue;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLiteralExpression;

import org.jetbrains.annotations.NotNull;

public class JavaCodeAnnotator implements Annotator {
    @Override
    public void annotate(@NotNull PsiElement psiElement, @NotNull AnnotationHolder holder) {
        if (psiElement instanceof PsiAnnotation) {
            PsiAnnotation psiAnnotation = (PsiAnnotation)psiElement;
            // Only the value attribute is checked. Any Throwable from validation becomes one error
            // annotation carrying its message, so checking stops at the first bad string in an
            // array.
            if ("com.aliyun.odps.udf.annotation.Resolve".equals(psiAnnotation.getQualifiedName())) {
                PsiAnnotationMemberValue psiValue = psiAnnotation.findAttributeValue("value");
                try {
                    checkResolveValue(psiValue);
                } catch (Throwable t) {
                    holder.createErrorAnnotation(psiElement, t.getMessage());
                }
            }
        }
    }

    /**
     * Recurses into array initializers such as {"a", "b"} and validates each string literal.
     * Non-string literals and other expressions, such as constant references, are skipped without
     * a check.
     */
    private void checkResolveValue(PsiAnnotationMemberValue psiValue) {
        if (psiValue instanceof PsiArrayInitializerMemberValue) {
            for (PsiAnnotationMemberValue childValue: ((PsiArrayInitializerMemberValue)psiValue).getInitializers()) {
                checkResolveValue(childValue);
            }
        } else if (psiValue instanceof PsiLiteralExpression){
            Object value = ((PsiLiteralExpression)psiValue).getValue();
            if (value instanceof String) {
                OdpsDevUtil.checkResolve((String)value);
            }
        }
    }
}
