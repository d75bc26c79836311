/*
 * A PSI element for a whole script that also keeps the compiler's Script node in a typed field, so
 * callers can read it without a cast.
 */
package com.aliyun.odps.studio.intellij.compiler.psi.tree;

import com.aliyun.odps.compiler.Script;
import com.intellij.lang.ASTNode;

import org.antlr.v4.runtime.ParserRuleContext;
import org.jetbrains.annotations.NotNull;

public class OdpsqlPsiScript extends OdpsqlPsiElement {
    Script _script;

    public OdpsqlPsiScript(ASTNode node, ParserRuleContext ctx, @NotNull Script ast) {
        super(node, ctx, ast);
        _script = ast;
    }

    public Script getScript() {
        return _script;
    }
}
