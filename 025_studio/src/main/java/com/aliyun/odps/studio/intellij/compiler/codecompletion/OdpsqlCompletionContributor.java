/*
 * Wires OdpsQL completion into the platform. The same provider serves basic and smart completion
 * at every PSI position, and the completion copy of the file is prepared with a fixed dummy
 * identifier. The auto popup also opens on '@' and, if a setting allows, on space, and the lookup
 * is always shown.
 */
package com.aliyun.odps.studio.intellij.compiler.codecompletion;

import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.intellij.codeInsight.completion.AutoCompletionContext;
import com.intellij.codeInsight.completion.AutoCompletionDecision;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionInitializationContext;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OdpsqlCompletionContributor extends CompletionContributor {
    /**
     * OdpsqlCompletionProvider.getUserPrefix strips this same literal from token text, so both
     * strings must stay identical.
     */
    private static final String DUMMY_IDENTIFIER = "_OdpsStudioZZZ";

    public OdpsqlCompletionContributor() {
        PsiElementPattern.Capture<PsiElement> everywhere = PlatformPatterns.psiElement();
        extend(CompletionType.BASIC, everywhere, OdpsqlCompletionProvider.INSTANCE);
        extend(CompletionType.SMART, everywhere, OdpsqlCompletionProvider.INSTANCE);
    }

    @Override
    public void beforeCompletion(CompletionInitializationContext context) {
        // Setting the replacement offset to the start offset means an accepted item is inserted at
        // the caret and no text after it is replaced.
        context.setReplacementOffset(context.getStartOffset());
        context.setDummyIdentifier(DUMMY_IDENTIFIER);
    }

    @Override
    public boolean invokeAutoPopup(@NotNull PsiElement position, char typeChar) {
        if (typeChar == '@')
            return true;
        // Whether typing a space opens completion depends on the user's code completion setting.
        if (typeChar == ' ')
            return StudioSettingsManager.getInstance().getStudioSettings().codeCompletionSettings.spaceInvokeCodeCompletion;
        return super.invokeAutoPopup(position, typeChar);
    }

    @Nullable
    @Override
    public AutoCompletionDecision handleAutoCompletionPossibility(AutoCompletionContext context) {
        // The lookup list is always shown, even when only one candidate could be inserted
        // automatically.
        return AutoCompletionDecision.SHOW_LOOKUP;
    }
}
