/*
 * Maps a pair of parent and child element types to the IntelliJ Wrap that the formatter should use
 * between them, using rules built from the ODPS SQL code style settings. The constructor fills an
 * ordered rule list through the fluent inside(...).wrap(...) chain. getWrap scans that list and
 * returns the wrap of the first rule that matches, or null when none does, so rules added earlier
 * take precedence over later ones.
 */
package com.aliyun.odps.studio.intellij.compiler.formatter;

import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlTypes;
import com.intellij.formatting.Wrap;
import com.intellij.formatting.WrapType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WrapBuilder {

  /**
   * Kept in insertion order; getWrap relies on that order to decide which rule wins when several
   * match.
   */
  private final List<WrapRule> myRules = new ArrayList<>();

  public WrapBuilder(OdpsqlCodeStyleSettings codeStyleSettings) {
    initWrapRule(codeStyleSettings);
  }

  private void initWrapRule(OdpsqlCodeStyleSettings codeStyleSettings) {
    inside(OdpsqlTypes.CREATE_TABLE_STATEMENT)
        .wrap(codeStyleSettings.WRAP_INSIDE_CREATE_TABLE)
        .inside(OdpsqlTypes.SELECT_CLAUSE)
        .wrap(codeStyleSettings.WRAP_INSIDE_SELECT)
        .inside(OdpsqlTypes.FROM_CLAUSE)
        .wrap(codeStyleSettings.WRAP_INSIDE_FROM)
        .inside(OdpsqlTypes.GROUP_BY_CLAUSE)
        .wrap(codeStyleSettings.WRAP_INSIDE_GROUP_BY)
        .inside(OdpsqlTypes.WHERE_CLAUSE)
        .wrap(codeStyleSettings.WRAP_INSIDE_WHERE)
        .inside(OdpsqlTypes.ORDER_BY_CLAUSE)
        .wrap(codeStyleSettings.WRAP_INSIDE_ORDER_BY)
        .inside(OdpsqlTypes.SET_STATEMENT)
        .wrap(codeStyleSettings.WRAP_INSIDE_SET)
        .inside(OdpsqlTypes.FUNCTION)
        .wrap(codeStyleSettings.WRAP_INSIDE_FUNCTION_CALL)
        .inside(OdpsqlTypes.VALUES_CLAUSE)
        .wrap(codeStyleSettings.WRAP_INSIDE_VALUES_EXPRESSION)
        .inside(OdpsqlTypes.LOGICAL_EXPRESSION)
        .wrap(codeStyleSettings.WRAP_INSIDE_LOGIC_EXPRESSION)
        .inside(TokenSet.create(FormatCalculator.NONE_WRAP_TYPES), null)
        .wrap(0)
    ;
  }


  private static class WrapRule {
    private RuleCondition condition;
    private Wrap wrap;

    private WrapRule(@NotNull RuleCondition condition, @Nullable Wrap wrap) {
      this.condition = condition;
      this.wrap = wrap;
    }

    public boolean matches(@NotNull IElementType parentType,
        @NotNull IElementType childType) {
      return condition.matches(parentType, childType);
    }

    public Wrap createWrap() {
      return this.wrap;
    }
  }

  /**
   * A null token set on either side matches any type. For example, the rule from
   * inside(SELECT_CLAUSE) has no child set, so getWrap(SELECT_CLAUSE, any child type) returns the
   * wrap built from WRAP_INSIDE_SELECT.
   */
  private static class RuleCondition {
    private final TokenSet myParentType;
    private final TokenSet myChildType;

    private RuleCondition(TokenSet parentType,
        TokenSet childType) {
      myParentType = parentType;
      myChildType = childType;
    }

    private boolean matches(@NotNull IElementType t1, @NotNull IElementType t2) {
      return (myParentType == null || myParentType.contains(t1)) &&
          (myChildType == null || myChildType.contains(t2));
    }
  }

  /**
   * Declared as an inner class so that wrap can append to the enclosing builder's rule list and
   * return that builder to continue the chain.
   */
  public class RuleBuilder {
    RuleCondition[] myConditions;

    private RuleBuilder(RuleCondition... conditions) {
      this.myConditions = conditions;
    }

    public WrapBuilder wrap(int type) {
      // One Wrap object is created per call and shared by every rule that call adds, so all
      // children those rules match receive the same Wrap instance.
      Wrap wrap = Wrap.createWrap(WrapType.byLegacyRepresentation(type), false);
      for (RuleCondition condition : myConditions) {
        myRules.add(new WrapRule(condition, wrap));
      }
      return WrapBuilder.this;
    }

  }

  public RuleBuilder inside(final IElementType parentType) {
    return inside(null, parentType);
  }

  /**
   * The token set holds the child types and the single element type is the parent, which is the
   * reverse of the argument order.
   */
  public RuleBuilder inside(final TokenSet tokenSet, final IElementType parentType) {
    return new RuleBuilder(new RuleCondition(TokenSet.create(parentType), tokenSet));
  }

  public Wrap getWrap(IElementType parent, IElementType child) {
    for (WrapRule rule : myRules) {
      if (rule.matches(parent, child)) {
        return rule.createWrap();
      }
    }
    return null;
  }
}
