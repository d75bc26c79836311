/*
 * Fans each SqlTaskListener callback out to a list of listeners, calling them in insertion order
 * with the same arguments. A DefaultSqlTaskListener is placed first at construction and again
 * after reset, so it always runs before any listener added later.
 */
package com.aliyun.odps.sqltask;

import com.aliyun.odps.compiler.ExecutionPlan;
import com.aliyun.odps.sqltask.contract.SqlTaskModules;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChainedSqlTaskListeners implements SqlTaskListener{
  
  private List<SqlTaskListener> sqlTaskListeners = new ArrayList<>();
  
  public ChainedSqlTaskListeners() {
    sqlTaskListeners.add( new DefaultSqlTaskListener());
  }
  
  /**
   * Listeners are not checked for null or duplicates; adding one twice makes it run twice.
   */
  public void addSqlTaskListener(SqlTaskListener listener) {
    if( sqlTaskListeners == null ) {
      sqlTaskListeners = new ArrayList<>();
    }
    sqlTaskListeners.add(listener);
  }
  
  /**
   * Drops every added listener but restores the default one, leaving exactly one entry.
   */
  public void reset() {
    sqlTaskListeners.clear();
    sqlTaskListeners.add( new DefaultSqlTaskListener());
  }

  @Override
  public void onSettingGenerated( Map<String, String> settings, SqlTaskModules module) {
    if( sqlTaskListeners != null ) {
      for (SqlTaskListener listener : sqlTaskListeners) {
        listener.onSettingGenerated(settings, module);
      }
    }
  }

  @Override
  public void onDdlPlanGenerated(int planId, List<PotProtoHelper.DDLPlan> ddlPlan) {
    if( sqlTaskListeners != null ) {
      for (SqlTaskListener listener : sqlTaskListeners) {
        listener.onDdlPlanGenerated(planId, ddlPlan);
      }
    }
  }

  @Override
  public void onPhysicalPlanGenerated(int planId, ExecutionPlan plan) {
    if( sqlTaskListeners != null ) {
      for (SqlTaskListener listener : sqlTaskListeners) {
        listener.onPhysicalPlanGenerated(planId, plan);
      }
    }
  }
}
