/*
 * Gives a formatter block a normal indent when its own element type matches a configured kind:
 * join right side, ON keyword, column definition or query expression. Each rule is registered only
 * if its option is enabled. Rules are created with before(...), committed with indentIf(...), and
 * checked in order, with the first match winning. Unmatched blocks and blocks that are not
 * OdpsqlBlock get no indent.
 */
package com.aliyun.odps.studio.intellij.compiler.formatter;

import static com.intellij.psi.tree.TokenSet.create;

import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlTypes;
import com.intellij.formatting.ASTBlock;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IndentBuilder {
    /**
     * Ordered list; getIndent returns the indent of the first rule that matches.
     */
    private final List<IndentRule> myRules = new ArrayList<IndentRule>();

    public IndentBuilder(OdpsqlCodeStyleSettings settings) {
        initIndentRule(settings);
    }

    private void initIndentRule(OdpsqlCodeStyleSettings settings) {
        // before(...) only creates a pending RuleBuilder, and indentIf(...) must follow to return
        // to the IndentBuilder; a false option registers nothing.
        before(OdpsqlTypes.JOIN_RHS)
            .indentIf(settings.INDENT_JOIN)
            .before(OdpsqlTypes.KW_ON)
            .indentIf(settings.INDENT_JOIN_CONDITION)
            .before(OdpsqlTypes.COLUMN_NAME_TYPE)
            .indentIf(settings.INDENT_INSIDE_CREATE_TABLE)
            .before(OdpsqlTypes.QUERY_EXPRESSION)
            .indentIf(settings.INDENT_INSIDE_SUB_QUERY)
            ;
    }

    private static class IndentRule {
        private RuleCondition _condition;
        private Indent _indent;

        private IndentRule(@NotNull RuleCondition condition, @Nullable Indent indent) {
            _condition = condition;
            _indent = indent;
        }

        /**
         * Matches on the block node's own element type, not on its parent's type.
         */
        boolean matches(@NotNull ASTBlock block) {
            return _condition.matches(block.getNode().getElementType());
        }

        Indent createIndent() {
            return _indent;
        }
    }

    private static class RuleCondition {
        private final TokenSet typeSet;

        private RuleCondition(TokenSet typeSet) {
            this.typeSet = typeSet;
        }

        private boolean matches(@NotNull IElementType type) {
            return typeSet.contains(type);
        }
    }

    public class RuleBuilder {
        RuleCondition[] myConditions;

        private RuleBuilder(RuleCondition... conditions) {
            myConditions = conditions;
        }

        public IndentBuilder indentIf(boolean option) {
            // A disabled option returns the outer builder unchanged, so later rules in the chain
            // still register.
            return option ? normalIndent() : IndentBuilder.this;
        }

        private IndentBuilder normalIndent() {
            for (RuleCondition condition : myConditions) {
                // Every registered rule carries the normal indent, so the nullable indent
                // parameter never receives null on this path.
                myRules.add(new IndentRule(condition, Indent.getNormalIndent()));
            }
            return IndentBuilder.this;
        }
    }

    public RuleBuilder before(IElementType elementType) {
        return before(create(elementType));
    }

    public RuleBuilder before(TokenSet tokenSet) {
        return new RuleBuilder(new RuleCondition(tokenSet));
    }

    public Indent getIndent(Block block) {
        if (block instanceof OdpsqlBlock) {
            for (IndentRule rule : myRules) {
                if (rule.matches((OdpsqlBlock) block)) {
                    return rule.createIndent();
                }
            }
        }
        // The fallback is an explicit no-indent value rather than null.
        return Indent.getNoneIndent();
    }
}
