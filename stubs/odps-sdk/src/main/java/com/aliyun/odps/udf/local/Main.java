/*
 * Stand-in for the service SDK's local UDF runner command line (what the studio's Java UDF run
 * configuration starts): runs a UDF, UDTF or Aggregator class over the rows of a table of the
 * local warehouse through FunctionHost and prints its output, one line per row (values joined by
 * ",", \N for null). Tables the warehouse lacks are downloaded through the service client of the
 * endpoint and keys given (none for the endpoint "local").
 *
 *   -c <class> -i <table>[.p(<k=v>,...)][.c(<column or constant>,...)] -p <project> -w <warehouse>
 *   [--endpoint <url>] [--access-id <id>] [--access-key <key>] [--tunnel-endpoint <url>]
 *   [--record-limit <n>]
 */
package com.aliyun.odps.udf.local;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.local.common.WareHouse;
import com.aliyun.odps.local.common.utils.DownloadUtils;
import com.aliyun.odps.local.common.utils.PartitionUtils;
import com.aliyun.odps.local.common.utils.SchemaUtils;
import com.aliyun.odps.udf.Aggregator;
import com.aliyun.odps.udf.ExecutionContext;
import com.aliyun.odps.udf.UDF;
import com.aliyun.odps.udf.UDTF;
import com.aliyun.odps.udf.local.datasource.TableInputSource;

public class Main {

  private static final Pattern INPUT = Pattern.compile("([^.()]+)(?:\\.p\\(([^)]*)\\))?(?:\\.c\\((.*)\\))?");

  private Main() {
  }

  public static void main(String[] args) throws Exception {
    Map<String, String> options = new HashMap<>();
    for (int i = 0; i + 1 < args.length; i += 2) {
      options.put(args[i], args[i + 1]);
    }
    String className = required(options, "-c");
    String project = required(options, "-p");
    Matcher input = INPUT.matcher(required(options, "-i"));
    if (!input.matches()) {
      throw new IllegalArgumentException("Input must be <table>[.p(<partition>)][.c(<columns>)], got " + options.get("-i"));
    }
    WareHouse wh = WareHouse.getInstance(required(options, "-w"));
    wh.setRecordLimit(options.get("--record-limit"));
    wh.setTunnelEndpoint(options.get("--tunnel-endpoint"));
    String endpoint = options.get("--endpoint");
    if (endpoint != null && !"local".equals(endpoint)) {
      Odps odps = new Odps(new AliyunAccount(options.get("--access-id"), options.get("--access-key")));
      odps.setEndpoint(endpoint);
      odps.setDefaultProject(project);
      wh.setOdps(odps);
    }
    String[] partitions = input.group(2) == null || input.group(2).trim().isEmpty() ? null
        : input.group(2).split("[,/]");
    String[] columns = input.group(3) == null || input.group(3).trim().isEmpty()
        || "null".equals(input.group(3).trim()) ? null : SchemaUtils.splitColumn(input.group(3));
    if (columns == null) {
      // every column of the table
      if (!wh.existsTable(project, input.group(1))) {
        DownloadUtils.downloadTable(wh, project, input.group(1),
                                    partitions == null ? null : PartitionUtils.convert(partitions));
      }
      Column[] cols = wh.getTableMeta(project, input.group(1)).getCols();
      columns = new String[cols.length];
      for (int i = 0; i < cols.length; i++) {
        columns[i] = cols[i].getName();
      }
    }
    TableInputSource source = new TableInputSource(project, input.group(1), partitions, columns);
    List<Object[]> rows = new ArrayList<>();
    for (Object[] row; (row = source.getNextRow()) != null; ) {
      rows.add(row);
    }

    Class<?> clazz = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
    ExecutionContext ctx = new ExecutionContext(project);
    if (UDF.class.isAssignableFrom(clazz)) {
      for (Object value : FunctionHost.runUDF(clazz.asSubclass(UDF.class), ctx, rows)) {
        System.out.println(text(value));
      }
    } else if (UDTF.class.isAssignableFrom(clazz)) {
      for (Object[] row : FunctionHost.runUDTF(clazz.asSubclass(UDTF.class), ctx, rows)) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < row.length; i++) {
          line.append(i == 0 ? "" : ",").append(text(row[i]));
        }
        System.out.println(line);
      }
    } else if (Aggregator.class.isAssignableFrom(clazz)) {
      List<List<Object[]>> shares = new ArrayList<>();
      shares.add(rows);
      System.out.println(text(FunctionHost.runAggregator(clazz.asSubclass(Aggregator.class), ctx, shares)));
    } else {
      throw new IllegalArgumentException(className + " is not a UDF, UDTF or Aggregator");
    }
  }

  private static String required(Map<String, String> options, String name) {
    String value = options.get(name);
    if (value == null) {
      throw new IllegalArgumentException("Missing option " + name);
    }
    return value;
  }

  private static String text(Object value) {
    return value == null ? "\\N" : value.toString();
  }
}
