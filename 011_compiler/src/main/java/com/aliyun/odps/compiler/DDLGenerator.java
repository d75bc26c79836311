/*
 * Exports metadata as DDL files. generate gathers the wanted tables and functions into sorted
 * project-to-name maps from three sources: the command's own lists, wildcard matches against the
 * default project, and names found by collectEntities in parse-only compiles of query files. It
 * then opens the service and writes each project's tables.ddl and functions.ddl, each starting
 * with a USE line. tableDdl and functionDdl build the statements, and saveResources copies
 * function resources. Missing tables are logged and make the result 1.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompileCommand;
import com.aliyun.odps.compiler.compiler.Command;
import com.aliyun.odps.compiler.compiler.CompilerInput;
import com.aliyun.odps.compiler.compiler.DDLGenCommand;
import com.aliyun.odps.compiler.compiler.FileCompilerInput;
import com.aliyun.odps.compiler.log.CompilerLogItem;
import com.aliyun.odps.compiler.log.LogLevel;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.provider.ddl.DdlOdps;
import com.aliyun.odps.compiler.meta.provider.sdk.SdkOdpsProvider;
import com.aliyun.odps.compiler.util.TypeUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * osqlc ddlgen: reads tables and functions from the service named by the command's properties
 * file and writes their DDL to outdir/project/tables.ddl and functions.ddl (with the functions'
 * resources under outdir/project/resources), the layout the odpsql-ddl provider reads from its
 * ddl_base_dir.
 */
public class DDLGenerator {

  /**
   * Writes the DDL of the chosen entities: those of the command's maps, the tables and functions
   * of the default project whose names match its patterns (* and ? wildcards), and the ones the
   * query files use. Returns 0, or 1 when an entity could not be read.
   */
  public int generate(DDLGenCommand cmd, Logger logger) throws IOException {
    // The properties file gives both the connection settings and, under project_name, the default
    // project.
    Properties props = Command.loadProperties(cmd.getPropFile());
    String defaultProject = props.getProperty("project_name");
    // Copies into TreeMaps of TreeSets, so projects and names come out sorted and the command's
    // own maps are not changed.
    Map<String, Set<String>> tables = copy(cmd.getTables());
    Map<String, Set<String>> functions = copy(cmd.getFunctions());
    // Query files are parsed before the service is opened; each pattern is expanded by matchFiles.
    if (cmd.getQueryFilePatterns() != null) {
      for (String pattern : cmd.getQueryFilePatterns()) {
        for (Path file : matchFiles(pattern)) {
          collectEntities(defaultProject, new FileCompilerInput(file.toString()), tables, functions,
                          logger);
        }
      }
    }
    int code = 0;
    // try-with-resources closes the service connection after all files are written.
    try (Odps odps = new SdkOdpsProvider().createOdps(props)) {
      Project project = odps.getProjects().get(defaultProject);
      // Default-project tables are listed only when at least one table pattern was given;
      // functions follow the same rule below.
      if (hasAny(cmd.getTablePatterns())) {
        for (Table table : project.getTables()) {
          if (matches(cmd.getTablePatterns(), table.getName())) {
            entry(tables, defaultProject).add(table.getName());
          }
        }
      }
      if (hasAny(cmd.getFunctionPatterns())) {
        for (Function function : project.getFunctions()) {
          if (matches(cmd.getFunctionPatterns(), function.getName())) {
            entry(functions, defaultProject).add(function.getName());
          }
        }
      }
      // Projects from both maps, in sorted order; a project with only functions still gets a
      // tables.ddl that holds just its USE line.
      Set<String> projects = new TreeSet<>(tables.keySet());
      projects.addAll(functions.keySet());
      for (String projectName : projects) {
        File dir = new File(cmd.getOutputDir(), projectName);
        dir.mkdirs();
        // Null when the project is unknown; each of its tables is then reported as not found.
        Project p = odps.getProjects().get(projectName);
        try (PrintWriter out = writer(new File(dir, "tables.ddl"), projectName)) {
          for (String name : tables.getOrDefault(projectName, new TreeSet<>())) {
            Table table = p == null ? null : p.getTables().get(name);
            // A missing table is logged as a warning and sets the result to 1, and the remaining
            // tables are still written.
            if (table == null) {
              logger.log(new CompilerLogItem(LogLevel.WARNING, "ddlgen", "table.not.found",
                                             projectName + "." + name));
              code = 1;
            } else {
              out.println(tableDdl(table));
            }
          }
        }
        try (PrintWriter out = writer(new File(dir, "functions.ddl"), projectName)) {
          for (String name : functions.getOrDefault(projectName, new TreeSet<>())) {
            Function function = p == null ? null : p.getFunctions().get(name);
            // A missing function is skipped without a warning and does not change the result code.
            if (function == null) {
              continue;
            }
            out.println(functionDdl(function));
            // Resources are downloaded unless the command turns this off; they go to the project's
            // resources directory.
            if (!cmd.isNoDownloadResource()) {
              saveResources(function, new File(dir, "resources"));
            }
          }
        }
      }
    }
    return code;
  }

