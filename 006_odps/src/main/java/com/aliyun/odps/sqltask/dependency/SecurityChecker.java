/*
 * Contract for permission checks. Callers pass a context map keyed by the odps: names below, a
 * resource and an action name, and the implementation checks the request. setFlighting sets a flag
 * on the checker.
 */
package com.aliyun.odps.sqltask.dependency;

import java.util.Map;

public interface SecurityChecker {
  /**
   * Context keys for the map passed to checkPermission.
   */
  String ODPS_TaskType = "odps:TaskType";
  String ODPS_CurrentProject = "odps:CurrentProject";
  String ODPS_SelectColumns = "odps:SelectColumns";

  /**
   * Action names for checkPermission's action argument; the method signature takes any string, so
   * it does not limit action to these values.
   */
  String OP_READ = "Read";
  String OP_WRITE = "Write";
  String OP_EXECUTE = "Execute";
  String OP_LIST = "List";
  String OP_DESCRIBE = "Describe";
  String OP_DELETE = "Delete";
  String OP_DROP = "Drop";
  String OP_PURGE = "Purge";
  String OP_UPDATE = "Update";
  String OP_ALTER = "Alter";
  String OP_SELECT = "Select";
  String OP_INDEX = "Index";
  String OP_SHOWCHANGELOGS = "ShowChangelogs";
  String OP_UNDOREDO = "UndoRedo";
  String OP_LOCK = "Lock";
  String OP_CREATE_TABLE = "CreateTable";
  String OP_CREATE_JOB = "CreateJob";
  String OP_CREATE_VOLUME = "CreateVolume";
  String OP_CREATE_BACKUP = "CreateBackup";
  String OP_CREATE_ONLINE_MODEL = "CreateOnlineModel";
  String OP_CREATE_OFFLINE_MODEL = "CreateOfflineModel";
  String OP_CREATE_INSTANCE = "CreateInstance";
  String OP_CREATE_RESOURCE = "CreateResource";
  String OP_CREATE_EVENT = "CreateEvent";
  String OP_CREATE_FUNCTION = "CreateFunction";
  String OP_CANCEL_TRAIN = "CancelTrain";
  String OP_CREATE_TOPOLOGY = "CreateTopology";
  String OP_CREATE_MATRIX = "CreateMatrix";
  String OP_CREATE_XFLOW = "CreateXflow";
  String OP_CREATE_STREAMJOB = "CreateStreamJob";

  /**
   * Unlike the context keys above, this name uses a double colon.
   */
  String ODPS_CheckView = "odps::CheckView";

  /**
   * Plain holder with package-private fields, so only code in this package can read or set status
   * and errormsg.
   */
  class SecurityCheckerResult {
    String status;
    String errormsg;
  }

  // contexts, key例如odps:TaskType
  void checkPermission(Map<String, String> context, String resource, String action);
  void setFlighting(boolean flighting);
}
