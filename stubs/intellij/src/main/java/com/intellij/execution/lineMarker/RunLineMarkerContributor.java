// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.lineMarker.RunLineMarkerContributor (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.lineMarker;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;

import javax.swing.Icon;

/**
 * The run marks of a language in the editor's gutter (extension runLineMarkerContributor): the icon
 * and actions of an element that starts something runnable.
 */
public abstract class RunLineMarkerContributor {
    public abstract Info getInfo(PsiElement element);

    /** A run mark: its icon, tooltip and actions. */
    public static class Info {
        public final Icon icon;
        public final AnAction[] actions;
        public final Function<? super PsiElement, String> tooltipProvider;

        public Info(Icon icon, Function<? super PsiElement, String> tooltipProvider, AnAction... actions) {
            this.icon = icon;
            this.actions = actions;
            this.tooltipProvider = tooltipProvider;
        }
    }
}
