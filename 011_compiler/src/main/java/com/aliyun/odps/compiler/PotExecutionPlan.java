/*
 * Execution plan backed by a pot protobuf message and reported under the name pot. verify does
 * nothing and isDdl is false.
 */
package com.aliyun.odps.compiler;

import alsario.odps.pot.Pot;

import com.aliyun.odps.compiler.explain.PotParser;

public class PotExecutionPlan extends PbExecutionPlan<Pot.ExecutionPlan> {
  PotExecutionPlan(Pot.ExecutionPlan pb) {
    super(pb);
    assert pb != null;
  }

  @Override
  public String explain(boolean extended, boolean hideSensitive) {

    // Extended output is the protobuf text. External mode comes from the first
    // alsario.odps.mode.public entry and defaults to false, and masking happens only when
    // hideSensitive is set.
    if (extended) {
      // external mode is on when the environment contains alsario.odps.mode.public=true
      boolean external = false;
      for (Pot.ExecutionPlan.Environment env : pb.getEnvironmentList()) {
        // FIXME: hardcode config string
        if (env.getKey().equals("alsario.odps.mode.public")) {
          external = Boolean.parseBoolean(env.getValue().toLowerCase());
          break;
        }
      }

      return (hideSensitive ? PbExplainHelper.hideSecurityInfo(pb, external) : pb).toString();
    } else {
      // Non-extended output comes from PotParser and ignores hideSensitive.
      PotParser potParser = new PotParser(pb);
      return potParser.explain();
    }
  }

  @Override
  public void verify() {

  }

  @Override
  public String getName() {
    return "pot";
  }

  @Override
  public boolean isDdl() {
    return false;
  }
}
