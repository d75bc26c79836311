/*
 * Converts a root data task and optional detail (tables, views, functions, resources) into one
 * DataTask protobuf message. Both build overloads walk the task's dependencies depth first through
 * build0. build0 shares a set of finished task ids, so each reachable task is emitted once and
 * after everything it depends on. Each emitted task carries its id, the ids of its direct
 * dependencies and, for pot or ddlpb physical plans, the plan's protobuf payload.
 */
package com.aliyun.odps.compiler;

import alsario.odps.datatask.Datatask;
import alsario.odps.datatask.DatataskDetail;

import com.aliyun.odps.compiler.meta.Resource;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PbDataTaskBuilder {

  public static Datatask.DataTask build(OdpsDataJob job) {
    Datatask.DataTask.Builder dataTaskBuilder = Datatask.DataTask.newBuilder();
    Set<String> builtTasks = new HashSet<String>();
    build0(job.root, dataTaskBuilder, builtTasks);
    if (job.detail != null) {
      dataTaskBuilder.setDetail(buildDataTaskDetail(job.detail));
    }
    return dataTaskBuilder.build();
  }

  public static Datatask.DataTask build(OdpsDataTask root, DataTaskDetail detail) {
    Datatask.DataTask.Builder dataTaskBuilder = Datatask.DataTask.newBuilder();
    Set<String> builtTasks = new HashSet<String>();
    build0(root, dataTaskBuilder, builtTasks);
    if (detail != null) {
      dataTaskBuilder.setDetail(buildDataTaskDetail(detail));
    }
    return dataTaskBuilder.build();
  }

  /**
   * Dependencies are built before this task is added. Take A depending on B and C, where B and C
   * both depend on D: the tasks are added as D, B, C, A. When C is reached, D is already in
   * builtTasks, so only D's id is recorded as C's dependency.
   */
  private static void build0(OdpsDataTask task, Datatask.DataTask.Builder dataTaskBuilder,
                             Set<String> builtTasks) {
    Datatask.DataTask.Tasks.Builder tb = Datatask.DataTask.Tasks.newBuilder();
    if (task.dependencies != null && !task.dependencies.isEmpty()) {
      for (OdpsDataTask dependency : task.dependencies) {
        tb.addDependencies(dependency.id);
        if (builtTasks.contains(dependency.id)) {
          continue;
        }
        build0(dependency, dataTaskBuilder, builtTasks);
      }
    }

    tb.setId(task.id);

    task.getLogicalPlan();
    ExecutionPlan physicalPlan = task.getPhysicalPlan();

    // The plan name selects the payload field: pot fills potTask and ddlpb fills ddlTask. Any
    // other plan, or no plan, leaves both unset.
    if (physicalPlan != null) {
      if (physicalPlan.getName().equals("pot")) {
        tb.setPotTask(((PotExecutionPlan) physicalPlan).getData());
      } else if (physicalPlan.getName().equals("ddlpb")) {
        tb.setDdlTask(((DdlExecutionPlan) physicalPlan).getData());
      }
    }

    dataTaskBuilder.addTasks(tb);
    builtTasks.add(task.id);
  }

  /**
   * Every list in detail is iterated without a null check, so all five lists must be non-null.
   * Functions and resources carry only their project and name.
   */
  static DatataskDetail.DataTaskDetail.Builder buildDataTaskDetail(DataTaskDetail detail) {
    DatataskDetail.DataTaskDetail.Builder b = DatataskDetail.DataTaskDetail.newBuilder();
    for (TableInfo ti : detail.inputTables) {
      b.addInputTables(buildTableInfo(ti));
    }
    for (TableInfo ti : detail.outputTables) {
      b.addOutputTables(buildTableInfo(ti));
    }
    for (ViewInfo vi : detail.views) {
      b.addViews(buildViewInfo(vi));
    }

    for (FunctionInfo f : detail.functions) {
      DatataskDetail.FunctionInfo.Builder fb = DatataskDetail.FunctionInfo.newBuilder().setProject(f.getProject()).setName(f.getName());
      b.addFunctions(fb);
    }

    for (Resource r : detail.resources) {
      DatataskDetail.ResourceInfo.Builder rb = DatataskDetail.ResourceInfo.newBuilder().setProject(r.getProject()).setName(r.getName());
      b.addResources(rb);
    }

    return b;
  }

  static DatataskDetail.TableInfo.Builder buildTableInfo(TableInfo ti) {
    DatataskDetail.TableInfo.Builder b = DatataskDetail.TableInfo.newBuilder();
    // A null owner becomes an empty string, and a null category marks the entry as VIRTUAL_VIEW.
    // Otherwise the type is the category's text followed by _TABLE.
    b.setProject(ti.project)
        .setName(ti.name)
        .setOwner(ti.owner == null ? "" : ti.owner)
        .setType(ti.category == null ? "VIRTUAL_VIEW" : ti.category.toString() + "_TABLE" )
        .addAllColumns(Arrays.asList(ti.columns));
    return b;
  }

  static DatataskDetail.ViewInfo.Builder buildViewInfo(ViewInfo vi) {
    DatataskDetail.ViewInfo.Builder b = DatataskDetail.ViewInfo.newBuilder();
    return buildViewInfo0(b, vi);
  }

  /**
   * Recurses into nested views, giving each referenced table and view its own fresh builder. Null
   * reference lists are skipped.
   */
  static DatataskDetail.ViewInfo.Builder buildViewInfo0(DatataskDetail.ViewInfo.Builder b, ViewInfo vi) {
    b.setProject(vi.project)
        .setName(vi.name)
        .setOwner(vi.owner == null ? "" : vi.owner)
        .addAllColumns(Arrays.asList(vi.columns));

    if (vi.inputTables != null) {
      for (TableInfo ti : vi.inputTables) {
        b.addTableReferenced(buildTableInfo(ti));
      }
    }

    if (vi.viewReferenced != null) {
      for (ViewInfo viRef : vi.viewReferenced) {
        b.addViewReferenced(buildViewInfo0(DatataskDetail.ViewInfo.newBuilder(), viRef));
      }
    }
    return b;
  }

}
