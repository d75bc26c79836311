/*
 * Exercises the command-line interpreter end to end. The main helper runs CliDriver.main on a
 * script file in a child JVM, while the other tests call CliDriver.run in process and read its
 * text back through getOutput. Tests that need a client call CliDriver.setClientOption before run,
 * and each SQL test gives System.nanoTime to its project name so every run gets a distinct
 * project. Some tests replace the console streams, which are restored after each test.
 */
package com.aliyun.odps.pl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aliyun.odps.pl.wrapper.ClientOption;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs of the PL command line: CliDriver.main in a child JVM as it is started from a shell, and
 * CliDriver.run in process; SQL goes to the odpscmd stand-in (stubs/odpscmd) named by the system
 * property odpscmd.path.
 */
public class CliDriverTest {
  /**
   * Made absolute so the child JVM finds the client from any directory; odpscmd.path must be set,
   * or the File constructor throws on null.
   */
  static final String CLIENT = new File(System.getProperty("odpscmd.path")).getAbsolutePath();
  /**
   * Captured at construction so restoreConsole can put back the streams a test replaced.
   */
  final PrintStream out = System.out;
  final PrintStream err = System.err;

  @After
  public void restoreConsole() {
    System.setOut(out);
    System.setErr(err);
  }

  /** Runs CliDriver.main on the script with the extra options; returns exit code and output. */
  static Object[] main(String script, String... options) throws Exception {
    // The script is written to a temporary file because main receives its path after -x;
    // deleteOnExit removes it when the test JVM ends.
    File file = File.createTempFile("depl", ".pl");
    file.deleteOnExit();
    Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
    // Uses the java binary and class path of the running JVM, so the child loads the same
    // CliDriver and dependencies.
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    String[] prefix = {java, "-cp", System.getProperty("java.class.path"), CliDriver.class.getName(),
        "-x", file.getPath()};
    String[] cmd = new String[prefix.length + options.length];
    System.arraycopy(prefix, 0, cmd, 0, prefix.length);
    System.arraycopy(options, 0, cmd, prefix.length, options.length);
    // Merging stderr into stdout lets one read drain the child, so a full error pipe cannot stall
    // it; readAllBytes returns once the child closes its output, and waitFor then yields the exit
    // code.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return new Object[] {p.waitFor(), output};
  }

  @Test
  public void scriptRunsSqlLoopsAndAssertions() throws Exception {
    String script = "DECLARE\n  i BIGINT;\n  cnt BIGINT;\n  s STRING;\n  last STRING;\nBEGIN\n"
        + "  create table t1 (a bigint, b string);\n"
        + "  s := \"it's\";\n"
        + "  FOR i IN 1..3 LOOP\n"
        + "    IF i = 2 THEN CONTINUE; END IF;\n"
        + "    insert into table t1 values ($i, $s);\n"
        + "  END LOOP;\n"
        + "  select count(*), max(b) into $cnt, $last from t1;\n"
        + "  PRINT cnt;\n"
        + "  ASSERT cnt = 2 AND last = s;\n"
        + "END;\n";
    // The loop skips i = 2, so rows 1 and 3 are inserted and count(*) is 2; both rows hold the
    // string it's, so max(b) equals s and the ASSERT passes.
    Object[] r = main(script, "--client_path", CLIENT, "--project", "job" + System.nanoTime());
    String output = (String) r[1];
    assertEquals(output, 0, r[0]);
    // PRINT writes the variable's name, a rule of 30 dashes and the value on separate lines.
    assertTrue(output, output.contains("CNT\n------------------------------\n2\n"));
  }

  @Test
  public void failingAssertExitsOne() throws Exception {
    // No client options are given and the script has no SQL, so only the assertion can fail,
    // making main exit with 1.
    Object[] r = main("DECLARE x BIGINT; BEGIN x := 1; ASSERT x > 1; END;");
    assertEquals(1, r[0]);
    assertTrue((String) r[1], ((String) r[1]).contains("Assertion failed - assert (X > 1)"));
  }

  @Test
  public void dryRunParsesWithoutRunningSql() throws Exception {
    // a client that cannot start would fail any statement that ran
    Object[] r = main("BEGIN create table t2 (a bigint); END;", "-y", "--client_path", "no-such-client");
    assertEquals((String) r[1], 0, r[0]);
  }

  @Test
  public void syntaxErrorNamesItsLine() throws Exception {
    assertEquals(1, CliDriver.run("BEGIN\n  PRINT 1;\n  PRINT 2\nEND;", true, true));
    assertTrue(CliDriver.getOutput(), CliDriver.getOutput().contains("line 4:0"));
    assertEquals(1, CliDriver.run("BEGIN\n  PRINT @;\nEND;", true, true));
    assertTrue(CliDriver.getOutput(), CliDriver.getOutput().contains("Lexical error - line 2:8"));
  }

  @Test
  public void heldOutputGivesTheConsoleBack() throws Exception {
    ByteArrayOutputStream console = new ByteArrayOutputStream();
    System.setOut(new PrintStream(console, true, "UTF-8"));
    // The assertion below shows that PRINT 1 never reached the stream set above, while text
    // printed after run returns does reach it.
    assertEquals(0, CliDriver.run("BEGIN PRINT 1; END;", false, true));
    System.out.print("after");
    assertEquals("after", console.toString("UTF-8"));
  }

  @Test
  public void selectIntoNeedsExactlyOneRow() throws Exception {
    // A new project means t3 starts empty, so select into finds zero rows and the run fails with
    // the line count in its message.
    CliDriver.setClientOption(new ClientOption(null, null, CLIENT, "DataEngineServer", "1", "\\N",
        "rows" + System.nanoTime(), null));
    int ret = CliDriver.run("DECLARE n BIGINT; BEGIN create table t3 (a bigint);"
        + " select a into $n from t3; END;", false, true);
    assertEquals(CliDriver.getOutput(), 1, ret);
    assertTrue(CliDriver.getOutput(), CliDriver.getOutput().contains("line count is 0"));
  }

  /**
   * The timeout turns a hang on a filled stderr pipe into a test failure instead of a stuck build.
   */
  @Test(timeout = 60000)
  public void clientWritingMuchToStderrStillCompletes() throws Exception {
    // a client that fills the stderr pipe before it ends its stdout
    File client = File.createTempFile("odpscmd", ".sh");
    client.deleteOnExit();
    // The wrapper writes 50000 lines to stderr, more than a typical pipe buffer holds, then execs
    // the real client with the same arguments.
    Files.write(client.toPath(), ("#!/bin/sh\nyes warning | head -n 50000 >&2\nexec \"" + CLIENT
        + "\" \"$@\"\n").getBytes(StandardCharsets.UTF_8));
    // Needed because the client path is started directly as a program.
    client.setExecutable(true);
    CliDriver.setClientOption(new ClientOption(null, null, client.getPath(), "DataEngineServer",
        "1", "\\N", "err" + System.nanoTime(), null));
    int ret = CliDriver.run("BEGIN create table t5 (a bigint); END;", false, true);
    assertEquals(CliDriver.getOutput(), 0, ret);
  }
}
