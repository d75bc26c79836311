/*
 * Parses script text with the ANTLR parser under a compiler context built as a dynamic proxy, tags
 * the tree with the values or scopes an earlier phase would attach, runs one reshaping pass and
 * checks the result. The tags must be set before the pass runs, because the passes read them
 * rather than computing them. find collects matching nodes in the order the scanner reaches them,
 * and names prints a statement list as compact assignment text for the assertions.
 */
package com.aliyun.odps.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.aliyun.odps.compiler.compiler.CompileCommand;
import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.compiler.StringCompilerInput;

import com.aliyun.odps.meta.model.Cache;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The passes that reshape a parsed script before code generation: loop unrolling, unique
 * variable names and flattening of blocks.
 */
public class ScriptPassesTest {

  private static Script parse(String sql) {
    CompileCommand cmd = new CompileCommand();
    // The proxy answers only the named methods, with a fresh logger and type conversion on each
    // call and false for the three mode flags; every other method returns null.
    CompilerContext ctx = (CompilerContext) Proxy.newProxyInstance(
        ScriptPassesTest.class.getClassLoader(), new Class<?>[] {CompilerContext.class},
        (proxy, m, args) -> {
          switch (m.getName()) {
            case "getCompileCommand":
              return cmd;
            case "getProperties":
              return cmd.getProperties();
            case "getLogger":
              return new ConsoleLogger();
            case "getTypeConversion":
              return new OdpsHiveTypeConversion();
            case "isHiveCompatible":
            case "usingLegacyTypes":
            case "usingLegacyDecimal":
              return false;
            default:
              return null;
          }
        });
    AntlrScriptParser parser = new AntlrScriptParser();
    parser.initialize(ctx);
    return parser.parse(new StringCompilerInput("q", sql));
  }

  /**
   * A match is recorded and the scan still descends through super.scan, so nodes nested inside a
   * matching node are collected as well, after it.
   */
  private static <T extends SyntaxTreeNode> List<T> find(SyntaxTreeNode tree, Class<T> type) {
    List<T> found = new ArrayList<>();
    tree.accept(new TreeScanner<Void, Void>() {
      @Override
      protected Void scan(SyntaxTreeNode t, Void v) {
        if (type.isInstance(t)) {
          found.add(type.cast(t));
        }
        return super.scan(t, v);
      }
    }, null);
    return found;
  }

  /**
   * Only assignments print; any other statement, such as a loop still in the list, adds nothing,
   * and the final trim drops the trailing space, so an empty list gives an empty string.
   */
  private static String names(List<Statement> stmts) {
    StringBuilder buf = new StringBuilder();
    for (Statement s : stmts) {
      if (s instanceof AssignmentStatement) {
        AssignmentStatement a = (AssignmentStatement) s;
        buf.append(a.getLHS()).append(":=").append(a.getRHS()).append("; ");
      }
    }
    return buf.toString().trim();
  }

  @Test
  public void loopWithFoldedBoundsIsUnrolledAndOtherLoopsStay() {
    Script script = parse("LOOP @i FROM 1 TO 3 DO @c := @i; LOOP @j FROM 1 TO @n DO @d := @j;");
    List<LoopStatement> loops = find(script, LoopStatement.class);
    // the values constant folding gives the bounds
    TreeExt.setValue(loops.get(0).getLowerBound(), 1L);
    TreeExt.setValue(loops.get(0).getUpperBound(), 3L);
    TreeExt.setValue(loops.get(1).getLowerBound(), 1L);
    // NAC marks the upper bound as not constant, so only the first loop has both bounds known and
    // can be unrolled.
    TreeExt.setValue(loops.get(1).getUpperBound(), ConstantFolding.NAC);
    // The parent is taken before the pass, since the unrolled loop node is replaced and no longer
    // leads back into the tree.
    SyntaxTreeNode parent = loops.get(0).getParent();

    new LoopExpansion().expand(script);

    List<LoopStatement> left = find(script, LoopStatement.class);
    assertEquals(1, left.size());
    assertSame(loops.get(1), left.get(0));
    CompoundStatement unrolled = find(parent, CompoundStatement.class).get(0);
    // Bounds 1 to 3 give three copies of the body, each after an assignment of the loop value to
    // @i: 3 times 2 is six statements.
    assertEquals("@i:=1; @c:=@i; @i:=2; @c:=@i; @i:=3; @c:=@i;",
        names(unrolled.getStatements()));
  }

  @Test
  public void redeclaredVariableIsRenamedInItsBlockBeforeBlocksAreFlattened() {
    Script script = parse("@a := 1; BEGIN @a := 2; @b := @a + 1; END; @c := @a;");
    CompoundStatement file = (CompoundStatement) script.getProgram().getStatements().get(0);
    CompoundStatement inner = find(file, CompoundStatement.class).get(0);
    // the scopes the type checker gives the blocks
    SymbolTable outer = new SymbolTable();
    SymbolTable nested = new SymbolTable(outer);
    // An assignment whose parent's parent is the inner block goes into the nested scope; @a lands
    // in both scopes, and that redeclaration is what the rename reacts to.
    for (AssignmentStatement a : find(file, AssignmentStatement.class)) {
      (a.getParent().getParent() == inner ? nested : outer).put(a.getLHS());
    }
    TreeExt.setSymbols(file, outer);
    TreeExt.setSymbols(inner, nested);

    // The rename runs first: once Flat moves the block's statements into the outer list, the two
    // @a assignments sit side by side and could no longer be told apart by scope.
    DupNameFixup.fixup(null, script);
    Flat.flat(file);

    // The inner @a and its read in @b become @a1, while the read after the block still sees the
    // outer @a.
    assertEquals("@a:=1; @a1:=2; @b:=@a1 + 1; @c:=@a;", names(file.getStatements()));
    assertTrue(outer.getSymbols().containsKey("@a1"));
    assertEquals("@a", TreeExt.varOriginalName(
        ((AssignmentStatement) file.getStatements().get(1)).getLHS()));
  }

  @Test
  public void scannerReachesTheTableAndColumnsAnAlterAdds() {
    Script script = parse("ALTER TABLE t ADD COLUMNS (c BIGINT);");
    assertEquals(1, find(script, TableRef.class).size());
    assertEquals("c", find(script, NameType.class).get(0).getName().name());
  }

  @Test
  public void signingAVariableLeavesTheExpressionItReadsAsItWas() throws Exception {
    Script script = parse("@a := SELECT 1 AS x; @b := SELECT x FROM @a;");
    Expression rhs = find(script, AssignmentStatement.class).get(1).getRHS();
    String before = rhs.toString();
    Cache one = new Cache();
    one.setName("cache_1");
    Cache two = new Cache();
    two.setName("cache_2");

    String signed = VariableSignatureGenerator.generate(rhs, null,
        Collections.singletonMap(new Variable(Token.EOF, "@a", false), one)).getName();

    // After signing, the expression prints the same and its table reference still names @a, so the
    // signature is built without leaving changes in the tree.
    assertEquals(before, rhs.toString());
    assertEquals("@a", find(rhs, TableVariableRef.class).get(0).getVariable().getName());
    // a change of the signature read upstream still changes this one
    assertNotEquals(signed, VariableSignatureGenerator.generate(rhs, null,
        Collections.singletonMap(new Variable(Token.EOF, "@a", false), two)).getName());
  }
}
