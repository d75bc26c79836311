/*
 * Derives a multiplicative decay factor for a physical plan node from its expressions through
 * RexNodeDecayFactorEvaluator. A project takes the smallest factor among its projected
 * expressions, a filter takes the factor of its condition, and any other node gets 1.0.
 */
package com.aliyun.odps.lot.cbo.converter.pot.handler.complexity;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalFilter;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalProject;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;

public class ComplexityUtils {

    public static double getDecayFactor(OdpsPhysicalProject node) {
        // Starting at 1.0 means a project with no expressions yields 1.0; projected factors 0.95
        // and 0.7 give 0.7, the smallest.
        double finalFactor = 1.0;
        for (RexNode rexNode : node.getProjects()) {
            double tmpFactor = rexNode.accept(RexNodeDecayFactorEvaluator.INSTANCE);
            if (tmpFactor < finalFactor) {
                finalFactor = tmpFactor;
            }
        }
        return finalFactor;
    }

    public static double getDecayFactor(OdpsPhysicalFilter node) {
        return node.getCondition().accept(RexNodeDecayFactorEvaluator.INSTANCE);
    }

    public static double getDecayFactor(RelNode node) {
        if (node instanceof OdpsPhysicalProject) {
            return getDecayFactor((OdpsPhysicalProject) node);
        } else if (node instanceof OdpsPhysicalFilter) {
            return getDecayFactor((OdpsPhysicalFilter) node);
        }
        return 1.0;
    }
}
