/*
 * A PSI element over an AST node that also keeps the ANTLR parse context and the compiler
 * syntax-tree node it was built from. The element type must be an OdpsqlElementType, which
 * supplies the parse-tree name. toString joins that name with the syntax-tree class name, for
 * example "OdpsqlPsiElement: pt=<type name>, ast=Identifier".
 */
package com.aliyun.odps.studio.intellij.compiler.psi.tree;

import com.aliyun.odps.compiler.SyntaxTreeNode;
import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlElementType;
import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlPsiReference;
import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiReference;

import org.antlr.v4.runtime.ParserRuleContext;

public class OdpsqlPsiElement extends ASTWrapperPsiElement {
    ParserRuleContext _ctx;
    SyntaxTreeNode _ast;

    public OdpsqlPsiElement(ASTNode node, ParserRuleContext ctx, SyntaxTreeNode ast) {
        super(node);
        _ctx = ctx;
        _ast = ast;
    }

    public String getPtName() {
        return getPtType().getName();
    }
    public String getAstName() {
        // Gives an empty string when no syntax-tree node was attached.
        return null == _ast ? "" : _ast.getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ": pt=" + getPtName() + ", ast=" + getAstName();
    }

    public ParserRuleContext getCtx() {
        return _ctx;
    }

    public SyntaxTreeNode getAst() {
        return _ast;
    }

    public OdpsqlElementType getPtType() {
        return (OdpsqlElementType) getNode().getElementType();
    }

    @Override
    public PsiReference getReference() {
        // Each call creates a new reference object.
        return new OdpsqlPsiReference(this);
    }
}
