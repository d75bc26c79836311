/*
 * Builds the formatting model for ODPS SQL files. When the studio's code formatting switch is on,
 * the file root becomes an OdpsqlBlock driven by a FormatCalculator over the common and custom
 * settings. Otherwise the root is a NoFormattingBlock: a single leaf with no children, spacing or
 * indent, which leaves the formatter nothing to rearrange. isEngagedToFormat limits this builder
 * to OdpsQLFile contexts.
 */
package com.aliyun.odps.studio.intellij.compiler.formatter;

import com.aliyun.odps.studio.intellij.compiler.lang.OdpsQL;
import com.aliyun.odps.studio.intellij.compiler.lang.OdpsQLFile;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.CustomFormattingModelBuilder;
import com.intellij.formatting.FormattingModel;
import com.intellij.formatting.FormattingModelProvider;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.formatting.WrapType;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.formatter.common.AbstractBlock;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OdpsqlFormattingModelBuilder implements CustomFormattingModelBuilder {
    @NotNull
    @Override
    public FormattingModel createModel(PsiElement element, CodeStyleSettings settings) {
        PsiFile psiFile = element.getContainingFile();
        AbstractBlock block;
        // The studio switch is read on every createModel call, so turning formatting on or off
        // applies to the next format action without a restart.
        if (StudioSettingsManager.getInstance().getStudioSettings().codeFormattingSettings.enableCodeFormatting) {
            CommonCodeStyleSettings commonSettings = settings.getCommonSettings(OdpsQL.LANGUAGE);
            OdpsqlCodeStyleSettings customSettings = settings.getCustomSettings(OdpsqlCodeStyleSettings.class);
            // If no custom ODPS settings are registered on this settings object, a fresh
            // OdpsqlCodeStyleSettings with default values is used so FormatCalculator never
            // receives null.
            if (customSettings == null) {
                customSettings = new OdpsqlCodeStyleSettings(settings);
            }
            // The root block covers the whole file node, not just the element passed in, with a
            // normal wrap and a fresh alignment shared by nothing yet.
            block = new OdpsqlBlock(psiFile.getNode(), Wrap.createWrap(WrapType.NORMAL, false), Alignment.createAlignment(), 0, 0,
                    new FormatCalculator(commonSettings, customSettings));
        } else {
            block = new NoFormattingBlock(psiFile.getNode());
        }
        return FormattingModelProvider.createFormattingModelForPsiFile(psiFile, block, settings);
    }

    @Override
    public boolean isEngagedToFormat(PsiElement context) {
        // Only elements inside an OdpsQLFile are claimed by this builder.
        return context.getContainingFile() instanceof OdpsQLFile;
    }

    @Nullable
    @Override
    public TextRange getRangeAffectingIndent(PsiFile file, int offset, ASTNode elementAtOffset) {
        // Returning null reports no special range affecting indent at the offset.
        return null;
    }

    /**
     * Whole-file leaf block used when formatting is switched off; with no children and null
     * spacing there are no child boundaries for the formatter to act on.
     */
    private static class NoFormattingBlock extends AbstractBlock {
        NoFormattingBlock(@NotNull ASTNode node) {
            super(node, null, null);
        }

        @Override
        protected List<Block> buildChildren() {
            return Collections.emptyList();
        }

        @Nullable
        @Override
        public Spacing getSpacing(@Nullable Block child1, @NotNull Block child2) {
            return null;
        }

        @Override
        public Indent getIndent() {
            return Indent.getNoneIndent();
        }

        @Override
        public boolean isLeaf() {
            return true;
        }
    }
}
