package com.aliyun.odps.lot.cbo.hint;

import com.aliyun.odps.compiler.hint.Hint;
import com.aliyun.odps.lot.cbo.OdpsRelContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelVisitor;

/**
 * Finds the nodes the compiler's hints are for: hints are keyed by operator id, and every node
 * registered under an id that has hints gets them.
 */
public class HintParser extends RelVisitor {

  private final OdpsRelContext context;
  /**
   * A linked map keeps visiting order, so parents come before their inputs. A node visited twice
   * keeps one entry.
   */
  private final Map<RelNode, List<Hint>> node2Hints = new LinkedHashMap<>();

  public HintParser(OdpsRelContext context) {
    this.context = context;
  }

  @Override
  public void visit(RelNode node, int ordinal, RelNode parent) {
    String opId = context.getOpId(node);
    // Nodes without an id, and ids with an empty list, get no entry.
    List<Hint> hints = opId == null ? null : context.getHints().get(opId);
    if (hints != null && !hints.isEmpty()) {
      node2Hints.put(node, hints);
    }
    // Inputs are visited after the node itself.
    super.visit(node, ordinal, parent);
  }

  public Map<RelNode, List<Hint>> getNode2Hints() {
    return node2Hints;
  }
}
