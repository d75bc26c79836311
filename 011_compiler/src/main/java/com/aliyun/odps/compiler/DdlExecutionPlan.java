/*
 * Wraps a DDL task protobuf as an execution plan named "ddlpb" and reports it as DDL. explain
 * prints the protobuf text only in extended mode, and verify does nothing.
 */
package com.aliyun.odps.compiler;

import alsario.odps.ddltask.Ddltask;

public class DdlExecutionPlan extends PbExecutionPlan<Ddltask.DDLTaskPB> {

  DdlExecutionPlan(Ddltask.DDLTaskPB pb) {
    super(pb);
  }

  @Override
  public String getName() {
    return "ddlpb";
  }

  @Override
  public boolean isDdl() {
    return true;
  }

  @Override
  public String explain(boolean extended, boolean hideSensitive) {
    return extended ? pb.toString() : "Oooops, nothing to explain for this query :(";
  }

  @Override
  public void verify() {
  }
}
