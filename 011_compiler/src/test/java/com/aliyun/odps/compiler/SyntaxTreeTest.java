/*
 * Checks syntax tree nodes built by hand rather than parsed: how replacing a node relinks parent
 * and slot, that clone copies nodes and tags, the scanner's child order, printing with only the
 * parentheses grouping needs, decoding of string escapes, log item text and the shared empty list.
 * The col, plus and op helpers build column references and binary expressions that carry
 * Token.EOF, as no source text exists.
 */
package com.aliyun.odps.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aliyun.odps.compiler.log.CompilerLogItem;
import com.aliyun.odps.compiler.log.LogLevel;
import com.aliyun.odps.compiler.log.TokenPosition;
import com.aliyun.odps.compiler.operator.OperatorType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SyntaxTreeTest {

  private static ColumnVariableFactor col(String name) {
    return new ColumnVariableFactor(Token.EOF, null, name);
  }

  private static BinaryExpression plus(Expression l, Expression r) {
    return new BinaryExpression(Token.EOF, l, r, new Operator(Token.EOF, OperatorType.ADD));
  }

  @Test
  public void replacingANodeRelinksParentAndSlot() {
    ColumnVariableFactor a = col("a");
    BinaryExpression sum = plus(a, col("b"));
    BigintLiteral one = new BigintLiteral(1);

    // replaceBy puts the new node into the old one's slot in its parent, here the sum's left side,
    // and clears the old node's parent.
    a.replaceBy(one);

    assertSame(one, sum.getLHS());
    assertSame(sum, one.getParent());
    assertNull(a.getParent());

    SyntaxTreeNodeList<Expression> args = new SyntaxTreeNodeList<Expression>(col("x"), sum, col("y"));
    // The sum, at index 1, is spliced out for two nodes, so the list grows from three to four and
    // y moves from index 2 to 3; its childId follows, which lets the replaceBy below hit the right
    // slot.
    sum.replaceByList(Arrays.asList(col("p"), col("q")));
    assertEquals("x, p, q, y", args.toString());
    assertEquals(3, args.get(3).childId);
    args.get(3).replaceBy(new Null(Token.EOF));
    assertEquals("x, p, q, NULL", args.toString());
  }

  @Test
  public void cloneCopiesEveryNodeAndItsTags() {
    BinaryExpression sum = plus(col("a"), new StringLiteral("it's"));
    TreeExt.setValue(sum.getRHS(), "it's");

    // The copy's nodes are new and parented within the copy, the value tag comes along, and
    // changing the copy leaves the original as it was.
    BinaryExpression copy = TreeExt.clone(sum);

    assertNotSame(sum.getLHS(), copy.getLHS());
    assertSame(copy, copy.getLHS().getParent());
    assertEquals("it's", TreeExt.value(copy.getRHS()));
    assertEquals("'it\\'s'", copy.getRHS().toString());
    copy.setLHS(new BigintLiteral(2));
    assertTrue(sum.getLHS() instanceof ColumnVariableFactor);
  }

  @Test
  public void scannerVisitsChildrenInOrder() {
    BinaryExpression tree = plus(plus(col("a"), col("b")), col("c"));
    final List<String> seen = new ArrayList<String>();
    // Only column references are handled; every other node falls back to the default scan, which
    // reaches the left operand before the right, so the nested sum gives a, b, c.
    new TreeScanner<Void, Void>() {
      @Override
      public Void visit(ColumnVariableFactor t, Void p) {
        seen.add(t.getName().name());
        return null;
      }
    }.scan(tree, null);
    assertEquals(Arrays.asList("a", "b", "c"), seen);
  }

  private static BinaryExpression op(Expression l, OperatorType type, Expression r) {
    return new BinaryExpression(Token.EOF, l, r, new Operator(Token.EOF, type));
  }

  @Test
  public void expressionsPrintWithTheParenthesesTheirGroupingNeeds() {
    Expression a = col("a");
    Expression b = col("b");
    Expression c = col("c");
    // The lower-precedence ADD needs parentheses under MULTIPLY, and a SUBTRACT nested as a right
    // operand needs them while one nested on the left does not; AND binds looser than = and IS NOT
    // NULL, so none appear there.
    assertEquals("(a + b) * c", op(op(a, OperatorType.ADD, b), OperatorType.MULTIPLY, c).toString());
    assertEquals("a - (b - c)",
        op(col("a"), OperatorType.SUBTRACT, op(col("b"), OperatorType.SUBTRACT, col("c"))).toString());
    assertEquals("a - b - c",
        op(op(col("a"), OperatorType.SUBTRACT, col("b")), OperatorType.SUBTRACT, col("c")).toString());
    assertEquals("a = 1 AND b IS NOT NULL", op(op(col("a"), OperatorType.EQUAL, new BigintLiteral(1)),
        OperatorType.AND, new IsNull(col("b"), true)).toString());
  }

  @Test
  public void stringLiteralEscapes() throws Exception {
    assertEquals("a\nb", StringLiteral.fromLiteralString("'a\\nb'", false));
    assertEquals("A;", StringLiteral.fromLiteralString("\"\\u0041\\073\"", false));
    // With the second argument true an unknown escape such as \q yields its letter; with false it
    // throws.
    assertEquals("q", StringLiteral.fromLiteralString("'\\q'", true));
    try {
      StringLiteral.fromLiteralString("'x\\q'", false);
      fail();
    } catch (UnexpectedEscapeSequenceException e) {
      // In 'x\q' the backslash is at offset 2, counting the opening quote, and the bad sequence \q
      // is two characters long.
      assertEquals(2, e.offset);
      assertEquals(2, e.length);
    }
  }

  @Test
  public void logItemsReadTheirTextFromTheBundle() {
    TokenPosition pos = new TokenPosition("a.sql", 2, 8, 20);
    CompilerLogItem item = new CompilerLogItem(LogLevel.ERROR, pos, "TypeError", "invalid.label", "x");
    // The position prints as a.sql:2:8; its fourth number does not appear in the text.
    assertEquals("a.sql:2:8: ERROR TypeError: invalid label: x", item.toString());
    // A key absent from the bundle prints as the key followed by its arguments in brackets; the
    // replace strips the level and category prefix.
    assertEquals("no.such.key [1]",
        new CompilerLogItem(LogLevel.WARNING, "TypeError", "no.such.key", 1).toString()
            .replace("WARNING TypeError: ", ""));
  }

  @Test
  public void theSharedEmptyListTakesNoNodes() {
    SyntaxTreeNodeList<Expression> empty = SyntaxTreeNodeList.emptyList();
    ColumnVariableFactor a = col("a");
    try {
      empty.addAll(Arrays.asList(a));
      fail();
    } catch (UnsupportedOperationException e) {
      // refused like add and set
    }
    assertTrue(SyntaxTreeNodeList.emptyList().isEmpty());
    // The refusal also leaves a without a parent, so the shared instance adopts nothing and stays
    // empty for later callers.
    assertNull(a.getParent());
  }
}
