/*
 * Turns an AST node into its PSI element by looking up the compiler syntax-tree node mapped from
 * the node's ANTLR context. A Script yields an OdpsqlPsiScript and is also stored, together with
 * the compiler, on the containing OdpsQLFile. An Identifier yields an OdpsqlPsiIdentifier, and any
 * other mapping yields an OdpsqlPsiElement. Without a compiler on the node, a plain
 * ASTWrapperPsiElement is returned.
 */
package com.aliyun.odps.studio.intellij.compiler.psi;

import com.aliyun.odps.compiler.Identifier;
import com.aliyun.odps.compiler.Script;
import com.aliyun.odps.compiler.SyntaxTreeNode;
import com.aliyun.odps.compiler.compiler.TreeMapper;
import com.aliyun.odps.studio.compiler.StudioOdpsCompiler;
import com.aliyun.odps.studio.intellij.compiler.lang.OdpsQLFile;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiElement;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiIdentifier;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiScript;
import com.aliyun.odps.studio.intellij.ide.StudioDataKeys;
import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.antlr.v4.runtime.ParserRuleContext;

public class OdpsqlPsiElementCreator {
    public static PsiElement createPsi(ASTNode node) {
        PsiElement psi = new ASTWrapperPsiElement(node);
        ParserRuleContext antlrParseTreeNode = node.getUserData(StudioDataKeys.ANTLR_PARSE_TREE_NODE);
        StudioOdpsCompiler compiler = node.getUserData(StudioDataKeys.COMPILER);
        if (compiler != null) {
            TreeMapper treeMapper = compiler.getTreeMapper();
            // With no tree mapper, the plain wrapper is returned early and the ANTLR node stays in
            // the node's user data, because the clearing step below is skipped.
            if (treeMapper == null) {
                return psi;
            }

            SyntaxTreeNode syntaxTreeNode = treeMapper.getAstNodeFromParseTreeNode(antlrParseTreeNode);
            if (syntaxTreeNode instanceof Script) {
                Script script = (Script) syntaxTreeNode;
                PsiFile psiFile = psi.getContainingFile();
                if (psiFile instanceof OdpsQLFile) {
                    ((OdpsQLFile) psiFile).setScript(script);
                    psiFile.putUserData(StudioDataKeys.COMPILER, compiler);
                }
                psi = new OdpsqlPsiScript(node, antlrParseTreeNode, script);
            }  else if (syntaxTreeNode instanceof Identifier) {
                psi = new OdpsqlPsiIdentifier(node, antlrParseTreeNode, (Identifier) syntaxTreeNode);
            } else {
                // A null mapping also lands here, giving an OdpsqlPsiElement with no syntax node.
                psi = new OdpsqlPsiElement(node, antlrParseTreeNode, syntaxTreeNode);
            }
        }
        // The ANTLR node is dropped from the AST node once the PSI is built; the PSI elements
        // above already got it as a constructor argument.
        node.putUserData(StudioDataKeys.ANTLR_PARSE_TREE_NODE, null);
        return psi;
    }
}
