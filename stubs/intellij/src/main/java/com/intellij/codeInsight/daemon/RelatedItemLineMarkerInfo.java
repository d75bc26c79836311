// Stand-in for the IntelliJ Platform 183 class com.intellij.codeInsight.daemon.RelatedItemLineMarkerInfo (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.codeInsight.daemon;

import com.intellij.psi.PsiElement;

/**
 * A gutter mark on an element that leads to related items.
 */
public class RelatedItemLineMarkerInfo<T extends PsiElement> {
    private final T element;

    public RelatedItemLineMarkerInfo(T element) {
        this.element = element;
    }

    public T getElement() {
        return element;
    }
}
