// Stand-in for the IntelliJ Platform 183 class com.intellij.formatting.SpacingBuilder (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.formatting;

import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Spacing rules declared per element types (before, after or around a child, optionally inside a parent
 * type); the first rule that matches two neighbouring blocks gives their spacing.
 */
public class SpacingBuilder {
    private final CommonCodeStyleSettings settings;
    private final List<Rule> rules = new ArrayList<>();

    public SpacingBuilder(CommonCodeStyleSettings settings) {
        this.settings = settings;
    }

    private static class Rule {
        final TokenSet parent;
        final TokenSet left;
        final TokenSet right;
        final Spacing spacing;

        Rule(TokenSet parent, TokenSet left, TokenSet right, Spacing spacing) {
            this.parent = parent;
            this.left = left;
            this.right = right;
            this.spacing = spacing;
        }

        boolean matches(IElementType parentType, IElementType leftType, IElementType rightType) {
            return (parent == null || parent.contains(parentType)) && (left == null || left.contains(leftType))
                    && (right == null || right.contains(rightType));
        }
    }

    /** Rules waiting for their spacing: each pair (left, right) of one declaration. */
    public class RuleBuilder {
        private final TokenSet parent;
        private final TokenSet[][] sides;

        RuleBuilder(TokenSet parent, TokenSet[]... sides) {
            this.parent = parent;
            this.sides = sides;
        }

        private SpacingBuilder add(Spacing spacing) {
            for (TokenSet[] side : sides) {
                rules.add(new Rule(parent, side[0], side[1], spacing));
            }
            return SpacingBuilder.this;
        }

        public SpacingBuilder spaces(int count) {
            return add(Spacing.createSpacing(count, count, 0, settings.KEEP_LINE_BREAKS,
                    settings.KEEP_BLANK_LINES_IN_CODE));
        }

        public SpacingBuilder none() {
            return spaces(0);
        }

        public SpacingBuilder spaceIf(boolean option) {
            return spaces(option ? 1 : 0);
        }

        public SpacingBuilder lineBreakInCode() {
            return add(Spacing.createSpacing(1, 0, 1, settings.KEEP_LINE_BREAKS, settings.KEEP_BLANK_LINES_IN_CODE));
        }

        public SpacingBuilder lineBreakInCodeIf(boolean option) {
            return option ? lineBreakInCode() : SpacingBuilder.this;
        }

        /**
         * With the line break off, IntelliJ builds a fixed spacing that keeps no line breaks and
         * no blank lines, but here spaceIf keeps both from the settings.
         */
        public SpacingBuilder lineBreakOrForceSpace(boolean lineBreak, boolean space) {
            return lineBreak ? lineBreakInCode() : spaceIf(space);
        }
    }

    private static TokenSet set(IElementType type) {
        return TokenSet.create(type);
    }

    public RuleBuilder before(IElementType type) {
        return new RuleBuilder(null, new TokenSet[]{null, set(type)});
    }

    public RuleBuilder after(IElementType type) {
        return new RuleBuilder(null, new TokenSet[]{set(type), null});
    }

    public RuleBuilder around(IElementType type) {
        return around(set(type));
    }

    public RuleBuilder around(TokenSet types) {
        return new RuleBuilder(null, new TokenSet[]{types, null}, new TokenSet[]{null, types});
    }

    public RuleBuilder beforeInside(IElementType type, IElementType parent) {
        return beforeInside(set(type), set(parent));
    }

    public RuleBuilder beforeInside(IElementType type, TokenSet parents) {
        return beforeInside(set(type), parents);
    }

    public RuleBuilder beforeInside(TokenSet types, IElementType parent) {
        return beforeInside(types, set(parent));
    }

    public RuleBuilder beforeInside(TokenSet types, TokenSet parents) {
        return new RuleBuilder(parents, new TokenSet[]{null, types});
    }

    public RuleBuilder afterInside(IElementType type, IElementType parent) {
        return afterInside(set(type), set(parent));
    }

    public RuleBuilder afterInside(IElementType type, TokenSet parents) {
        return afterInside(set(type), parents);
    }

    public RuleBuilder afterInside(TokenSet types, TokenSet parents) {
        return new RuleBuilder(parents, new TokenSet[]{types, null});
    }

    public RuleBuilder aroundInside(IElementType type, IElementType parent) {
        return aroundInside(set(type), set(parent));
    }

    public RuleBuilder aroundInside(IElementType type, TokenSet parents) {
        return aroundInside(set(type), parents);
    }

    public RuleBuilder aroundInside(TokenSet types, IElementType parent) {
        return aroundInside(types, set(parent));
    }

    public RuleBuilder aroundInside(TokenSet types, TokenSet parents) {
        return new RuleBuilder(parents, new TokenSet[]{types, null}, new TokenSet[]{null, types});
    }

    /**
     * IntelliJ returns no spacing when any of the three blocks is not an ASTBlock, but here such a
     * block gets a null type, and a rule whose side is left open (null) still matches it.
     */
    private static IElementType typeOf(Block block) {
        return block instanceof ASTBlock && ((ASTBlock) block).getNode() != null
                ? ((ASTBlock) block).getNode().getElementType() : null;
    }

    /** The spacing of the first rule matching the two neighbours inside the parent, or null. */
    public Spacing getSpacing(Block parent, Block child1, Block child2) {
        IElementType parentType = typeOf(parent);
        IElementType leftType = typeOf(child1);
        IElementType rightType = typeOf(child2);
        for (Rule rule : rules) {
            if (rule.matches(parentType, leftType, rightType)) {
                return rule.spacing;
            }
        }
        return null;
    }
}
