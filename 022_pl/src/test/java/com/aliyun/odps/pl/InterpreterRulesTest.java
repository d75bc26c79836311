/*
 * Checks the interpreter's typing, comparison, loop-control and NULL rules through short scripts
 * run in process. The run helper wraps each body in declare/begin/end and returns either the
 * printed values or the error text, which the tests match by the error code at its start. It
 * relies on each PRINT producing four output lines with the value as the third.
 */
package com.aliyun.odps.pl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

/** The interpreter's rules, on scripts without SQL run in process by CliDriver.run. */
public class InterpreterRulesTest {
  final PrintStream out = System.out;
  final PrintStream err = System.err;

  @After
  public void restoreConsole() {
    System.setOut(out);
    System.setErr(err);
  }

  /** Runs the script; returns the printed values (one per PRINT, space separated) or the error. */
  static String run(String declarations, String body) throws Exception {
    int ret = CliDriver.run("declare " + declarations + " begin " + body + " end;", false, true);
    String text = CliDriver.getOutput();
    if (ret != 0) {
      return "ERROR " + text.trim();
    }
    StringBuilder values = new StringBuilder();
    String[] lines = text.split("\n");
    // The value of the k-th PRINT is at index 4k + 2, and the bound stops before a group whose
    // value line is missing.
    for (int i = 0; i + 2 < lines.length; i += 4) {
      values.append(values.length() > 0 ? " " : "").append(lines[i + 2]);
    }
    return values.toString();
  }

  @Test
  public void assignmentKeepsTheDeclaredType() throws Exception {
    // Bigint 4 widens to double and prints as 4.0, while the string literal is parsed into a
    // datetime.
    assertEquals("4.0 2020-01-02 03:04:05",
        run("d double; t datetime;", "d := 4; t := '2020-01-02 03:04:05'; print d; print t;"));
    // Double to bigint is not an allowed implicit cast, and month 13 fails the non-lenient
    // datetime parse.
    assertTrue(run("n bigint;", "n := 2.5;").startsWith("ERROR ODPS-0220035"));
    assertTrue(run("t datetime;", "t := '2020-13-01 00:00:00';").startsWith("ERROR ODPS-0220025"));
    // An undeclared name and a name repeated in another case (n and N) fail with their own codes.
    assertTrue(run("n bigint;", "m := 1;").startsWith("ERROR ODPS-0220055"));
    assertTrue(run("n bigint; N string;", "null;").startsWith("ERROR ODPS-0220045"));
  }

  @Test
  public void comparisonConvertsOrRejectsTypes() throws Exception {
    assertEquals("TRUE TRUE FALSE",
        run("n bigint;", "n := 1; print n = 1.0; print 'a' < 'b'; print n >= 2;"));
    assertTrue(run("n bigint;", "n := 1; print n = '1';").startsWith("ERROR ODPS-0220065"));
  }

  /**
   * Pass 1 prints j as 1 and 2, then EXIT leaves only the inner loop and i prints 1; pass 2 is
   * skipped by CONTINUE; pass 3 prints 1, 2 and then 3.
   */
  @Test
  public void continueAndExitLeaveOnlyTheirLoop() throws Exception {
    // the counter gets its old value (here NULL) back after the loop
    assertEquals("1 2 1 1 2 3 NULL", run("i bigint; j bigint;",
        "for i in 1..3 loop if i = 2 then continue; end if;"
        + " for j in 1..5 loop print j; if j > 1 then exit; end if; end loop; print i; end loop;"
        + " print i;"));
    // Assigning the counter inside its loop and reusing it for a nested loop each fail, as does
    // CONTINUE outside any loop.
    assertTrue(run("i bigint;", "for i in 1..2 loop i := 5; end loop;")
        .startsWith("ERROR ODPS-0220125"));
    assertTrue(run("i bigint;", "for i in 1..2 loop for i in 1..2 loop null; end loop; end loop;")
        .startsWith("ERROR ODPS-0220145"));
    assertTrue(run("i bigint;", "continue;").contains("illegal CONTINUE statement"));
  }

  @Test
  public void nullFollowsThreeValuedLogic() throws Exception {
    // Unassigned variables are NULL: b OR TRUE is TRUE and b AND FALSE is FALSE, while n = n is
    // NULL, so IF takes the ELSE branch.
    assertEquals("NULL NULL TRUE FALSE NULL TRUE else",
        run("n bigint; b boolean;", "print n; print n = 1; print b or true; print b and false;"
            + " print not b; print n is null;"
            + " if n = n then print 'then'; else print 'else'; end if;"));
    // ASSERT fails on a NULL boolean, and a NULL loop bound is an error.
    assertTrue(run("b boolean;", "assert b;").startsWith("ERROR ODPS-0220095"));
    assertTrue(run("i bigint; n bigint;", "for i in 1..n loop null; end loop;")
        .startsWith("ERROR ODPS-0220135"));
  }
}