  /**
   * Parses the query alone and files, by project (defaultProject for unqualified names), the
   * tables it names and the functions it calls; built-in functions are filed too. A query that
   * does not parse adds nothing; its errors go to the logger.
   */
  public void collectEntities(String defaultProject, CompilerInput query,
                              Map<String, Set<String>> tables, Map<String, Set<String>> functions,
                              Logger logger) {
    try (DdlOdps odps = new DdlOdps(defaultProject, new String[]{""}, ".", new Properties())) {
      OdpsQlCompiler compiler = new OdpsQlCompiler();
      // The timezone property is taken from the JVM default; with parse-only set, only the syntax
      // tree from getAst is used.
      CompileCommand cmd = new CompileCommand().setOdps(odps).setDefaultProject(defaultProject)
          .setInput(query).setParseOnly(true)
          .setProperty("odps.sql.timezone", TimeZone.getDefault().getID());
      // A failed compile or a missing tree adds nothing; the errors have already gone to the
      // logger.
      if (compiler.compile(cmd, logger) != 0 || compiler.getAst() == null) {
        return;
      }
      compiler.getAst().accept(new TreeScanner<Void, Void>() {
        @Override
        public Void visit(TableNameRef t, Void v) {
          file(t.getName(), tables);
          // Calling super keeps the scan going into child nodes, so names inside subqueries and
          // nested calls are filed too.
          return super.visit(t, v);
        }

        @Override
        public Void visit(FunctionCall t, Void v) {
          file(t.getName(), functions);
          return super.visit(t, v);
        }

        private void file(QualifiedName name, Map<String, Set<String>> into) {
          // For example, p1.t is filed under p1, and a bare t under defaultProject.
          String project = name.getProjectName() == null ? defaultProject
              : name.getProjectName().name();
          entry(into, project).add(name.getName().name());
        }
      }, null);
    } catch (IOException e) {
      // IOException from opening or closing the DdlOdps is rethrown unchecked, so the method
      // declares no checked exception.
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Builds one statement with the unqualified table name, which the file's USE line resolves. For
   * example: CREATE TABLE IF NOT EXISTS t (a BIGINT COMMENT 'x') PARTITIONED BY (ds STRING);
   */
  static String tableDdl(Table table) {
    StringBuilder buf = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table.getName())
        .append(" (");
    columns(buf, table.getSchema().getColumns());
    buf.append(')');
    // Null and empty comments are both left out; column comments follow the same rule.
    if (table.getComment() != null && !table.getComment().isEmpty()) {
      buf.append(" COMMENT ").append(StringLiteral.toLiteralString(table.getComment()));
    }
    List<Column> partitions = table.getSchema().getPartitionColumns();
    // The PARTITIONED BY clause is added only when the partition list is non-null and non-empty.
    if (partitions != null && !partitions.isEmpty()) {
      columns(buf.append(" PARTITIONED BY ("), partitions);
      buf.append(')');
    }
    return buf.append(';').toString();
  }

  private static void columns(StringBuilder buf, List<Column> columns) {
    for (int i = 0; i < columns.size(); i++) {
      Column c = columns.get(i);
      // Type names come from TypeUtil's ODPS type info; ", " goes before every column except the
      // first.
      buf.append(i > 0 ? ", " : "").append(c.getName()).append(' ')
          .append(TypeUtil.toOdpsTypeInfo(c.getType()).getTypeName());
      if (c.getComment() != null && !c.getComment().isEmpty()) {
        buf.append(" COMMENT ").append(StringLiteral.toLiteralString(c.getComment()));
      }
    }
  }

  /**
   * The function name is unqualified, like table names, and the class path is quoted with
   * toLiteralString.
   */
  static String functionDdl(Function function) {
    StringBuilder buf = new StringBuilder("CREATE FUNCTION ").append(function.getName())
        .append(" AS ").append(StringLiteral.toLiteralString(function.getClassPath()));
    List<String> names = new ArrayList<>();
    if (function.getResources() != null) {
      for (Resource r : function.getResources()) {
        names.add(r.getName());
      }
    }
    if (!names.isEmpty()) {
      // All resource names go into one literal joined by commas: resources a.jar and b.py give
      // USING 'a.jar,b.py'. With no resources there is no USING clause.
      buf.append(" USING ").append(StringLiteral.toLiteralString(String.join(",", names)));
    }
    return buf.append(';').toString();
  }

  /**
   * Each resource is written under its own name in dir, replacing an existing file. The directory
   * is created only when the function has a resource list.
   */
  private static void saveResources(Function function, File dir) throws IOException {
    if (function.getResources() == null) {
      return;
    }
    dir.mkdirs();
    for (Resource r : function.getResources()) {
      try (InputStream in = r.getInputStream()) {
        // A resource with no stream is skipped; each stream is closed by the try.
        if (in != null) {
          Files.copy(in, new File(dir, r.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  /**
   * Writes UTF-8 and starts with USE project; so the unqualified names that follow belong to that
   * project. The caller closes the writer.
   */
  private static PrintWriter writer(File file, String project) throws IOException {
    PrintWriter out = new PrintWriter(Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8));
    out.println("USE " + project + ";");
    return out;
  }

  private static boolean hasAny(String[] patterns) {
    // A null or empty array means that pattern kind does not trigger a listing.
    return patterns != null && patterns.length > 0;
  }

  private static boolean matches(String[] patterns, String name) {
    for (String p : patterns) {
      // Null patterns are skipped; Pattern.matches requires the whole name to match, not just a
      // part of it.
      if (p != null && Pattern.matches(wildcard(p), name)) {
        return true;
      }
    }
    return false;
  }

  private static String wildcard(String pattern) {
    // Quotes the whole pattern, then breaks the quote around each wildcard: t_* becomes
    // \Qt_\E.*\Q\E, which matches t_a; ? becomes a single dot.
    return ("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
  }

  private static List<Path> matchFiles(String pattern) throws IOException {
    Path path = Paths.get(pattern).toAbsolutePath();
    List<Path> files = new ArrayList<>();
    try (DirectoryStream<Path> dir = Files.newDirectoryStream(path.getParent(),
                                                               path.getFileName().toString())) {
      dir.forEach(files::add);
    }
    return files;
  }

  private static Map<String, Set<String>> copy(Map<String, Set<String>> map) {
    Map<String, Set<String>> result = new TreeMap<>();
    if (map != null) {
      // Sets under the same key are merged into one sorted set.
      map.forEach((k, v) -> entry(result, k).addAll(v));
    }
    return result;
  }

  private static Set<String> entry(Map<String, Set<String>> map, String key) {
    // Creates a sorted set for a key the first time the key is used.
    return map.computeIfAbsent(key, k -> new TreeSet<>());
  }
}
