/*
 * Decides which formatter blocks share an alignment. The constructor registers rules that pair a
 * parent element type with an allowed set of child types, and each rule is added only when its
 * code-style option is on. A fluent chain builds them: inside(...) creates a condition and
 * alignmentIf(...) commits it. getAlignment scans the rules in registration order and returns the
 * first match's alignment, keyed by a caller-supplied statement-and-depth string. Separate
 * statements or subquery levels therefore align independently, while blocks with the same key line
 * up; null means no alignment applies.
 */
package com.aliyun.odps.studio.intellij.compiler.formatter;

import static com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlTypes.*;
import static com.intellij.psi.tree.TokenSet.create;

import com.intellij.formatting.Alignment;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AlignmentBuilder {
    /**
     * Order matters: when several rules match the same parent and child pair, the earlier rule
     * wins.
     */
    private final List<AlignmentRule> myRules = new ArrayList<AlignmentRule>();

    public AlignmentBuilder(OdpsqlCodeStyleSettings settings) {
        initAlignmentRule(settings);
    }

    private void initAlignmentRule(OdpsqlCodeStyleSettings settings) {
        // Each inside(...) must be followed by alignmentIf(...) to return to the builder, and a
        // false option drops that rule; inside(SELECT_QUERY_EXPRESSION) has no child set, so it
        // matches every child of a query expression.
        inside(SELECT_ITEM, SELECT_LIST)
            .alignmentIf(settings.ALIGN_SELECT_ITEM)
            .inside(IDENTIFIER, SELECT_ITEM)
            .alignmentIf(settings.ALIGN_AS_IN_SELECT_STATEMENT)
            .inside(SELECT_QUERY_EXPRESSION)
            .alignmentIf(settings.ALIGN_INSIDE_QUERY_EXPRESSION)
            .inside(COL_TYPE, COLUMN_NAME_TYPE)
            .alignmentIf(settings.ALIGN_TYPE_IN_CREATE_STATEMENT)
            .inside(ASSIGN, ASSIGN_STATEMENT)
            .alignmentIf(settings.ALIGN_ASSIGN_INSIDE_ASSIGN_CLAUSE)
            .inside(create(KW_WHEN, KW_ELSE, KW_END), WHEN_EXPRESSION)
            .alignmentIf(settings.ALIGN_CASE_WHEN_EXPRESSION)
            .inside(KW_AS, CTE_STATEMENT)
            .alignmentIf(settings.ALIGN_AS_INSIDE_WITH_CLAUSE)
            ;
    }

    private static class AlignmentRule {
        private RuleCondition condition;
        /**
         * Holds one Alignment per statement/depth key; e.g. two statements give two keys and
         * therefore two independent alignment groups under the same rule.
         */
        private Map<String, Alignment> alignmentMap = new HashMap<String, Alignment>();

        private AlignmentRule(@NotNull RuleCondition condition) {
            this.condition = condition;
        }

        public boolean matches(@NotNull IElementType parentType, @NotNull IElementType childType) {
            return condition.matches(parentType, childType);
        }

        public Alignment getAlignment(String stmtNoAndDepth) {
            Alignment alignment = alignmentMap.get(stmtNoAndDepth);
            if (alignment == null) {
                // Created lazily on the first lookup of a key; true allows backward shift, so the
                // formatter may move earlier aligned blocks right to meet later ones.
                alignment = Alignment.createAlignment(true);
                alignmentMap.put(stmtNoAndDepth, alignment);
            }
            return alignment;
        }

    }

    private static class RuleCondition {
        private final TokenSet myParentType;
        private final TokenSet myChildType;

        private RuleCondition(TokenSet parentType, TokenSet childType) {
            myParentType = parentType;
            myChildType = childType;
        }

        private boolean matches(@NotNull IElementType parentType, @NotNull IElementType childType) {
            return (myParentType == null || myParentType.contains(parentType))  // myParentType 为空匹配所有
                    && (myChildType == null || myChildType.contains(childType));  // myChildType 为空匹配所有
        }
    }

    public class RuleBuilder {
        RuleCondition[] myConditions;

        private RuleBuilder(RuleCondition... conditions) {
            myConditions = conditions;
        }

        public AlignmentBuilder alignmentIf(boolean option) {
            // A disabled option returns the outer builder unchanged, so the chain continues
            // without adding any rules.
            return option ? alignment() : AlignmentBuilder.this;
        }

        private AlignmentBuilder alignment() {
            for (RuleCondition condition : myConditions) {
                myRules.add(new AlignmentRule(condition));
            }

            return AlignmentBuilder.this;
        }
    }

    /**
     * A null child set means any child type of the given parent matches.
     */
    public RuleBuilder inside(IElementType parentType) {   // 任意孩子
        return inside((TokenSet) null, parentType);
    }

    public RuleBuilder inside(IElementType elementType, IElementType parentType) {
        return inside(create(elementType), parentType);
    }

    public RuleBuilder inside(TokenSet tokenSet, IElementType parentType) {
        // Watch the argument order: inside takes the child set first, but RuleCondition takes the
        // parent set first and the child set second.
        return new RuleBuilder(new RuleCondition(create(parentType), tokenSet));
    }

    public Alignment getAlignment(String stmtNoAndDepth, IElementType parent, IElementType child) {  // stmtNoAndDepth 应使用 alignment 适配多语句和 subquery
        // Linear scan in registration order, and the first matching rule decides; a later rule for
        // the same types is never reached.
        for (AlignmentRule rule : myRules) {
            if (rule.matches(parent, child)) {
                return rule.getAlignment(stmtNoAndDepth);
            }
        }
        return  null;
    }
}
