/*
 * Builds an empty file tree under a temporary root, scans it, and checks two things: the order of
 * the DDL paths the scanner lists, and the single string it joins them into.
 */
package com.aliyun.odps.compiler.localrun;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The local run hands its DDL files to the DDL meta provider in the order they depend on each other. */
public class LocalRunDdlScannerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Creates an empty file at a path relative to the root, making its parent directories first.
   * Only where the file sits and what it is named are tested, not its content.
   */
  private void ddl(String path) throws Exception {
    File f = new File(tmp.getRoot(), path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), new byte[0]);
  }

  @Test
  public void resourcesTablesViewsThenFunctions() throws Exception {
    // The files are created in a different order from the one expected, so the order checked below
    // comes from the scanner.
    ddl("meta/p/functions/f.ddl");
    ddl("meta/p/tables/v/view.ddl");
    ddl("meta/p/tables/t/schema.ddl");
    ddl("meta/p/resources/udf.jar.ddl");
    // The jar itself and the warehouse data file are not .ddl files and are expected to be left
    // out of the list.
    ddl("meta/p/resources/JAR/udf.jar");
    ddl("warehouse/p/__tables__/t/data");

    LocalRunDdlScanner scanner = new LocalRunDdlScanner(tmp.getRoot().getAbsolutePath());
    scanner.scan();

    String root = tmp.getRoot().getAbsolutePath() + File.separator;
    // Each absolute path is cut to its part below the root and its separators turned to '/', so
    // the comparison holds on any platform.
    assertEquals(Arrays.asList("meta/p/resources/udf.jar.ddl", "meta/p/tables/t/schema.ddl",
            "meta/p/tables/v/view.ddl", "meta/p/functions/f.ddl"),
        Arrays.stream(scanner.getDdlList()).map(p -> p.substring(root.length()).replace(File.separatorChar, '/'))
            .collect(Collectors.toList()));
    // getDdls is the same list joined by the platform's path separator.
    assertEquals(String.join(File.pathSeparator, scanner.getDdlList()), scanner.getDdls());
  }
}
