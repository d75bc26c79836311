/*
 * Carries an ANTLR rule context and the compiler that produced it inside an element type, so
 * OdpsqlASTFactory.createComposite can copy both onto the composite node's user data. It is built
 * with register set to false, so each holder is a one-off type that is not added to the global
 * element-type registry.
 */
package com.aliyun.odps.studio.intellij.compiler.psi;

import com.aliyun.odps.studio.compiler.StudioOdpsCompiler;
import com.aliyun.odps.studio.intellij.compiler.lang.OdpsQL;
import com.intellij.psi.tree.IElementType;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * 持有antlr语法树节点及其编译器的IElementType。为了使PSI节点能正确访问antlr节点的信息，需要在PSI节点上
 * 的userData里增加KEY: StudioDataKeys.ANTLR_PARSE_TREE_NODE。
 */
class AntlrNodeHolder extends IElementType {
    private ParserRuleContext antlrRuleContext;
    private StudioOdpsCompiler compiler;

    public AntlrNodeHolder(String debugName, ParserRuleContext ctx, StudioOdpsCompiler compiler) {
        super(debugName, OdpsQL.LANGUAGE, false);
        this.antlrRuleContext = ctx;
        this.compiler = compiler;
    }

    public ParserRuleContext getAntlrRuleContext() {
        return antlrRuleContext;
    }

    public StudioOdpsCompiler getCompiler() {
        return compiler;
    }
}
