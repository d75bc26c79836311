package org.apache.calcite.plan.volcano;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.planner.TurnOffRuleException;
import com.google.common.collect.ImmutableSet;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.apache.calcite.plan.RelOptListener;
import org.apache.calcite.rel.RelNode;

/**
 * Counts, per rule, the attempts and the productions of a planning run, and remembers which rules
 * produced a node of the chosen plan. A rule tried more often than the configured maximum stops the
 * run with a {@link TurnOffRuleException} naming it, so the optimizer plans again without it.
 */
public class PlannerMetricsListener implements RelOptListener {
  private final OdpsRelContext context;
  private final Map<String, Integer> attempts = new TreeMap<>();
  private final Map<String, Integer> productions = new TreeMap<>();
  /**
   * Identity keys: a node is matched to the rule that produced it as an object, not by equals.
   */
  private final Map<RelNode, String> producedBy = new IdentityHashMap<>();
  private final Set<String> critical = new HashSet<>();

  public PlannerMetricsListener(OdpsRelContext context) {
    this.context = context;
  }

  @Override
  public void ruleAttempted(RuleAttemptedEvent event) {
    // Each attempt fires before and after. Counting only the before event counts it once.
    if (!event.isBefore()) {
      return;
    }
    String rule = event.getRuleCall().getRule().toString();
    // Rules are counted by their toString, so rules with the same description share a count.
    int n = attempts.merge(rule, 1, Integer::sum);
    int max = context.getConfig().getMaxRuleAttemptCount();
    // With a maximum of 100, the 101st attempt throws.
    if (n > max) {
      throw new TurnOffRuleException(ImmutableSet.of(rule),
          String.format("Rule %s was attempted more than %d times", rule, max));
    }
  }

  @Override
  public void ruleProductionSucceeded(RuleProductionEvent event) {
    // Only the after event carries the produced node.
    if (event.isBefore()) {
      return;
    }
    String rule = event.getRuleCall().getRule().toString();
    productions.merge(rule, 1, Integer::sum);
    if (event.getRel() != null) {
      producedBy.put(event.getRel(), rule);
    }
  }

  @Override
  public void relChosen(RelChosenEvent event) {
    // A chosen node that no recorded rule produced, such as an original input, adds nothing.
    String rule = event.getRel() == null ? null : producedBy.get(event.getRel());
    if (rule != null) {
      critical.add(rule);
    }
  }

  @Override
  public void relEquivalenceFound(RelEquivalenceEvent event) {
  }

  @Override
  public void relDiscarded(RelDiscardedEvent event) {
  }

  /** Whether a node made by the named rule is part of the chosen plan. */
  public boolean isCritical(String ruleName) {
    return critical.contains(ruleName);
  }

  public void resetRuleAttemptCounter() {
    // Only attempts are reset. Productions and critical rules carry over, so report can show more
    // productions than attempts.
    attempts.clear();
  }

  /** One "rule: attempts/productions" entry per attempted rule. */
  public String report() {
    StringBuilder sb = new StringBuilder("rule attempts/productions:");
    for (Map.Entry<String, Integer> e : attempts.entrySet()) {
      sb.append(' ').append(e.getKey()).append(": ").append(e.getValue()).append('/')
          .append(productions.getOrDefault(e.getKey(), 0)).append(';');
    }
    return sb.toString();
  }
}
