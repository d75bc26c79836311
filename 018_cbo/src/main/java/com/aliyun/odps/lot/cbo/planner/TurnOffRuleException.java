/*
 * Retryable exception carrying a set of rule names with its message; the set is kept as passed,
 * not copied.
 */
package com.aliyun.odps.lot.cbo.planner;

import com.aliyun.odps.lot.cbo.RetryableException;

import java.util.Set;

public class TurnOffRuleException extends RetryableException {

  private final Set<String> ruleNames;

  public TurnOffRuleException(Set<String> rules, String msg) {
    super(msg);
    ruleNames = rules;
  }

  public Set<String> getRuleNames() {
    return ruleNames;
  }

}
