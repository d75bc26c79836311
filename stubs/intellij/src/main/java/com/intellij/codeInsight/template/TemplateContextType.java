// Stand-in for the IntelliJ Platform 183 class com.intellij.codeInsight.template.TemplateContextType (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.codeInsight.template;

import com.intellij.psi.PsiFile;

/**
 * Where live templates of a context may be expanded.
 */
public abstract class TemplateContextType {
    private final String contextId;
    private final String presentableName;

    protected TemplateContextType(String id, String presentableName) {
        this.contextId = id;
        this.presentableName = presentableName;
    }

    public String getContextId() {
        return contextId;
    }

    public String getPresentableName() {
        return presentableName;
    }

    public abstract boolean isInContext(PsiFile file, int offset);
}
