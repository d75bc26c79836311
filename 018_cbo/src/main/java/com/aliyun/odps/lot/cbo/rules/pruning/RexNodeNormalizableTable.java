package com.aliyun.odps.lot.cbo.rules.pruning;

import com.aliyun.odps.lot.cbo.utils.OdpsRexUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;

/**
 *  RexNodeNormalizableTable get RexNodeNormalizable according to different RexNode
 *
 */
public class RexNodeNormalizableTable {

    /**
     * Shared lookup table. It holds no per-call state, so one instance serves every caller.
     */
    public static final RexNodeNormalizableTable INSTANCE = new RexNodeNormalizableTable();

    /**
     * Keyed by SqlKind. Each value is the RexNodeNormalizable for that comparison kind, and a kind
     * missing here makes getRexNodeNormalizableCall throw.
     */
    private Map<Object, Object> normalizeMap = new HashMap<>();

    protected RexNodeNormalizableTable() {
        // LESS_THAN and LESS_THAN_OR_EQUAL share one implementation, since the strictness stays on
        // the call and only the operand order is normalized.
        normalizeMap.put(SqlKind.LESS_THAN, new LTRexNodeNormalization());
        normalizeMap.put(SqlKind.LESS_THAN_OR_EQUAL, new LTRexNodeNormalization());
        // GREATER_THAN and GREATER_THAN_OR_EQUAL share one implementation for the same reason.
        normalizeMap.put(SqlKind.GREATER_THAN, new GTRexNodeNormalization());
        normalizeMap.put(SqlKind.GREATER_THAN_OR_EQUAL, new GTRexNodeNormalization());
        normalizeMap.put(SqlKind.EQUALS, new EQRexNodeNormalization());
    }

    public static class LTRexNodeNormalization implements RexNodeNormalizable {
        /**
         * normalize the LT or LE filter to a standard form: ref OP constant
         *
         * @param rexBuilder  rexBuilder
         * @param rexNode     origin RexNode
         * @return normalized RexNode
         */
        @Override
        public RexNode normalize(RexBuilder rexBuilder, RexNode rexNode) {
            // Precondition: the table routes only LT/LE calls here, so the cast below holds for
            // those inputs.
            assert rexNode instanceof RexCall
                    && (rexNode.getKind() == SqlKind.LESS_THAN
                    || rexNode.getKind() == SqlKind.LESS_THAN_OR_EQUAL);
            RexCall rexCall = (RexCall) rexNode;
            return RexNodeNormalizableTable.normalize(rexBuilder, rexCall);
        }
    }

    public static class GTRexNodeNormalization implements RexNodeNormalizable {
        /**
         * normalize the GT or GE filter to a standard form: ref OP constant
         *
         * @param rexBuilder  rexBuilder
         * @param rexNode     origin RexNode
         * @return normalized RexNode
         */
        @Override
        public RexNode normalize(RexBuilder rexBuilder, RexNode rexNode) {
            assert rexNode instanceof RexCall
                    && (rexNode.getKind() == SqlKind.GREATER_THAN
                    || rexNode.getKind() == SqlKind.GREATER_THAN_OR_EQUAL);
            RexCall rexCall = (RexCall) rexNode;
            return RexNodeNormalizableTable.normalize(rexBuilder, rexCall);
        }
    }

    public static class EQRexNodeNormalization implements RexNodeNormalizable {
        /**
         * normalize EQ filter to a standard form: ref = constant
         *
         * @param rexBuilder  rexBuilder
         * @param rexNode     origin RexNode
         * @return normalized RexNode
         */
        @Override
        public RexNode normalize(RexBuilder rexBuilder, RexNode rexNode) {
            assert rexNode instanceof RexCall
                    && (rexNode.getKind() == SqlKind.EQUALS);
            RexCall rexCall = (RexCall) rexNode;
            return RexNodeNormalizableTable.normalize(rexBuilder, rexCall);
        }
    }

    /**
     * get RexNodeNormalizable according to different RexNode
     *
     * @param rexNode the RexNode
     * @return the RexNodeNormalizable
     */
    public RexNodeNormalizable getRexNodeNormalizableCall(RexNode rexNode) {
        // The lookup uses the node's kind alone. Any kind not registered in the constructor (for
        // example NOT_EQUALS, AND, IN) gets no normalizer.
        RexNodeNormalizable rexNodeNormalizable = (RexNodeNormalizable) normalizeMap
                .get(rexNode.getKind());
        // Unsupported kinds fail fast rather than returning null, so callers must catch this or
        // filter by kind first.
        if (rexNodeNormalizable == null) {
            throw new RuntimeException("Not support RexNode normalization");
        }
        return rexNodeNormalizable;
    }

    /**
     * Shared by all three normalizers. The result is either the call unchanged or its
     * operand-swapped form, so that the column reference ends up on the left.
     */
    private static RexNode normalize(RexBuilder rexBuilder, RexCall rexCall){
        // For binary operators only
        if (rexCall.getOperands().size() == 2) {
            RexNode op1 = rexCall.getOperands().get(0);
            RexNode op2 = rexCall.getOperands().get(1);
            // Form "constant OP ref", as in 5 < $0. It is inverted so the reference comes first,
            // for example into $0 > 5.
            if (op2 instanceof RexInputRef && RexUtil.isConstant(op1)) {
                return OdpsRexUtil.invert(rexBuilder, rexCall);
            } else if (op1 instanceof RexInputRef && RexUtil.isConstant(op2)) {
                return rexCall;
            }
            // Two references, two constants, or expressions on either side cannot be put in
            // ref-OP-constant form.
            throw new RuntimeException("Not supported normalization:" + rexCall.getKind());
        } else {
            throw new RuntimeException("Not supported normalization:" + rexCall.getKind());
        }
    }
}
