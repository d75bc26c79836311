package com.aliyun.odps.lot.cbo.hint;

import com.aliyun.odps.compiler.hint.Hint;

import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.RelNode;

/**
 * Applies the hints found by {@link HintParser} to their nodes. The compiler's {@link Hint} carries
 * no setting yet (and the compiler hands the optimizer no hints), so the plan comes back as it is.
 */
public class HintRewriter {

  private final Map<RelNode, List<Hint>> node2Hints;

  public HintRewriter(Map<RelNode, List<Hint>> node2Hints) {
    this.node2Hints = node2Hints;
  }

  public RelNode go(RelNode root) {
    return root;
  }
}
