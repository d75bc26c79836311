/*
 * Applies a CREATE TABLE or DROP TABLE DDL message to the local-run file layout and records each
 * instance's progress. Create writes DDL metadata and then schema metadata through two generators;
 * drop deletes the table's metadata and data directories. Progress goes into a map shared by all
 * processors.
 */
package com.aliyun.odps.sqltask.dependency.localrun.meta;

import alsario.odps.DDLProtos;
import alsario.odps.ddltask.Ddltask;

import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.MetaDataClient;
import com.aliyun.odps.sqltask.dependency.localrun.meta.generator.DdlMetaGenerator;
import com.aliyun.odps.sqltask.dependency.localrun.meta.generator.SchemaMetaGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.io.FileUtils;

public class MessageProcessor {
  private Ddltask.SqlDDL sqlDDL;
  /**
   * Static, so getInstanceStatus sees states set by any processor; it holds Running, Success or
   * Failed per instance id.
   */
  private static ConcurrentMap<String, String> instanceStatus = new ConcurrentHashMap<>();
  public MessageProcessor(Ddltask.SqlDDL sqlDDL) {
    this.sqlDDL = sqlDDL;
  }
  public MetaDataClient.DDLResult process() {
    MetaDataClient.DDLResult result = null;
    String instanceId = Context.getInstance().getInstanceId();
    // If a message carries both, both run with create first, and the drop result is returned; with
    // neither, the result is null.
    if (sqlDDL.hasCreateTable()) {
      result = processCreateTable(sqlDDL.getCreateTable(), instanceId);
    }
    if (sqlDDL.hasDropTable()) {
      result = processDropTable(sqlDDL.getDropTable(), instanceId);
    }
    return result;
  }

  private MetaDataClient.DDLResult processCreateTable(DDLProtos.CreateTable createTable, String instanceId) {
    instanceStatus.put(instanceId, "Running");
    DdlMetaGenerator ddlGenerator = new DdlMetaGenerator(createTable);
    // An exception from either generator propagates and leaves the status at Running.
    ddlGenerator.writeMetaData();
    SchemaMetaGenerator schemaGenerator = new SchemaMetaGenerator(createTable);
    schemaGenerator.writeMetaData();
    instanceStatus.put(instanceId, "Success");
    return new MetaDataClient.DDLResult();
  }
  private MetaDataClient.DDLResult processDropTable(DDLProtos.DropTable dropTable, String instanceId) {
    instanceStatus.put(instanceId, "Running");
    try {
      // Paths resolve to root/meta/project/tables/table for metadata and
      // root/warehouse/project/__tables__/table for data.
      String ddlMetaDataPath = Paths.get(Context.getInstance().getLocalRunRootPath(), "meta", dropTable.getProject(), "tables", dropTable.getTableName()).toString();
      File ddlMetaDataFile = new File(ddlMetaDataPath);
      FileUtils.deleteDirectory(ddlMetaDataFile);
      String dataPath = Paths.get(Context.getInstance().getLocalRunRootPath(), "warehouse",
              dropTable.getProject(), "__tables__", dropTable.getTableName()).toString();
      File dataFile = new File(dataPath);
      FileUtils.deleteDirectory(dataFile);
      instanceStatus.put(instanceId, "Success");
      return new MetaDataClient.DDLResult();
    } catch (IOException e) {
      e.printStackTrace();
      // Failure is reported through errorCode -1 and the exception message instead of being
      // thrown.
      MetaDataClient.DDLResult ret = new MetaDataClient.DDLResult();
      ret.errorCode = -1;
      ret.errorMsg = e.getMessage();
      instanceStatus.put(instanceId, "Failed");
      return ret;
    }
  }
  public static String getInstanceStatus(String instanceId) {
    return instanceStatus.get(instanceId);
  }
}
