/*
 * Builds the aggregate-call validator as a composite that sends each call, by its aggregation
 * operator, to one of two checks. The PERCENTILE check rejects a constant second argument outside
 * 0 to 1. The WM_CONCAT check requires a constant first argument. When the call holds no constant
 * for that argument, findReference locates the argument's source column and getFirstParameter
 * follows it into the inputs to look for a constant literal. Calls with any other operator pass
 * unchecked.
 */
package com.aliyun.odps.lot.cbo.validator;

import com.aliyun.odps.lot.cbo.rel.odps.AbstractAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsAggregateCall;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalHashAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalUnion;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.type.OdpsSqlStdOperatorTable;
import com.aliyun.odps.lot.cbo.utils.OdpsRexUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.core.Window;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.util.Pair;

public class AggregateCallValidatorFactory {
  private static final String FIRST_PARAM_TYPE = "Invalid argument type - The first argument " +
      "of %s must be constant string.";

  public static AggregateCallValidator get() {
    return CompositeAggregateCallValidator.of(
        new WmconcatAggregateCallValidator(),
        new PercentileAggregateCallValidator());
  }

  private static class PercentileAggregateCallValidator extends AggregateCallValidator {

    @Override
    protected void validateInternal(AggregateCall call, AbstractAggregate aggregate) throws Validator.ValidationException {
      assert call instanceof OdpsAggregateCall;
      OdpsAggregateCall aggCall = (OdpsAggregateCall) call;
      // Key 1 holds the literal given as the second argument. A missing map, a missing key or a
      // null literal value each leave nothing to check.
      Map<Integer, RexLiteral> constantsMap = aggCall.getConstantsMap();
      if (constantsMap == null) {
        return;
      } else if (!aggCall.getConstantsMap().containsKey(1)) {
        return;
      }
      // percentile(col, 0.2)  0 <= 0.2 <=1
      RexLiteral rex = aggCall.getConstantsMap().get(1);
      Object val = OdpsRelOptUtils.getLiteralPrimitive(rex);
      if (val == null) {
        return;
      }

      // For example, 0.2 passes, while -0.1 or 1.5 throws.
      double res = (Double) val;
      if (res < 0 || res > 1) {
        throw new AggregateCallValidationException("Illegal call: the second parameter of " +
            "%s should be in range from 0 to 1.", call);
      }
    }

    @Override
    protected SqlOperator interestedSqlOperator() {
      return OdpsSqlStdOperatorTable.PERCENTILE;
    }
  }

  private static class WmconcatAggregateCallValidator extends AggregateCallValidator {

    @Override
    protected void validateInternal(AggregateCall call, AbstractAggregate aggregate) throws Validator.ValidationException {
      assert call instanceof OdpsAggregateCall;
      OdpsAggregateCall aggCall = (OdpsAggregateCall) call;
      Map<Integer, RexLiteral> constantsMap = aggCall.getConstantsMap();
      // needCheck is set only when argument 0 has no entry among the call's constants, so its
      // constancy must be shown from the plan below.
      boolean needCheck = false;
      // A physical hash aggregate is checked at any stage. Other aggregates are checked only for
      // Complete-stage calls that carry a constants map.
      if (aggregate instanceof OdpsPhysicalHashAggregate) {
        if (!constantsMap.containsKey(0)) {
          needCheck = true;
        }
      } else {
        if (constantsMap != null
            && aggCall.getStage() == OdpsAggregateCall.Stage.Complete
            && !aggCall.getConstantsMap().containsKey(0)) {
          needCheck = true;
        }

      }

      if (needCheck) {
        // The argument index refers to the aggregate's input row, so the search starts among the
        // aggregate's inputs.
        Pair<Integer, RelNode> pair = findReference(call.getArgList().get(0), aggregate);
        int index = pair.getKey();
        RelNode input = pair.getValue();
        RexNode rexNode = getFirstParameter(input, index);
        if (rexNode == null) {
          throw new AggregateCallValidationException(FIRST_PARAM_TYPE, call);
        }
      }
    }

    @Override
    protected SqlOperator interestedSqlOperator() {
      return OdpsSqlStdOperatorTable.WM_CONCAT;
    }

