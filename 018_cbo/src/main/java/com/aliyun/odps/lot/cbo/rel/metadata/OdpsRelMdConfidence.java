/*
 * Refines confidence for filters: the result is the lower of the input's confidence and the
 * condition's. The condition scores 1 only if every call in it is a comparison, AND, OR, null
 * test, IN, or a cast ExecutorUtils allows; otherwise it scores 0. INSTANCE backs a reflective
 * provider, and other node types fall to the base class.
 */
package com.aliyun.odps.lot.cbo.rel.metadata;

import com.aliyun.odps.lot.cbo.expr.ExecutorUtils;

import org.apache.calcite.linq4j.tree.Types;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;

public class OdpsRelMdConfidence extends OdpsRelMdConfidenceBase {

  public static final OdpsRelMdConfidence INSTANCE = new OdpsRelMdConfidence();

  public static final RelMetadataProvider SOURCE = ReflectiveRelMetadataProvider.reflectiveSource(
      INSTANCE,
      Types.lookupMethod(OdpsMetadata.Confidence.class, "confidence"));

  @Override
  public Double confidence(Filter rel, RelMetadataQuery mq) {
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    Double inputConfidence = omq.getConfidence(rel.getInput());
    Double confidence = getRexNodeConfidence(rel.getCondition());
    return mergeConfidence(inputConfidence, confidence);
  }

  private Double getRexNodeConfidence(RexNode rexNode) {
    ConfidenceShuttle shuttle = new ConfidenceShuttle();
    rexNode.accept(shuttle);
    return shuttle.confidence;
  }

  /**
   * Operands are visited before the call's own kind is checked, so every nested call is examined;
   * one disallowed call anywhere sets confidence to 0, and nothing raises it back. So a = 1 AND
   * f(b) = 2 scores 0 unless isAllowedCast accepts f.
   */
  private class ConfidenceShuttle extends RexShuttle {

    public Double confidence = 1d;

    @Override
    public RexNode visitCall(RexCall call) {

      super.visitCall(call);
      switch (call.getKind()) {
        case EQUALS:
        case LESS_THAN:
        case LESS_THAN_OR_EQUAL:
        case GREATER_THAN:
        case GREATER_THAN_OR_EQUAL:
        case AND:
        case OR:
        case IS_NULL:
        case IS_NOT_NULL:
        case IN:
          break;
        case OTHER_FUNCTION:
          if (!ExecutorUtils.isAllowedCast(call.getOperator().getName(), call.getOperands())) {
            confidence = 0d;
          }
          break;
        default:
          confidence = 0d;
      }
      return call;
    }
  }

}
