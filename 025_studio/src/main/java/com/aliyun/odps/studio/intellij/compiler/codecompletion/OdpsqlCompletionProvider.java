/*
 * Supplies OdpsQL completion items. For a token at the caret, it builds a CompletionHandler from
 * the file's ODPS project and the keyword case in the code style. The handler receives the script,
 * the offset, the typed prefix and the parent's parse context and syntax tree, and returns LSP
 * CompletionItems. transfer turns each item into a LookupElement with an icon, parentheses
 * handling and case rules chosen by item kind. Each element is tagged with its kind under
 * itemKind, which OdpsqlCompletionWeigher reads to order the list.
 */
package com.aliyun.odps.studio.intellij.compiler.codecompletion;

import com.aliyun.odps.compiler.Script;
import com.aliyun.odps.compiler.SyntaxTreeNode;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.compiler.formatter.OdpsqlCodeStyleSettings;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiElement;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiToken;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.component.util.OdpsqlPsiUtil;
import com.aliyun.odps.studio.intellij.ide.Icons;
import com.aliyun.odps.studio.lsp.handlers.CompletionHandler;
import com.aliyun.odps.studio.lsp.handlers.CompletionItemBuilder;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionService;
import com.intellij.codeInsight.completion.impl.CamelHumpMatcher;
import com.intellij.codeInsight.completion.util.ParenthesesInsertHandler;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.util.ProcessingContext;

import java.util.List;

import javax.swing.Icon;

import org.antlr.v4.runtime.ParserRuleContext;
import org.eclipse.lsp4j.CompletionItem;
import org.jetbrains.annotations.NotNull;

public class OdpsqlCompletionProvider extends CompletionProvider<CompletionParameters> {
    public static final OdpsqlCompletionProvider INSTANCE = new OdpsqlCompletionProvider();

