package com.aliyun.odps.compiler.localrun;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Finds the DDL files of the local-run meta directory (meta/<project>/resources/*.ddl,
 * tables/<table>/schema.ddl, tables/<view>/view.ddl, functions/*.ddl) in the order the DDL
 * provider must read them: resources, tables, views, then functions.
 */
public class LocalRunDdlScanner {
  private final String rootPath;
  private final List<String> ddls = new ArrayList<>();

  public LocalRunDdlScanner(String rootPath) {
    this.rootPath = rootPath;
  }

  public void scan() throws IOException {
    // Clearing first makes a second scan replace the list rather than append to it.
    ddls.clear();
    Path metaDir = Paths.get(rootPath, "meta");
    // A missing meta folder gives an empty list, not an error.
    if (!Files.isDirectory(metaDir)) {
      return;
    }
    // try-with-resources closes the directory handles held open by the walk.
    try (Stream<Path> files = Files.walk(metaDir)) {
      // Sorting by rank, then full path, makes the order repeatable. For example,
      // tables/t/schema.ddl (rank 1) comes before tables/v/view.ddl (rank 2).
      ddls.addAll(files.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".ddl"))
          .sorted(Comparator.comparingInt(LocalRunDdlScanner::rank).thenComparing(Path::toString))
          .map(p -> p.toAbsolutePath().toString())
          .collect(Collectors.toList()));
    }
  }

  /**
   * The rank comes from the parent folder's name only. Any other .ddl, such as tables/t/extra.ddl,
   * ranks 1 like a table schema.
   */
  private static int rank(Path ddl) {
    String kind = ddl.getParent().getFileName().toString();
    if ("resources".equals(kind)) {
      return 0;
    }
    if ("functions".equals(kind)) {
      return 3;
    }
    return "view.ddl".equals(ddl.getFileName().toString()) ? 2 : 1;
  }

  /** The files joined by the path separator, as the "ddl_files" setting takes them. */
  public String getDdls() {
    return String.join(File.pathSeparator, ddls);
  }

  public String[] getDdlList() {
    return ddls.toArray(new String[0]);
  }
}
