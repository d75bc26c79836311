/*
 * The three rules turn logical exchanges and sorts into physical plans. The exchange, sort
 * exchange and plain sort rules build no node of their own: each returns its input converted to a
 * required trait set, which starts from physical() and has distribution and collation replaced. A
 * sort with a limit is the one case that builds a streamline write and read pair itself.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineRead;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRel;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.trait.OdpsRelDistributions;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.SortExchange;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;

/**
 * Physical build of the logical exchanges and sorts. An exchange or sort exchange becomes the
 * requirement of its distribution (and collation) on its input, which the enforcer meets. A sort
 * orders the whole data on one instance; with a limit, every writer keeps its first
 * offset + fetch rows and the single reader skips offset rows and keeps fetch rows.
 */
public class ExchangeRules {

  public static final RelOptRule EXCHANGE = new ExchangeRule();

  public static final RelOptRule SORT = new SortRule();

  public static final RelOptRule SORT_EXCHANGE_RULE = new SortExchangeRule();

  /**
   * Trait set with only the ODPS physical convention set and the cluster's defaults for every
   * other trait; each rule replaces distribution and collation on this.
   */
  static RelTraitSet physical(RelNode rel) {
    return rel.getCluster().traitSetOf(OdpsRel.CONVENTION);
  }

  static class ExchangeRule extends OdpsRelOptRule {
    ExchangeRule() {
      // SortExchange extends Exchange, so sort exchanges are turned away here; otherwise this rule
      // would also match them and drop their collation.
      super(operand(Exchange.class, Convention.NONE, e -> !(e instanceof SortExchange), any()),
          "ExchangeRule");
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
      Exchange exchange = call.rel(0);
      // The converted input itself stands for the exchange; no exchange node is built here.
      call.transformTo(convertRequired(exchange.getInput(),
          physical(exchange).replace(exchange.getDistribution())));
    }
  }

  static class SortExchangeRule extends OdpsRelOptRule {
    SortExchangeRule() {
      super(operand(SortExchange.class, Convention.NONE, any()), "SortExchangeRule");
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
      SortExchange exchange = call.rel(0);
      call.transformTo(convertRequired(exchange.getInput(),
          physical(exchange).replace(exchange.getDistribution())
              .replace(exchange.getCollation())));
    }
  }

  static class SortRule extends OdpsRelOptRule {
    SortRule() {
      super(operand(Sort.class, Convention.NONE, any()), "SortRule");
    }

    /**
     * A literal offset or fetch is read as a long; any other expression gets the default.
     */
    private static long value(RexNode n, long dflt) {
      return n instanceof RexLiteral ? ((Number) ((RexLiteral) n).getValue2()).longValue() : dflt;
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
      Sort sort = call.rel(0);
      // A sort with no collation is treated as an empty collation.
      RelCollation collation = sort.getCollation() == null
          ? OdpsRelCollations.EMPTY : sort.getCollation();
      // No limit: the input must be on one instance and in order, and the planner meets that
      // requirement.
      if (sort.fetch == null && sort.offset == null) {
        call.transformTo(convertRequired(sort.getInput(),
            physical(sort).replace(OdpsRelDistributions.SINGLETON).replace(collation)));
        return;
      }
      // An offset of 0 and a fetch of -1 stand for no offset and no limit.
      long offset = value(sort.offset, 0L);
      long fetch = value(sort.fetch, -1L);
      // The input only needs the physical convention here, because the write itself moves the rows
      // to one instance.
      RelNode input = convertRequired(sort.getInput(), physical(sort));
      // Example: offset 5 and fetch 10 let each writer keep 15 rows, and the reader skips 5 and
      // keeps 10. With only an offset, fetch is -1 and writers keep every row.
      RelNode write = OdpsPhysicalStreamlineWrite.create(input, OdpsRelDistributions.SINGLETON,
          collation, fetch < 0 ? -1L : offset + fetch, 0L);
      call.transformTo(OdpsPhysicalStreamlineRead.create(write, OdpsRelDistributions.SINGLETON,
          collation, fetch, offset));
    }
  }
}