    /**
     * Key under which transfer stores each element's item kind; OdpsqlCompletionWeigher reads it
     * back.
     */
    public static final Key<CompletionItemBuilder.ItemKind> itemKind = new Key<>("itemKind");

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  ProcessingContext context,
                                  @NotNull CompletionResultSet result) {

        if (!StudioSettingsManager.getInstance().getStudioSettings().codeCompletionSettings.enableCodeCompletion) {
            return;
        }

        PsiElement psi = parameters.getPosition();
        if (psi instanceof PsiComment) {
            return;
        }

        // Only OdpsqlPsiToken positions get completion; comments and all other elements return no
        // items.
        if (psi instanceof OdpsqlPsiToken) {
            StudioOdpsProject odpsProject =
                    ConfigUtil.getFileOdpsProject(parameters.getOriginalFile().getProject(),
                                                  parameters.getOriginalFile().getVirtualFile());
            CodeStyleSettings settings = CodeStyleSettingsManager.getSettings(psi.getProject());
            OdpsqlCodeStyleSettings styleSettings = settings.getCustomSettings(OdpsqlCodeStyleSettings.class);
            CompletionHandler completionHandler = new CompletionHandler(odpsProject, styleSettings.KEYWORD_CASE);
            Script script = OdpsqlPsiUtil.getScript(psi);
            // Points one character before the caret, at the last typed character rather than the
            // caret gap.
            int offset = parameters.getOffset() - 1;
            ParserRuleContext ctx = null;
            SyntaxTreeNode stn = null;
            // The parse context and syntax tree come from the parent when it is an
            // OdpsqlPsiElement; otherwise both are passed to the handler as null.
            if (psi.getParent() instanceof OdpsqlPsiElement) {
                OdpsqlPsiElement parentPsi = (OdpsqlPsiElement) psi.getParent();
                ctx = parentPsi.getCtx();
                stn = parentPsi.getAst();
            }
            String prefix = getUserPrefix(psi);
            List<CompletionItem> completionItems = completionHandler.completion(script, offset, prefix, ctx, stn, false);

            CompletionService.getCompletionService()
                             .setAdvertisementText(StudioBundle.msg("codeCompletion.popup.advertisement"));

            // The prefix matcher is rebuilt from the typed prefix with case sensitivity off, so
            // "SEL" still matches "select".
            CompletionResultSet resultSet = result.withPrefixMatcher(new CamelHumpMatcher(prefix, false));
            completionItems.stream().map(this::transfer)
                           .forEach(item -> resultSet.addElement(item));
        }
    }

    /**
     * Copies the optional LSP fields onto the builder one at a time; each null field is skipped,
     * and the insert text is the only value always used.
     */
    private LookupElement transfer(CompletionItem item) {
        LookupElementBuilder lookupItem = null;
        if (item.getData() != null) {
            lookupItem = LookupElementBuilder.create(item.getData(), item.getInsertText());
        } else {
            lookupItem = LookupElementBuilder.create(item.getInsertText());
        }
        if (item.getDetail() != null) {
            lookupItem = lookupItem.withTailText(item.getDetail(), true);
        }
        if (item.getFilterText() != null) {
            // Filter text is shown as type text and added as an extra lookup string, so typing it
            // also finds the item.
            lookupItem = lookupItem.withTypeText(item.getFilterText()).withLookupString(item.getFilterText());
        }
        if (item.getLabel() != null) {
            lookupItem = lookupItem.withPresentableText(item.getLabel());
        }
        // The kind comes from the LSP kind value; the item's kind must not be null.
        CompletionItemBuilder.ItemKind kind = CompletionItemBuilder.ItemKind.forValue(item.getKind().getValue());
        if (isFunction(kind) && item.getLabel() != null) {
            // Functions and methods with a label get parentheses inserted; whether the label shows
            // arguments decides the handler's variant.
            lookupItem = lookupItem.withInsertHandler(ParenthesesInsertHandler.getInstance(isWithParameter(item.getLabel())));
        }
        Icon icon = getIcon(kind);
        if (null != icon)
            lookupItem = lookupItem.withIcon(icon);
        // Every item is shown in bold, and only methods and fields match case-sensitively.
        lookupItem = lookupItem.withBoldness(true).withCaseSensitivity(isCaseSensitive(kind));
        lookupItem.putUserData(itemKind, kind);
        return lookupItem;
    }

    /**
     * Kinds not listed here get no icon.
     */
    private Icon getIcon(CompletionItemBuilder.ItemKind kind) {
        switch (kind) {
            case Keyword:
                return Icons.KEY;
            case Table:
                return Icons.TABLE;
            case Project:
                return Icons.PROJECT;
            case Column:
                return Icons.COLUMN;
            case Function:
                return Icons.FUNCTION;
            case Resource:
                return Icons.RESOURCE;
            case Package:
                return Icons.PACKAGE;
            case Variable:
                return Icons.VARIABLE;
            case User:
                return Icons.DEFAULT_UER;
            case Role:
                return Icons.ROLE;
            case Method:
                return Icons.JAVA_METHOD;
            case Field:
                return Icons.JAVA_FIELD;
            default:
                return null;
        }
    }

    private boolean isCaseSensitive(CompletionItemBuilder.ItemKind kind) {
        switch (kind) {
            case Method:
            case Field:
                return true;
            default:
                return false;
        }
    }

    private boolean isFunction(CompletionItemBuilder.ItemKind kind) {
        switch (kind) {
            case Function:
            case Method:
                return true;
            default:
                return false;
        }
    }

    /**
     * For "count(col)" the parens sit at 5 and 9, a gap of 4, so the result is true; "now()" gives
     * 4-3=1 and is false; with no parens both are -1, giving 0 and false.
     */
    private boolean isWithParameter(String label) {
        int lParen = label.indexOf("(");
        int rParen = label.indexOf(")");
        return rParen - lParen > 1; // ()之间有参数字符串。
    }

    /**
     * Returns the token text before the dummy identifier, so "sel_OdpsStudioZZZ" gives "sel"; if
     * the marker is absent, the whole text is returned.
     */
    private String getUserPrefix(PsiElement psi) {
        String inputTxt = psi.getText();
        int dummyIndex = inputTxt.indexOf("_OdpsStudioZZZ");
        if (dummyIndex >= 0)
            inputTxt = inputTxt.substring(0, dummyIndex);
        return inputTxt;
    }
}
