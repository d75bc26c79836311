package com.aliyun.odps.lot.cbo.rules.pruning;

import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;

/**
 *  RexNodeNormalizable normalizes a RexNode
 *
 */
public interface RexNodeNormalizable {
    /**
     * normalize RexNode to a standard form that is ref OP constant
     *
     * @param rexBuilder rexBuilder
     * @param rexNode origin RexNode
     * @return normalized RexNode
     */
    RexNode normalize(RexBuilder rexBuilder, RexNode rexNode);
}
