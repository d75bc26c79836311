/*
 * Supports playback runs: a project-name sanity check, two ways to tell whether playback is
 * switched on, a DDL-preparation hook left to implementers, and a static pass that rewrites every
 * table sink inside a compiled task message against current table metadata. The switch check and
 * the sink refill both read the Context singleton, so it must be initialized before either is
 * called.
 */
package com.aliyun.odps.sqltask.dependency;

import alsario.odps.KeyValuePropertyProtos;
import alsario.odps.StorageDescriptorProtos;
import alsario.odps.pot.Tablesink;

import com.aliyun.odps.compiler.lot.ProtocolBufferObject;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.sqltask.OdpsSqlTaskException;
import com.aliyun.odps.sqltask.contract.Context;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public interface FlightingUtils {
  /**
   * Objects.equals lets two nulls pass, while null against a name, or any difference in case,
   * throws.
   */
  public default void sanityCheck(String expectProject, String project) {
    if (!Objects.equals(expectProject, project)) {
      throw new OdpsSqlTaskException(
          "Project name not match for playback, expect " + expectProject + " , but got " + project);
    }
  }

  public void prepareDDL(String user, String project, String rewrittenInfo);
  
  /**
   * Only the presence of this fixed key matters; its value is never read, so even an empty value
   * turns the switch on.
   */
  public default boolean isSwitchOn(Map<String, String> settings) {
    return settings.containsKey("e4b889e593a5e8afb7e59083e9a5ad21");
  }

  /**
   * Reads the final settings from the Context singleton; only the exact lowercase string "true"
   * counts, so a missing key, "TRUE" or "1" all yield false.
   */
  public default boolean isSwitchOn() {
    Map<String, String> finalSettings = Context.getInstance().getSettingsManager().getFinalSettings();
    String res = finalSettings.get("odps.sql.playback.mode.switchon");
    return "true".equals(res);
  }

  /**
   * Walks the message with scanAndRebuild; the predicate returns true only for a TableSink builder
   * whose project and table resolve, after updating that builder in place, and freeze yields the
   * rebuilt message.
   */
  public static Message refillTableSink(Message m) {
    ProtocolBufferObject<Message> taskObj = new ProtocolBufferObject<>(m);
    taskObj.scanAndRebuild(new ProtocolBufferObject.Predicate<Message.Builder>() {
      @Override
      public boolean test(Message.Builder o) {
        if (o instanceof Tablesink.TableSink.Builder) {
          Tablesink.TableSink.Builder tableSink = (Tablesink.TableSink.Builder) o;
          String project = tableSink.getProject();
          String tableName = tableSink.getTable();
          Table table = Context.getInstance().getOdps().getProjects()
              .get(project).getTables().get(tableName);
          // An unknown table leaves this sink untouched and reports false.
          if (table == null) {
            return false;
          }

          // check whether the meta cache is out of time, refresh if so
          table.checkDataVersion();

          // replace sd & parameters
          StorageDescriptorProtos.StorageDescriptor.Builder sd = tableSink.getSdBuilder();

          StorageDescriptor storageDescriptor = table.getStorageDescriptor();
          // The cached location replaces the sink's location only when present; otherwise the sink
          // keeps the location it already had.
          if (storageDescriptor != null && storageDescriptor.getLocation() != null) {
            sd.setLocation(storageDescriptor.getLocation());
          }
          tableSink.setSd(sd);

          // Parameters are snapshotted before clearParameters and re-added in their original
          // order, with only the value under key tableId replaced; for example [tableId=old, k=v]
          // becomes [tableId=<current table id>, k=v].
          List<KeyValuePropertyProtos.KeyValueProperty.Builder> parametersBuilderList =
              new ArrayList<>(tableSink.getParametersBuilderList());
          tableSink.clearParameters();
          for (KeyValuePropertyProtos.KeyValueProperty.Builder param : parametersBuilderList) {
            if (Objects.equals(param.getKey(), "tableId")) {
              param.setValue(table.getTableId());
            }
            tableSink.addParameters(param);
          }

          return true;
        }
        return false;
      }
    });
    return taskObj.freeze();
  }
}
