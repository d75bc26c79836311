// Stand-in for the IntelliJ Platform 183 class com.intellij.codeInsight.daemon.RelatedItemLineMarkerProvider (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.codeInsight.daemon;

import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Gutter marks of a language: the editor asks the provider for the marks of each element.
 */
public abstract class RelatedItemLineMarkerProvider {
    public List<RelatedItemLineMarkerInfo> collectMarkers(Collection<? extends PsiElement> elements) {
        List<RelatedItemLineMarkerInfo> result = new ArrayList<>();
        for (PsiElement element : elements) {
            collectNavigationMarkers(element, result);
        }
        return result;
    }

    protected abstract void collectNavigationMarkers(PsiElement element, Collection<? super RelatedItemLineMarkerInfo> result);
}
