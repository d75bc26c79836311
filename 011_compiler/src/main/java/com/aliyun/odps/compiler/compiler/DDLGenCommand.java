package com.aliyun.odps.compiler.compiler;

import java.util.Map;
import java.util.Set;

/**
 * osqlc ddlgen: writes the DDL of tables and functions of the service into a directory, chosen by
 * name patterns, by the tables the query files read, or by a filter file.
 */
public class DDLGenCommand extends Command {

  private final String propFile;
  private final String[] tablePatterns;
  private final String[] functionPatterns;
  private final String[] queryFilePatterns;
  private final String filterFile;
  private final String outputDir;
  private final boolean noDownloadResource;
  /**
   * Null until set; the constructors leave both unset.
   */
  private Map<String, Set<String>> tables;
  private Map<String, Set<String>> functions;

  public DDLGenCommand(String propFile, String[] tablePatterns, String[] functionPatterns,
                       String outputDir, boolean noDownloadResource) {
    // Pattern form: no query files and no filter file, both null.
    this(propFile, tablePatterns, functionPatterns, null, null, outputDir, noDownloadResource);
  }

  public DDLGenCommand(String propFile, String[] queryFilePatterns, String filterFile,
                       String outputDir, boolean noDownloadResource) {
    // Query-file form: the pattern arrays are empty, not null, so loops over them need no null
    // check.
    this(propFile, new String[0], new String[0], queryFilePatterns, filterFile, outputDir,
         noDownloadResource);
  }

  public DDLGenCommand(String propFile, String filterFile, String outputDir,
                       boolean noDownloadResource) {
    // Filter-file form: empty pattern arrays and null query file patterns.
    this(propFile, new String[0], new String[0], null, filterFile, outputDir, noDownloadResource);
  }

  /**
   * Each public constructor fills the inputs its form does not use with empty arrays or null.
   */
  private DDLGenCommand(String propFile, String[] tablePatterns, String[] functionPatterns,
                        String[] queryFilePatterns, String filterFile, String outputDir,
                        boolean noDownloadResource) {
    this.propFile = propFile;
    this.tablePatterns = tablePatterns;
    this.functionPatterns = functionPatterns;
    this.queryFilePatterns = queryFilePatterns;
    this.filterFile = filterFile;
    this.outputDir = outputDir;
    this.noDownloadResource = noDownloadResource;
  }

  public String getPropFile() {
    return propFile;
  }

  /**
   * Empty in the query-file and filter-file forms; in the pattern form, the caller's array as
   * given.
   */
  public String[] getTablePatterns() {
    return tablePatterns;
  }

  public String[] getFunctionPatterns() {
    return functionPatterns;
  }

  /**
   * Null unless the tables are chosen by query files.
   */
  public String[] getQueryFilePatterns() {
    return queryFilePatterns;
  }

  /**
   * Null in the pattern form.
   */
  public String getFilterFile() {
    return filterFile;
  }

  public String getOutputDir() {
    return outputDir;
  }

  public boolean isNoDownloadResource() {
    return noDownloadResource;
  }

  /**
   * The tables to write, by project, besides those the patterns and query files choose.
   */
  public void setTables(Map<String, Set<String>> tables) {
    this.tables = tables;
  }

  public Map<String, Set<String>> getTables() {
    return tables;
  }

  /**
   * The functions to write, by project.
   */
  public void setFunctions(Map<String, Set<String>> functions) {
    this.functions = functions;
  }

  public Map<String, Set<String>> getFunctions() {
    return functions;
  }
}
