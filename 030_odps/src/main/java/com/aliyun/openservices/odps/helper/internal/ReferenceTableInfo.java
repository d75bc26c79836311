/*
 * Parses a server error message that carries a data-not-ready error code into project, table and
 * optional partition parts. checkDupStatus then queries that table's dup status as a
 * ReferencedTable. If the status is DUPING, it pushes the dup on, retrying through
 * AbsRetryStrategy. Messages without the code leave every parsed field null and isDataNotReady
 * false.
 */
package com.aliyun.openservices.odps.helper.internal;

import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.odps.ODPSConnection;
import com.aliyun.openservices.odps.ODPSException;
import com.aliyun.openservices.odps.Project;
import com.aliyun.openservices.odps.tables.ReferencedTable;
import com.aliyun.openservices.odps.tables.Table;

public class ReferenceTableInfo {

  private static final String TABLE_KEY           = "table=";
  private static final String PARTITION_KEY       = " partition=";
  private static final String DATA_NOT_READY_ERRORCODE = "ODPS-0110141";

  private String              table;

  private String              tableProject;

  private boolean             dataNotReady;

  private String              partition;

  /**
   * Built lazily on the first checkDupStatus call and reused after that, so a set partition is
   * applied only once.
   */
  private ReferencedTable     referdTable;

  private Project             project;

  public String getTable() {
    return table;
  }

  public String getTableProject() {
    return tableProject;
  }

  public String getPartition() {
    return partition;
  }

  public ReferenceTableInfo(String message, Project project) {
    // parseMessage runs before project is assigned. It does not touch project, and it throws
    // IllegalArgumentException for malformed table or partition text.
    parseMessage(message);
    this.project = project;
  }

  public ReferencedTable.DupStatus checkDupStatus() throws ODPSException {
    if (referdTable == null) {
      ODPSConnection client = project.getConnection();
      Project tableProject = new Project(client, getTableProject());
      // The table lives in the project named in the message, while the referencing project's name
      // is passed separately.
      referdTable = new ReferencedTable(new Table(tableProject, getTable()), project.getName());
      if(partition != null) {
        referdTable.setPartition(partition);
      }
    }

    // Up to five attempts with five seconds of sleep after each failure, as traced in
    // AbsRetryStrategy.
    AbsRetryStrategy retryStrategy = new AbsRetryStrategy(5, 5) {
      @Override
      protected Object doRetry() throws ODPSException, ClientException {
        ReferencedTable.DupStatus dupStatus = referdTable.queryDupInfo().getDupStatus();

        if (dupStatus == ReferencedTable.DupStatus.DUPING) {
          // The returned value is the status read before pushDup, so a DUPING result means a push
          // was just requested.
          referdTable.pushDup();
        }

        return dupStatus;
      }
    };

    return (ReferencedTable.DupStatus) retryStrategy.runWithRetry();
  }

  public boolean isDataNotReady() {
    return dataNotReady;
  }

  private void parseMessage(String message) {
    dataNotReady = message.contains(DATA_NOT_READY_ERRORCODE);
    if (dataNotReady) {
      // Square brackets are removed first, so "table=[proj.tbl partition=ds=1])" reads as
      // "table=proj.tbl partition=ds=1)".
      message = message.replaceAll("\\[", "").replaceAll("\\]", "");
      int tableIndex = message.indexOf(TABLE_KEY);
      // Requires at least two characters after "table=". Otherwise the message is rejected.
      if (tableIndex == -1 || tableIndex + TABLE_KEY.length() >= message.length() - 1) {
        throw new IllegalArgumentException(DATA_NOT_READY_ERRORCODE + " - table info is invalid.");
      }

      String tableInfo = message.substring(tableIndex + TABLE_KEY.length());

      // Cuts at the last closing parenthesis. In the example above this leaves "proj.tbl
      // partition=ds=1".
      int endIndex = tableInfo.lastIndexOf(")");
      if (endIndex != -1) {
        tableInfo = tableInfo.substring(0, endIndex);
      }

      int partitionIndex = tableInfo.indexOf(PARTITION_KEY);
      if (partitionIndex != -1) {
        if (partitionIndex + PARTITION_KEY.length() >= tableInfo.length() - 1) {
          throw new IllegalArgumentException(DATA_NOT_READY_ERRORCODE + " - partition info is invalid.");
        }
        // The partition is everything after " partition=", here "ds=1", and the table part becomes
        // "proj.tbl".
        partition = tableInfo.substring(partitionIndex + PARTITION_KEY.length()).trim();
        tableInfo = tableInfo.substring(0, partitionIndex);
      }

      // Splits at the first dot, giving tableProject "proj" and table "tbl". Any further dots stay
      // in the table name.
      tableProject = tableInfo.substring(0, tableInfo.indexOf(".")).trim();
      table = tableInfo.substring(tableInfo.indexOf(".") + 1).trim();

      if (table == null || table.isEmpty()) {
        throw new IllegalArgumentException(DATA_NOT_READY_ERRORCODE + " - not found table info in message.");
      }
      if (tableProject == null || tableProject.isEmpty()) {
        throw new IllegalArgumentException(DATA_NOT_READY_ERRORCODE + " - not found project info in message.");
      }
    }
  }

}
