/*
 * Before the formatter runs on an ODPS SQL file, rewrites the letter case of identifiers,
 * keywords, function names and type names inside the requested range, following the custom code
 * style settings. process first checks that formatting applies and records a usage event. It then
 * walks the PSI tree depth-first and hands each element that lies inside the range and passes
 * shouldProcess to a FormatProcessor bound to the file's document, along with the case option that
 * matches the element's kind. After the walk the document is committed so the PSI tree and the
 * document agree again.
 */
package com.aliyun.odps.studio.intellij.compiler.formatter;

import com.aliyun.odps.compiler.SyntaxTreeNode;
import com.aliyun.odps.compiler.TypeDeclaration;
import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.studio.compiler.OdpsqlStnUtil;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.intellij.compiler.lang.OdpsQLFile;
import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlElementType;
import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlTokenType;
import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlTypes;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiElement;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiIdentifier;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiKeyword;
import com.aliyun.odps.studio.intellij.component.util.OdpsqlPsiUtil;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.impl.source.codeStyle.PreFormatProcessor;

import java.util.concurrent.atomic.AtomicInteger;

import org.antlr.v4.runtime.ParserRuleContext;
import org.jetbrains.annotations.NotNull;

public class OdpsqlPreFormatProcessor implements PreFormatProcessor {

    /**
     * False for a null element, for a file that is not an OdpsQLFile, and when code formatting is
     * turned off in the studio settings; in each case process returns the range unchanged and does
     * nothing else.
     */
    private static boolean isApplicableTo(PsiElement element) {
        return (element != null &&
                element.getContainingFile() instanceof OdpsQLFile &&
                StudioSettingsManager.getInstance().getStudioSettings().codeFormattingSettings.enableCodeFormatting);
    }

    @NotNull
    @Override
    public TextRange process(@NotNull ASTNode element, @NotNull TextRange range) {
        PsiElement e = element.getPsi();
        if(!isApplicableTo(e))
            return range;
        ModuleStatisticsManager.getInstance()
                .triggerModuleUsed(ModuleType.STUDIO_PROJECT_FORMAT);
        final OdpsqlCodeStyleSettings styleSettings =
                CodeStyleSettingsManager.getSettings(e.getProject()).getCustomSettings(OdpsqlCodeStyleSettings.class);
        Document document = e.getContainingFile().getViewProvider().getDocument();
        FormatProcessor processor = new FormatProcessor(document, styleSettings.KEYWORD_CASE);
        AtomicInteger delta = new AtomicInteger(0);
        e.accept(new PsiRecursiveElementVisitor() {
            @Override
            public void visitElement(PsiElement element) {
                // Only elements whose whole text range lies inside the requested range are
                // rewritten. super.visitElement still runs for every element, so children inside
                // the range are reached even when their parent straddles the range edge.
                if(range.contains(element.getTextRange()) && shouldProcess(element)) {
                    if(element instanceof OdpsqlPsiIdentifier) {
                        processor.processWordCase(element, styleSettings.IDENTIFIER_CASE);
                    }else if(element instanceof OdpsqlPsiKeyword) {
                        // Keywords whose parent is a type node are skipped here because the
                        // TYPE_CASE rewrite of that parent covers them. Keyword tokens marked
                        // case-sensitive are never rewritten.
                        if(!(isType(element.getParent()) ||
                                OdpsqlTokenType.isCaseSensitive(((OdpsqlPsiKeyword) element).getElementType()))) {
                            processor.processWordCase(element, styleSettings.KEYWORD_CASE);
                        }
                    }
                    else if(element instanceof OdpsqlPsiElement) {
                        OdpsqlElementType type = ((OdpsqlPsiElement) element).getPtType();
                        // The function-name check and the type check are independent, so an
                        // element that is both gets the function case rewrite first and then the
                        // type case rewrite.
                        if(OdpsqlTypes.FUNCTION_NAME.equals(type)) {
                            processor.processWordCase(element, styleSettings.FUNCTION_CASE);
                        }
                        if(isType(element)) {
                            processor.processWordCase(element, styleSettings.TYPE_CASE);
                        }
                    }
                }
                super.visitElement(element);
            }
        });
        // Commits pending document changes so the PSI tree is back in step with the document
        // before formatting continues.
        PsiDocumentManager.getInstance(e.getProject()).commitDocument(document);
        return range.grown(delta.get());
    }

    /**
     * Returns false for any element nested in a SET statement, or in a UDT context found from its
     * syntax tree node, so that text keeps the case it was written in.
     */
    private boolean shouldProcess(PsiElement element) {
        if(OdpsqlPsiUtil.isInsideType(element, OdpsParser.SetStatementContext.class)) {
            return false;
        }
        SyntaxTreeNode stn = OdpsqlPsiUtil.getSyntaxTreeNode(element);
        if(OdpsqlStnUtil.findInsideUdtContext(stn) != null) {
            return false;
        }
        return true;
    }

    /**
     * True only for an OdpsqlPsiElement whose syntax tree node is a TypeDeclaration and whose
     * parser context class name ends with TypeContext; any other element gives false.
     */
    private boolean isType(PsiElement element) {
        if(element instanceof OdpsqlPsiElement) {
            SyntaxTreeNode stn = ((OdpsqlPsiElement) element).getAst();
            ParserRuleContext ctx = ((OdpsqlPsiElement) element).getCtx();
            return (stn instanceof TypeDeclaration &&
                    ctx.getClass().getName().endsWith("TypeContext"));
        }
        return false;
    }
}