    // 向上寻找第一个参数是否为常量字符串
    // @return
    // null mean non-constant
    protected RexNode getFirstParameter(RelNode input, int index) {
      if (input instanceof Project) {
        Project project = (Project) input;
        RexNode rexNode = project.getProjects().get(index);
        RexNode node = OdpsRexUtil.getConstantLiteral(rexNode, true);
        if (node != null) {
          return node;
        } else if (rexNode instanceof RexInputRef) {
          return getFirstParameter(((Project) input).getInput(), ((RexInputRef) rexNode).getIndex());
        }
      } else if (input.getInputs().size() == 1) {
        return getFirstParameter(input.getInput(0), index);
      } else if (input instanceof OdpsPhysicalUnion) {
        Set<RexNode> rexNodeSet = Sets.newHashSet();
        RexNode rexNode = null;
        for (RelNode relNode : input.getInputs()) {
          rexNode = getFirstParameter(relNode, index);
          if (rexNode == null) {
            return null;
          } else if (rexNodeSet.size() == 0) {
            rexNodeSet.add(rexNode);
          } else if (!rexNodeSet.contains(rexNode)) {
            return null;
          }
        }
        assert rexNode != null;
        return rexNode;
      }
      return null;
    }

    // 返回找到的第一个rel和其对应的index
    private Pair<Integer, RelNode> findReference(int index, RelNode relNode) {
      RelNode foundRel = null;
      int nthField = index;
      if (relNode.getInputs().size() > 0) {
        for (RelNode input : relNode.getInputs()) {
          int cnt = input.getRowType().getFieldCount();
          if (index < cnt) {
            foundRel = input;
            nthField = index;
            break;
          } else {
            index -= cnt;
          }
        }
      } else {
        assert relNode.getInputs().size() == 0;
        foundRel = relNode;
      }
      assert foundRel != null;
      if (foundRel.getInputs().size() == 0
          || foundRel instanceof Project
          || foundRel instanceof Union) {
        return Pair.of(nthField, foundRel);
      } else if (foundRel instanceof Window || foundRel instanceof TableFunctionScan) {
        RelNode input = foundRel.getInput(0);
        // Fields below the input's field count pass through from the input, so only a column this
        // node adds ends the search.
        if (nthField >= input.getRowType().getFieldCount()) {
          return Pair.of(nthField, foundRel);
        }
      } else if (foundRel instanceof AbstractAggregate) {
        AbstractAggregate aggregate = (AbstractAggregate) foundRel;
        if (nthField < aggregate.getGroupCount()) {
          // A group column maps to its input field. With group set {2, 5}, output field 1 becomes
          // input field 5, and the recursion then looks it up among the aggregate's inputs.
          nthField = aggregate.getGroupSet().nth(nthField);
        } else {
          // An aggregate result column ends the search at this aggregate, remapped through the
          // distinct column map when that map has entries.
          if (!aggregate.getDistinctColumnMap().isEmpty()) {
            nthField = aggregate.getDistinctColumnMap().get(nthField);
          }
          return Pair.of(nthField, foundRel);
        }
      }
      return findReference(nthField, foundRel);
    }

  }

  private static class CompositeAggregateCallValidator extends AggregateCallValidator {
    private final Map<SqlOperator, AggregateCallValidator> op2validators;

    public CompositeAggregateCallValidator(Map<SqlOperator, AggregateCallValidator> op2validators) {
      this.op2validators = op2validators;
    }

    public static AggregateCallValidator of(AggregateCallValidator first, AggregateCallValidator... rest) {
      // Keys each validator by its operator. Collectors.toMap throws IllegalStateException if two
      // validators report the same operator.
      Map<SqlOperator, AggregateCallValidator> op2validators = Lists.asList(first, rest).stream()
          .collect(Collectors.toMap(AggregateCallValidator::interestedSqlOperator, Function.identity()));
      return new CompositeAggregateCallValidator(op2validators);
    }

    @Override
    public void validate(AggregateCall call, AbstractAggregate aggregate) throws Validator.ValidationException {
      SqlOperator op = call.getAggregation();
      if (!op2validators.containsKey(op)) {
        return;
      }
      final AggregateCallValidator validator = op2validators.get(op);
      validator.validate(call, aggregate);
    }

  }
}
