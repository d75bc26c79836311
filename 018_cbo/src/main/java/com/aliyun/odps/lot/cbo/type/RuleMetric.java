/*
 * Immutable record of how many times a named rule was attempted and its total time in
 * milliseconds.
 */
package com.aliyun.odps.lot.cbo.type;

public class RuleMetric {

    private final String rule;
    private final long numAttempts;
    private final long timeMillis;


    private RuleMetric(String rule, long numAttempts, long timeMillis) {
        this.rule = rule;
        this.numAttempts = numAttempts;
        this.timeMillis = timeMillis;
    }

    public static RuleMetric create(String rule, long numAttempts, long timeMillis) {
        return new RuleMetric(rule, numAttempts, timeMillis);
    }

    /**
     * Sums two records of the same rule into a new one, so 3 attempts and 10 ms plus 2 attempts
     * and 5 ms give 5 attempts and 15 ms; differing rule names throw RuntimeException.
     */
    public RuleMetric add(RuleMetric ruleMetric) {
        if (!rule.equals(ruleMetric.rule)) {
            throw new RuntimeException("Rule is not match");
        }
        return RuleMetric.create(rule, numAttempts + ruleMetric.numAttempts,
                                 timeMillis + ruleMetric.timeMillis);
    }

    public long getNumAttempts() {
        return numAttempts;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public String getRule() {
        return rule;
    }
}
