/*
 * Stand-in for the service SDK's XLib library task: a method (such as mpi_job, mr_job, count,
 * get_xlib_meta, set_xlib_meta, write_table), its parameters and tables, recorded on the instance.
 * The library's server executables can't be had: the local service stand-in ends the task
 * successfully. Three methods that only read or keep table facts are answered from the local
 * warehouse: count (row count per partition and an MD5 of the rows), set_xlib_meta and
 * get_xlib_meta (a table's meta text, kept in the project's xlibmeta folder).
 */
package com.aliyun.odps.task;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import com.aliyun.odps.Instance;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Task;
import com.aliyun.odps.Warehouse;

public class XLibTask extends Task {

  private String method;
  private String parameters;
  private String inputTablenames;
  private String outputTablenames;

  public XLibTask(String name) {
    setName(name);
  }

  public String getMethod() {
    return method;
  }

  public void setMethod(String method) {
    this.method = method;
  }

  public String getParameters() {
    return parameters;
  }

  public void setParameters(String parameters) {
    this.parameters = parameters;
  }

  public void setInputTablenames(String inputTablenames) {
    this.inputTablenames = inputTablenames;
  }

  public void setOutputTablenames(String outputTablenames) {
    this.outputTablenames = outputTablenames;
  }

  @Override
  public String getCommandText() {
    return "method=" + method + "\nparameters=" + parameters + "\ninput=" + inputTablenames
           + "\noutput=" + outputTablenames;
  }

  @Override
  protected String run(Odps odps, Instance instance) throws OdpsException {
    String project = instance.getProject();
    if ("count".equals(method)) {
      return count(project);
    }
    if ("set_xlib_meta".equals(method)) {
      String table = new String(Base64.getDecoder().decode(outputTablenames.trim()),
                                StandardCharsets.UTF_8);
      write(metaFile(project, table), parameters);
      return "";
    }
    if ("get_xlib_meta".equals(method)) {
      Path f = metaFile(project, inputTablenames);
      try {
        return Files.exists(f) ? new String(Files.readAllBytes(f), StandardCharsets.UTF_8) : "";
      } catch (IOException e) {
        throw new OdpsException(e.getMessage(), e);
      }
    }
    return "";
  }

  private static String[] split(String project, String table) {
    String[] pt = table.trim().toLowerCase().split("\\.");
    return pt.length == 2 ? pt : new String[] {project, pt[0]};
  }

  private static Path metaFile(String project, String table) throws OdpsException {
    String[] pt = split(project, table);
    if (!Warehouse.tableExists(pt[0], pt[1])) {
      throw new OdpsException("Table not found: " + table);
    }
    return Warehouse.resourceDir(pt[0]).resolveSibling("xlibmeta").resolve(pt[1]);
  }

  private static void write(Path f, String text) throws OdpsException {
    try {
      Files.createDirectories(f.getParent());
      Files.write(f, text.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new OdpsException(e.getMessage(), e);
    }
  }

  /**
   * Parameters: result folder, table and optionally the partitions ("k=v/k2=v2,..."). Answers
   * "partition,count;...;md5", or "This is a empty table!" when no row is found.
   */
  private String count(String project) throws OdpsException {
    String[] args = parameters.trim().split(" ", 3);
    String[] pt = split(project, args[1]);
    List<String> wanted = args.length > 2 ? new ArrayList<>(Arrays.asList(args[2].split(",")))
                                          : null;
    if (wanted != null) {
      wanted.removeIf(String::isEmpty);
    }
    List<PartitionSpec> parts = Warehouse.listPartitions(pt[0], pt[1]);
    if (Warehouse.readSchema(pt[0], pt[1]).getPartitionColumns().isEmpty()) {
      parts.add(new PartitionSpec());
    }
    StringBuilder sb = new StringBuilder();
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw new OdpsException(e.getMessage(), e);
    }
    long total = 0;
    for (PartitionSpec p : parts) {
      String name = p.toString(false, true).replace(",", "/");
      if (wanted != null && !wanted.contains(name)) {
        continue;
      }
      List<Object[]> rows = Warehouse.readRows(pt[0], pt[1], p);
      for (Object[] r : rows) {
        md.update(Arrays.deepToString(r).getBytes(StandardCharsets.UTF_8));
      }
      total += rows.size();
      sb.append(name).append(',').append(rows.size()).append(';');
    }
    if (wanted != null && sb.length() == 0) {
      throw new OdpsException("Count fail - partition not exsit: " + args[2]);
    }
    if (total == 0) {
      return "This is a empty table!";
    }
    return sb.append(String.format("%032x", new BigInteger(1, md.digest()))).toString();
  }
}
