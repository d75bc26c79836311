package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.SortExchange;

/**
 * Merges a logical sort without limit and the exchange below it into one sort exchange, which
 * redistributes its input and sorts every part.
 */
public class SortExchangeMergeRules {

  public static final RelOptRule SORT = new SortExchangeMergeRule();

  static class SortExchangeMergeRule extends OdpsRelOptRule {

    SortExchangeMergeRule() {
      // Only a sort with no offset and no fetch merges, since a sort exchange sorts each part and
      // cannot apply a global limit. An exchange that is already a sort exchange is left alone.
      super(operand(Sort.class, Convention.NONE, s -> s.offset == null && s.fetch == null,
          operand(Exchange.class, Convention.NONE, e -> !(e instanceof SortExchange), any())),
          "SortExchangeMergeRule");
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
      Sort sort = call.rel(0);
      Exchange exchange = call.rel(1);
      // The exchange itself is dropped. Its input and distribution carry over, and the sort
      // contributes only its collation.
      call.transformTo(OdpsRelFactories.DEFAULT_SORT_EXCHANGE_FACTORY.createSortExchange(
          exchange.getInput(), exchange.getDistribution(), sort.getCollation()));
    }
  }
}
