/*
 * Decides the whitespace between adjacent OdpsqlBlock siblings when ODPS SQL is formatted in the
 * IDE. The constructor registers ordered SpacingBuilder rules from the common and OdpsQL code
 * style settings. getSpacing first asks those rules. When none matches, it falls back to
 * getSpacingInner, which puts one hard space around keywords and picks zero or one space next to
 * expressions from the compiler syntax node behind each element. Pairs that involve a
 * non-OdpsqlBlock child or a comment get null, which leaves their spacing unspecified.
 */
package com.aliyun.odps.studio.intellij.compiler.formatter;

import com.aliyun.odps.compiler.Expression;
import com.aliyun.odps.compiler.SyntaxTreeNode;
import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlElementType;
import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlTokenType;
import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlTypes;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiElement;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiKeyword;
import com.intellij.formatting.Block;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.SpacingBuilder;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MySpacingBuilder extends SpacingBuilder {

    /**
     * Covers the column list node and each single column-with-type node. Both get the same
     * before-rule, so NEW_LINE_BEFORE_COLUMN_TYPE puts a line break before the whole list and
     * before each column.
     */
    private TokenSet COLUMN_TYPE = TokenSet.create(OdpsqlTypes.COLUMN_NAME_TYPE_LIST, OdpsqlTypes.COLUMN_NAME_TYPE);

    /**
     * Clauses that may follow a select body. initSpacingRule gives each its own before-rule, and
     * all of them share NEW_LINE_BEFORE_POST_SELECT_CLAUSES.
     */
    private TokenSet POST_SELECT = TokenSet.create(OdpsqlTypes.POST_SELECT_CLAUSES,
            OdpsqlTypes.CLUSTER_BY_CLAUSE, OdpsqlTypes.DISTRIBUTE_BY_CLAUSE, OdpsqlTypes.LIMIT_CLAUSE,
            OdpsqlTypes.WINDOW_CLAUSE);

    public MySpacingBuilder(CommonCodeStyleSettings commonSettings, OdpsqlCodeStyleSettings customSetting) {
        super(commonSettings);
        // Rules must be registered during construction, because getSpacing depends on
        // super.getSpacing already holding them.
        initSpacingRule(commonSettings, customSetting);
    }

    @Nullable
    @Override
    public Spacing getSpacing(@Nullable Block parent, @Nullable Block child1, @Nullable Block child2) {
        // The fallback below needs the PSI of both blocks, so only pairs of this plugin's blocks
        // go on. A null child also ends here with null.
        if (!(child1 instanceof OdpsqlBlock) || !(child2 instanceof OdpsqlBlock)) {
            return null;
        }

        // 跳过注释
        if (isCommentBlock((OdpsqlBlock) child1) || isCommentBlock((OdpsqlBlock) child2)) {
            return null;
        }

        // Registered rules take priority: SpacingBuilder checks them in registration order and
        // returns the first match. getSpacingInner therefore only decides pairs that no rule
        // covers.
        Spacing spacing = super.getSpacing(parent, child1, child2);
        if (spacing == null) {
            spacing = getSpacingInner((OdpsqlBlock) child1, (OdpsqlBlock) child2);
        }

        return spacing;
    }

    private void initSpacingRule(CommonCodeStyleSettings commonSettings, OdpsqlCodeStyleSettings customSetting) {

        // 列名和类型之间相关格式化
        for (IElementType type : COLUMN_TYPE.getTypes()) {
            before(type).lineBreakInCodeIf(customSetting.NEW_LINE_BEFORE_COLUMN_TYPE);
        }

        // 子句之间换行
        before(OdpsqlTypes.FROM_REST).lineBreakInCodeIf(customSetting.NEW_LINE_BEFORE_SELECT);
        before(OdpsqlTypes.SELECT_REST).lineBreakInCodeIf(customSetting.NEW_LINE_BEFORE_FROM);

        // beforeInside matches only when the child's parent has the given type, so JOIN_RHS gets
        // the join setting only directly under JOIN_SOURCE.
        beforeInside(OdpsqlTypes.JOIN_RHS, OdpsqlTypes.JOIN_SOURCE).lineBreakInCodeIf(customSetting.NEW_LINE_BEFORE_JOIN);
        beforeInside(OdpsqlTypes.KW_ON, OdpsqlTypes.JOIN_RHS).lineBreakInCodeIf(customSetting.NEW_LINE_BEFORE_JOIN_CONDITION);
        beforeInside(OdpsqlTypes.PRE_SELECT_CLAUSES, TokenSet.create(OdpsqlTypes.SELECT_REST, OdpsqlTypes.FROM_REST))
                .lineBreakInCodeIf(customSetting.NEW_LINE_BEFORE_WHERE);
        beforeInside(OdpsqlTypes.LOGICAL_EXPRESSION, OdpsqlTypes.EXPRESSION)
                .lineBreakInCodeIf(customSetting.NEW_LINE_BEFORE_LOGIC_EXPRESSION);
        beforeInside(OdpsqlTypes.GROUP_BY_CLAUSE, OdpsqlTypes.PRE_SELECT_CLAUSES)
                .lineBreakInCodeIf(customSetting.NEW_LINE_BEFORE_GROUP_BY);
        beforeInside(OdpsqlTypes.HAVING_CLAUSE, OdpsqlTypes.PRE_SELECT_CLAUSES)
                .lineBreakInCodeIf(customSetting.NEW_LINE_BEFORE_HAVING);
        beforeInside(OdpsqlTypes.VALUES_CLAUSE, OdpsqlTypes.INSERT_STATEMENT)
                .lineBreakInCodeIf(customSetting.NEW_LINE_BEFORE_VALUES);
        for (IElementType type : POST_SELECT.getTypes()) {
            before(type).lineBreakInCodeIf(customSetting.NEW_LINE_BEFORE_POST_SELECT_CLAUSES);
        }
        // QUERY_EXPRESSION is targeted twice with different parents. Directly inside
        // SUB_QUERY_EXPRESSION it follows the parenthesis setting, and inside INSERT_STATEMENT or
        // QUERY_EXPRESSION_WITH_CTE (below) it follows the DML setting.
        beforeInside(OdpsqlTypes.QUERY_EXPRESSION, OdpsqlTypes.SUB_QUERY_EXPRESSION)
                .lineBreakInCodeIf(customSetting.NEW_LINE_BEFORE_QUERY_INSIDE_PARENTHESIS);
        before(OdpsqlTypes.MULTI_INSERT_BRANCH).lineBreakInCodeIf(customSetting.NEW_LINE_BEFORE_MULTI_INSERT);
        beforeInside(OdpsqlTypes.MULTI_INSERT_SELECT, OdpsqlTypes.MULTI_INSERT_BRANCH)
                .lineBreakInCodeIf(customSetting.NEW_LINE_BEFORE_MULTI_INSERT);

        afterInside(OdpsqlTypes.WITH_CLAUSE, TokenSet.create(OdpsqlTypes.QUERY_EXPRESSION_WITH_CTE, OdpsqlTypes.QUERY_STATEMENT))
                .lineBreakInCodeIf(customSetting.NEW_LINE_BEFORE_QUERY_INSIDE_DML);

        beforeInside(OdpsqlTypes.QUERY_EXPRESSION,
                TokenSet.create(OdpsqlTypes.INSERT_STATEMENT, OdpsqlTypes.QUERY_EXPRESSION_WITH_CTE))
                .lineBreakInCodeIf(customSetting.NEW_LINE_BEFORE_QUERY_INSIDE_DML);
        beforeInside(OdpsqlTypes.QUERY_EXPRESSION_WITH_CTE,
                TokenSet.create(OdpsqlTypes.CREATE_TABLE_STATEMENT)).lineBreakInCodeIf(customSetting.NEW_LINE_BEFORE_QUERY_INSIDE_DML);

        // 分号、括号和逗号前后
        around(OdpsqlTypes.SEMICOLON).lineBreakOrForceSpace(customSetting.NEW_LINE_AROUND_SEMICOLON, false);

        // These function-call parenthesis rules come before the generic LPAREN/RPAREN rule.
        // Because lookup is first-match, parentheses directly inside FUNCTION follow the
        // method-call settings and all other parentheses follow SPACE_WITHIN_PARENTHESES.
        beforeInside(OdpsqlTypes.LPAREN, OdpsqlTypes.FUNCTION).spaceIf(commonSettings.SPACE_BEFORE_METHOD_CALL_PARENTHESES);
        afterInside(OdpsqlTypes.LPAREN, OdpsqlTypes.FUNCTION).spaceIf(commonSettings.SPACE_WITHIN_METHOD_CALL_PARENTHESES);
        beforeInside(OdpsqlTypes.RPAREN, OdpsqlTypes.FUNCTION).spaceIf(commonSettings.SPACE_WITHIN_METHOD_CALL_PARENTHESES);
        around(TokenSet.create(OdpsqlTypes.LPAREN, OdpsqlTypes.RPAREN)).spaceIf(commonSettings.SPACE_WITHIN_PARENTHESES);

        // Registered ahead of the generic comma rules, so a comma inside SELECT_LIST gets either a
        // line break or exactly one forced space after it, never SPACE_AFTER_COMMA.
        afterInside(OdpsqlTypes.COMMA, OdpsqlTypes.SELECT_LIST).lineBreakOrForceSpace(customSetting.NEW_LINE_AFTER_SELECT_ITEM, true);

        before(OdpsqlTypes.COMMA).spaceIf(commonSettings.SPACE_BEFORE_COMMA);
        after(OdpsqlTypes.COMMA).spaceIf(commonSettings.SPACE_AFTER_COMMA);

        // 双目运算符前后空格
        around(TokenSet.create(FormatCalculator.OPERATOR_TYPES)).spaces(1);
        // This rule applies only when MINUS sits directly in a MATH_EXPRESSION or
        // EQUAL_EXPRESSION, and then gives one space on each side.
        aroundInside(OdpsqlTypes.MINUS, TokenSet.create(OdpsqlTypes.MATH_EXPRESSION, OdpsqlTypes.EQUAL_EXPRESSION)).spaces(1);
        aroundInside(TokenSet.create(FormatCalculator.ANGLE_BRACKET_TYPES), OdpsqlTypes.EQUAL_EXPRESSION).spaces(1);

        // 字典类的及可能出现在数组列表里的元素
        for (OdpsqlElementType type : FormatCalculator.NONE_SPACING_TYPES) {
            // lineBreakOrForceSpace(false, false) forces zero spaces with no line break on both
            // sides of each of these types.
            around(type).lineBreakOrForceSpace(false, false);
        }

        for (OdpsqlElementType type : FormatCalculator.PAIR_LEFT_TYPES) {
            // Left members of a pair get zero spaces on both sides.
            around(type).none();
        }

        for (OdpsqlElementType type : FormatCalculator.PAIR_RIGHT_TYPES) {
            // Right members of a pair sit flush against what precedes them and are followed by
            // exactly one forced space.
            before(type).none().after(type).lineBreakOrForceSpace(false, true);
        }

        // case when 各分支
        beforeInside(TokenSet.create(OdpsqlTypes.KW_WHEN, OdpsqlTypes.KW_ELSE, OdpsqlTypes.KW_END),
                OdpsqlTypes.WHEN_EXPRESSION).lineBreakInCodeIf(customSetting.ALIGN_CASE_WHEN_EXPRESSION);

        // These rules apply unconditionally. Statements start on their own line inside loops,
        // compound statements and scripts, and in the last two they are also followed by a line
        // break.
        beforeInside(OdpsqlTypes.STATEMENT, OdpsqlTypes.LOOP_STATEMENT).lineBreakInCode();
        aroundInside(OdpsqlTypes.STATEMENT, OdpsqlTypes.COMPOUND_STATEMENT).lineBreakInCode();
        aroundInside(OdpsqlTypes.STATEMENT, OdpsqlTypes.SCRIPT).lineBreakInCode();
        beforeInside(TokenSet.create(OdpsqlTypes.SELECT_QUERY_EXPRESSION, OdpsqlTypes.FROM_STATEMENT,
                OdpsqlTypes.INSERT_STATEMENT),
                OdpsqlTypes.QUERY_STATEMENT).lineBreakInCode();

    }

    /**
     * Fallback when no rule matched. A keyword on either side always wins with a hard single
     * space. Otherwise the left element is checked before the right: a left FIELD_EXPRESSION
     * beside any right element gives NO_SPACING, while a left plain expression beside a right
     * FIELD_EXPRESSION gives ONE_SPACING. Returns null when neither side is a keyword or an
     * expression.
     */
    private Spacing getSpacingInner(@NotNull OdpsqlBlock leftBlock, @NotNull OdpsqlBlock rightBlock) {
        PsiElement left = leftBlock.getNode().getPsi();
        PsiElement right = rightBlock.getNode().getPsi();

        // 关键字都加一空格
        if (isKeyword(left) || isKeyword(right)) {
            return OdpsqlSpacing.createHardSpacing(1);
        }

        Spacing spacing = getExpressionSpace(left);
        if (spacing == null) {
            spacing = getExpressionSpace(right);
        }

        return spacing;
    }

    private boolean isKeyword(PsiElement psi) {
        return psi instanceof OdpsqlPsiKeyword;
    }

    /**
     * Returns null when psi is not backed by an Expression node, which lets the caller try the
     * other side.
     */
    private Spacing getExpressionSpace(PsiElement psi) {
        if (isExpression(psi)) {
            OdpsqlPsiElement expression = (OdpsqlPsiElement) psi;
            if (isFieldExpression(expression) || isUnaryPrefixExpression(expression)) {
                return OdpsqlSpacing.NO_SPACING;
            }

            return OdpsqlSpacing.ONE_SPACING;
        }

        return null;
    }

    /**
     * Decided by the compiler syntax tree rather than the element type: true only when getAst
     * returns an Expression instance, so a null AST gives false.
     */
    private boolean isExpression(PsiElement psi) {
        if (psi instanceof OdpsqlPsiElement) {
            SyntaxTreeNode node = ((OdpsqlPsiElement) psi).getAst();
            return node instanceof Expression;
        }

        return false;
    }

    private boolean isFieldExpression(OdpsqlPsiElement psi) {
        return OdpsqlTypes.FIELD_EXPRESSION.equals(psi.getPtType());
    }

    private boolean isUnaryPrefixExpression(OdpsqlPsiElement psi) {
        return OdpsqlTypes.UNARY_PREFIX_EXPRESSION.equals(psi.getPtType());
    }

    /**
     * A block counts as a comment when its own node is a COMMENT token or any direct child is one.
     * Deeper descendants are not searched, so a comment two levels down does not count.
     */
    private boolean isCommentBlock(OdpsqlBlock block) {
        ASTNode node = block.getNode();
        if (OdpsqlTokenType.COMMENT.equals(node.getElementType())) {
            return true;
        }

        for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
            if (OdpsqlTokenType.COMMENT.equals(child.getElementType())) {
                return true;
            }
        }

        return false;
    }
}
