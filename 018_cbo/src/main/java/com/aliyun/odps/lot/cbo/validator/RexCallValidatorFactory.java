package com.aliyun.odps.lot.cbo.validator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlOperator;

/**
 * Builds the scalar call checks, one validator per operator, as AggregateCallValidatorFactory does
 * for aggregate calls. The checks apply to the call and to the calls nested in its operands.
 */
public class RexCallValidatorFactory {

  public static RexCallValidator get() {
    // With an empty map no operator has a check, but the walk still visits every nested call.
    return new CompositeRexCallValidator(new HashMap<>());
  }

  private static class CompositeRexCallValidator extends RexCallValidator {
    private final Map<SqlOperator, RexCallValidator> op2validators;

    CompositeRexCallValidator(Map<SqlOperator, RexCallValidator> op2validators) {
      this.op2validators = op2validators;
    }

    @Override
    public void validate(RexCall call) throws Validator.ValidationException {
      // Validators are looked up by the operator instance's equals and hashCode.
      RexCallValidator validator = op2validators.get(call.getOperator());
      if (validator != null) {
        validator.validate(call);
      }
      List<RexNode> operands = call.getOperands();
      for (RexNode operand : operands) {
        if (operand instanceof RexCall) {
          // Only nested RexCall operands are followed. Input references and literals hold no
          // calls.
          validate((RexCall) operand);
        }
      }
    }
  }
}
