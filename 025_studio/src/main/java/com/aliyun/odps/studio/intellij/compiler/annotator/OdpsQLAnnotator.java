/*
 * Entry annotator for SQL. It acts only on SQL PSI elements whose file the configuration allows to
 * compile, then delegates to the color annotator and then the type-checking annotator. Both write
 * into the same holder, so color annotations are created first.
 */
package com.aliyun.odps.studio.intellij.compiler.annotator;

import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.component.util.OdpsqlPsiUtil;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.Annotator;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

public class OdpsQLAnnotator implements Annotator {

    @Override
    public void annotate(PsiElement element, AnnotationHolder holder) {
        if (OdpsqlPsiUtil.isOdpsElement(element)) {
            VirtualFile vf = element.getContainingFile().getVirtualFile();
            if (ConfigUtil.shouldCompile(vf)) {
                ColorAnnotator.INSTANCE.annotate(element, holder);
                TypeCheckingAnnotator.INSTANCE.annotate(element, holder);
            }
        }
    }
}
