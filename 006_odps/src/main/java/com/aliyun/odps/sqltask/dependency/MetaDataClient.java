/*
 * Defines the meta client contract along with its plain data holders: DDL result and request
 * records, result status codes, and column, partition and external-store table descriptors. DDL
 * work enters through executeDDL with a DDLRequest, through executeDDLPlan with a list of plan
 * strings, or through the deprecated overload taking a SqlTaskRequest; each returns a DDLResult
 * carrying a code, a message and a result string.
 */
package com.aliyun.odps.sqltask.dependency;

import alsario.odps.ddltask.Ddltask;

import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.sqltask.contract.SqlTaskRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Queries meta information and executes ddl tasks.
 */
public interface MetaDataClient {
  /**
   * Codes run consecutively from 100 to 106, so none collides with 0, the errorCode a fresh
   * DDLResult starts with.
   */
  static final int EXECUTE_DDLTASK_SUCCESS = 100;
  static final int SUBMIT_DDLTASK_SUCCESS = 101;
  static final int SUBMIT_DDLTASK_FAILED = 102;
  static final int EXECUTE_DDLTASK_FAILED = 103;
  static final int EXECUTE_DDLTASK_CRITICAL = 104;
  static final int INIT_DDLTASK_FAILED = 105;
  static final int GET_DDLTASK_STATUS_SUCCESS = 106;
  
  /**
   * Fields start as 0 and empty strings, never null, until an implementation overwrites them.
   */
  class DDLResult {
    public int errorCode = 0;
    public String errorMsg = "";
    public String result = "";
  }

  class DDLRequest {
    /**
     * Copies its eight arguments into the same-named public fields as given; no argument is
     * checked or defaulted.
     */
    public DDLRequest(Ddltask.DDLTaskPB ddlTask,
                      String instanceId,
                      int planId,
                      String taskId, String user, String project,
                      String queryType, String query) {

      this.ddlTask = ddlTask;
      this.instanceId = instanceId;
      this.planId = planId;
      this.taskId = taskId;
      this.user = user;
      this.project = project;
      this.queryType = queryType;
      this.query = query;
    }

    public Ddltask.DDLTaskPB ddlTask;
    public String instanceId;
    public int planId;
    public String taskId;
    public String user;
    public String project;
    public String queryType;
    public String query;
  }

  @Deprecated
  DDLResult executeDDL(Ddltask.DDLTaskPB ddlTask, SqlTaskRequest request);

  DDLResult executeDDLPlan(String instanceId, String taskId, String user, List<String> ddlPlan);

  DDLResult executeDDL(DDLRequest request);

  @Deprecated
  String processOssAndTableStorePath(String projectName, String tableName,
                                     String partitionSpec, String location);
  
  String processVolumePath(String volumeName, String targetPathStr, String instanceID,
                           String taskname, String sessionName);

  String deleteInvalidExternalTableOutputs(String targetPathStr, Map<String, List<String>> partitions);

  class Column {
    public String name;
    public String type;
    public String comment;
  }

  /**
   * Unlike ExstoreTableColumnsDesc, these fields are not initialized and stay null until assigned.
   */
  class Partition {
    public List<String> values;
    public Map<String, String> locations;
  }
  
  class ExstoreTableColumnsDesc {
    public String projectName;
    public String tableName;
    
    /**
     * All three lists start empty, so callers can add to them directly; bizdateCol stays null
     * unless set.
     */
    public List<String> allCols = new ArrayList<>();
    public List<String> allNormalCols = new ArrayList<String>();
    public List<String> allPartitionCols = new ArrayList<String>();
    public String bizdateCol = null;
  }
  
  String getExstoreSQL(Table table, String jsonParaList, List<String> partitionColList, List<String> normalColList,
                     boolean isAllPartition);
}
