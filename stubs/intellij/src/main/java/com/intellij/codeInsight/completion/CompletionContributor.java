// Stand-in for the IntelliJ Platform 183 class com.intellij.codeInsight.completion.CompletionContributor (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.codeInsight.completion;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.List;

/**
 * A language's completion (extension completion.contributor): the providers it registered for a kind
 * of completion and a place pattern run when completion is asked for at a matching position.
 */
public abstract class CompletionContributor {
    private static final LanguageExtension<CompletionContributor> CONTRIBUTORS =
            new LanguageExtension<>("com.intellij.completion.contributor");

    private final List<Object[]> providers = new ArrayList<>();

    /** The contributors registered for the language. */
    public static List<CompletionContributor> forLanguage(Language language) {
        return CONTRIBUTORS.allForLanguage(language);
    }

    public final void extend(CompletionType type, ElementPattern<? extends PsiElement> place,
                             CompletionProvider<CompletionParameters> provider) {
        providers.add(new Object[]{type, place, provider});
    }

    @SuppressWarnings("unchecked")
    public void fillCompletionVariants(CompletionParameters parameters, CompletionResultSet result) {
        // Every matching provider runs; the IDE stops after one calls stopHere on the result,
        // which this stub lacks.
        for (Object[] entry : providers) {
            if (entry[0] == parameters.getCompletionType()
                    && ((ElementPattern<? extends PsiElement>) entry[1]).accepts(parameters.getPosition())) {
                ((CompletionProvider<CompletionParameters>) entry[2])
                        .addCompletionVariants(parameters, new ProcessingContext(), result);
            }
        }
    }

    public void beforeCompletion(CompletionInitializationContext context) {
    }

    public boolean invokeAutoPopup(PsiElement position, char typeChar) {
        return false;
    }

    public AutoCompletionDecision handleAutoCompletionPossibility(AutoCompletionContext context) {
        return null;
    }
}
