package com.aliyun.odps.compiler.compiler;

/**
 * osqlc submit: runs a script file on the service given by a connection properties file.
 */
public class SubmitCommand extends Command {

  /**
   * SQL is the only kind of task a submit runs.
   */
  public enum TaskType {
    SQL
  }

  private final String propFile;
  private final String sqlFile;
  private final TaskType taskType;
  private final boolean echo;

  /**
   * All fields final: the command does not change after it is made.
   */
  public SubmitCommand(String propFile, String sqlFile, TaskType taskType, boolean echo) {
    this.propFile = propFile;
    this.sqlFile = sqlFile;
    this.taskType = taskType;
    this.echo = echo;
  }

  public String getPropFile() {
    return propFile;
  }

  public String getSqlFile() {
    return sqlFile;
  }

  public TaskType getTaskType() {
    return taskType;
  }

  public boolean isEcho() {
    return echo;
  }
}
