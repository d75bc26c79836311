/*
 * Base for checks on one RexCall, matching the aggregate-call base. validate runs validateInternal
 * only for calls whose operator equals interestedSqlOperator. Subclasses must override both hooks,
 * because the defaults throw UnsupportedOperationException.
 */
package com.aliyun.odps.lot.cbo.validator;

import org.apache.calcite.rex.RexCall;
import org.apache.calcite.sql.SqlOperator;

public abstract class RexCallValidator implements Validator<RexCall> {
  public static class CallValidationException extends Validator.ValidationException {
    private RexCall call;

    public CallValidationException(String message, RexCall call) {
      // The message is formatted with the operator's name as its single argument.
      super(String.format(message, call.getOperator().getName()));
      this.call = call;
    }

    public RexCall getCall() {
      return call;
    }
  }

  @Override
  public void validate(RexCall call) throws Validator.ValidationException {
    if (!call.getOperator().equals(interestedSqlOperator())) {
      return;
    }
    validateInternal(call);
  }

  protected void validateInternal(RexCall call) throws Validator.ValidationException {
    throw new UnsupportedOperationException();
  }

  protected SqlOperator interestedSqlOperator() {
    throw new UnsupportedOperationException();
  }
}
