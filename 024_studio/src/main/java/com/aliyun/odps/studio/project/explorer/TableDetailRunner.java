/*
 * Callable that looks up a table by project and name, reloads its metadata and returns it. It
 * returns null when the table doesn't exist or loading fails. An optional listener gets
 * taskFinished with the result, or taskError with the exception.
 */
package com.aliyun.odps.studio.project.explorer;

import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Table;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;

import java.util.concurrent.Callable;

public class TableDetailRunner implements Callable<Table> {

  private Odps odps;
  private String projectName;
  private String tableName;
  private AsyncFinishListener<Table> listener;

  public TableDetailRunner(Odps odps, String projectName, String tableName) {
    this.odps = odps;
    this.projectName = projectName;
    this.tableName = tableName;
  }

  public TableDetailRunner(Odps odps, String projectName, String tableName,
                           AsyncFinishListener<Table> listener) {
    this(odps, projectName, tableName);
    this.listener = listener;
  }

  @Override
  public Table call() {
    Table table = null;
    try {
      // Checking existence first makes a missing table a normal result: null is returned and the
      // listener gets taskFinished(null), not an error.
      if (odps.tables().exists(projectName, tableName)) {
        table = odps.tables().get(projectName, tableName);
        table.reload();
      }
      if (listener != null) {
        listener.taskFinished(table);
      }
    } catch (OdpsException e) {
      table = null;
      StudioManager.getInstance().getStudioLogger().warn(TableDetailRunner.class, "get table exception", e);
      StudioUIManager.getInstance().getUI().showErrorNotification("get table exception", e.getMessage(), null);
      if (listener != null) {
        listener.taskError(e);
      }
    } catch (Exception e) {
      table = null;
      StudioManager.getInstance().getStudioLogger().warn(TableDetailRunner.class, "get table exception", e);
      if (listener != null) {
        listener.taskError(e);
      }
    }

    return table;
  }
}
