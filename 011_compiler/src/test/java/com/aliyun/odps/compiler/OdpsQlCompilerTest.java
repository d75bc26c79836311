package com.aliyun.odps.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aliyun.odps.compiler.compiler.CompileCommand;
import com.aliyun.odps.compiler.log.LogItem;
import com.aliyun.odps.compiler.log.LogItemGroup;
import com.aliyun.odps.compiler.log.LogLevel;
import com.aliyun.odps.compiler.log.Logger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The compile job: a script compiled against DDL metadata to normalized SQL, verified by
 * compiling that SQL again.
 */
public class OdpsQlCompilerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final List<LogItem> errors = new ArrayList<>();
  private SimpleCompilerOutput output = new SimpleCompilerOutput();

  private int compile(String sql) throws Exception {
    File ddl = tmp.newFile();
    Files.write(ddl.toPath(), "create table t1 (a bigint, b string) partitioned by (ds string);\n"
        .getBytes(StandardCharsets.UTF_8));
    Map<String, String> settings = new HashMap<>();
    settings.put("ddl_files", ddl.getPath());
    settings.put("project_name", "p1");
    CompileCommand cmd = new CompileCommand().setOdps("odpsql-ddl", settings)
        .setDefaultProject("p1").setInput("q.sql", sql).setFormat("sql").setOutput(output)
        .setVerificationRequired(true).setProperty("odps.sql.timezone", "UTC");
    return new OdpsQlCompiler().compile(cmd, new Logger() {
      @Override
      public void log(LogItem item) {
        if (item.getLevel().getSeverity() <= LogLevel.ERROR.getSeverity()) {
          errors.add(item);
        }
      }

      @Override
      public void log(LogItemGroup group) {
        for (LogItem item : group.getItems()) {
          log(item);
        }
      }
    });
  }

  @Test
  public void aScriptCompilesToVerifiedNormalizedSqlAndAnUnknownColumnToItsError()
      throws Exception {
    assertEquals(0, compile("create table t3 (k string, n bigint) partitioned by (ds string);\n"
        + "insert overwrite table t3 partition (ds='1') select b as k, count(*) from t1"
        + " where ds = 'x' group by b;\n"
        + "select k, case when n > 1 then 'big' else 'small' end from t3 where ds = '1';"));
    assertTrue(errors.toString(), errors.isEmpty());
    String sql = ((StringCodeOutput) output.getCodeOutput("sql")).getCode();
    assertEquals("-- 1; outputs t3\n"
        + "--   output t3\n"
        + "CREATE TABLE t3(k STRING,n BIGINT) PARTITIONED BY (ds STRING);\n"
        + "-- 2 depends 1; inputs t1; outputs t3\n"
        + "--   input t1 TABLE (a BIGINT, b STRING) PARTITIONED BY (ds STRING)\n"
        + "--   output t3\n"
        + "INSERT OVERWRITE TABLE t3 PARTITION (ds='1') SELECT b AS k, count(*) FROM t1"
        + " WHERE ds = 'x' GROUP BY b;\n"
        + "-- 3 depends 1,2; inputs t3\n"
        + "--   input t3 TABLE (k STRING, n BIGINT) PARTITIONED BY (ds STRING)\n"
        + "SELECT k, CASE WHEN n > 1 THEN 'big' ELSE 'small' END FROM t3 WHERE ds = '1';\n",
        sql.replace(System.lineSeparator(), "\n"));

    output = new SimpleCompilerOutput();
    assertEquals(2, compile("select a,\n  zz from t1;"));
    assertEquals(1, errors.size());
    assertEquals("column.not.found 2:3", errors.get(0).getMessageKey() + " "
        + errors.get(0).getPos().getLine() + ":" + errors.get(0).getPos().getCol());
  }
}
