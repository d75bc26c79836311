/*
 * Checks that CommandLineParser turns argument arrays into the matching command objects and
 * rejects bad command lines with null. Before each test a properties file is written to a
 * temporary folder, and its path is passed through -prop. The tests cast the parse result to
 * CompileCommand, DDLGenCommand or SubmitCommand. They then read back the inputs, project,
 * formats, macros, patterns and flags.
 */
package com.aliyun.odps.compiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aliyun.odps.compiler.compiler.CompileCommand;
import com.aliyun.odps.compiler.compiler.CompilerInput;
import com.aliyun.odps.compiler.compiler.DDLGenCommand;
import com.aliyun.odps.compiler.compiler.SubmitCommand;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandLineParserTest {

  /**
   * Each test gets a fresh temporary folder, removed afterwards, which holds the properties file.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  String prop;

  @Before
  public void writeProp() throws Exception {
    File f = tmp.newFile("odps.conf");
    // project_name=proj is the default project the first test expects when no -project is given.
    Files.write(f.toPath(), ("project_name=proj\naccess_id=id\naccess_key=key\n"
                             + "end_point=http://127.0.0.1:1/api\n").getBytes(StandardCharsets.UTF_8));
    prop = f.getPath();
  }

  /**
   * Returns the parsed command, or null when the arguments are rejected; callers cast it to the
   * command class they expect.
   */
  static Object parse(String... args) {
    return new CommandLineParser(args).parse();
  }

  @Test
  public void compileCommandCarriesFilesProjectFormatsAndMacros() {
    // Input files come right after the command word, and -d k=v lands in the macros as key k with
    // value v.
    CompileCommand cmd = (CompileCommand) parse("compile", "a.sql", "b.sql", "-prop", prop,
                                                "-format", "sql", "-d", "k=v", "-verify");
    List<String> names = new ArrayList<>();
    for (CompilerInput input : cmd.getInputs()) {
      names.add(input.getName());
    }
    assertEquals(Arrays.asList("a.sql", "b.sql"), names);
    assertEquals("proj", cmd.getDefaultProject());
    assertEquals(Arrays.asList("sql"), cmd.getFormats());
    assertEquals("v", cmd.getMacros().getProperty("k"));
    assertTrue(cmd.isVerificationRequired());
    assertNotNull(cmd.getOdps());

    // -project wins over the properties file; no -format gives sql and pot
    cmd = (CompileCommand) parse("compile", "a.sql", "-prop", prop, "-project", "other");
    assertEquals("other", cmd.getDefaultProject());
    assertEquals(Arrays.asList("sql", "pot"), cmd.getFormats());
  }

  @Test
  public void ddlgenAndSubmitCommands() {
    DDLGenCommand ddl = (DDLGenCommand) parse("ddlgen", "-prop", prop, "-table", "t_*",
                                              "-function", "f_*", "-outdir", "out");
    assertArrayEquals(new String[] {"t_*"}, ddl.getTablePatterns());
    assertArrayEquals(new String[] {"f_*"}, ddl.getFunctionPatterns());
    assertEquals("out", ddl.getOutputDir());

    // The parentheses around the query file pattern are dropped, so (q*.sql) is kept as q*.sql.
    ddl = (DDLGenCommand) parse("ddlgen", "-prop", prop, "-queryfile", "(q*.sql)", "-outdir", "o");
    assertArrayEquals(new String[] {"q*.sql"}, ddl.getQueryFilePatterns());

    // With no option naming a task type the submit is SQL, and -quiet turns echo off.
    SubmitCommand submit = (SubmitCommand) parse("submit", "q.sql", "-prop", prop, "-quiet");
    assertEquals("q.sql", submit.getSqlFile());
    assertEquals(SubmitCommand.TaskType.SQL, submit.getTaskType());
    assertFalse(submit.isEcho());
  }

  @Test
  public void badCommandLinesGiveNoCommand() {
    assertNull(parse());
    assertNull(parse("explain", "a.sql"));
    // Compile with no input file.
    assertNull(parse("compile", "-prop", prop));
    // A -prop path that does not exist.
    assertNull(parse("compile", "a.sql", "-prop", tmp.getRoot() + "/missing.conf"));
    // Submit and, below, ddlgen are rejected without -prop, and -x is an unknown option.
    assertNull(parse("submit", "q.sql"));
    assertNull(parse("submit", "q.sql", "-prop", prop, "-x"));
    assertNull(parse("ddlgen", "-table", "t"));
  }
}
