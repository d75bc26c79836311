/*
 * Base for checks on one aggregate call. validate runs validateInternal only when the call's
 * aggregation operator equals interestedSqlOperator. Subclasses must override both hooks, because
 * the defaults throw UnsupportedOperationException.
 */
package com.aliyun.odps.lot.cbo.validator;

import com.aliyun.odps.lot.cbo.rel.odps.AbstractAggregate;

import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.sql.SqlOperator;

public abstract class AggregateCallValidator {
  public static class AggregateCallValidationException extends Validator.ValidationException {
    private AggregateCall call;

    public AggregateCallValidationException(String message, AggregateCall call) {
      // The message is used as a format string whose single argument is the aggregation's name, so
      // it should contain one %s and no other format specifiers.
      super(String.format(message, call.getAggregation().getName()));
      this.call = call;
    }

    public AggregateCall getCall() {
      return call;
    }
  }

  public void validate(AggregateCall call, AbstractAggregate aggregate) throws Validator.ValidationException {
    if (!call.getAggregation().equals(interestedSqlOperator())) {
      return;
    }
    validateInternal(call, aggregate);
  }

  protected void validateInternal(AggregateCall call, AbstractAggregate aggregate) throws Validator.ValidationException {
    throw new UnsupportedOperationException();
  }

  protected SqlOperator interestedSqlOperator() {
    throw new UnsupportedOperationException();
  }
}
