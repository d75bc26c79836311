/*
 * Derives candidate input trait sets for aggregates, windows and exchanges. Each choose method
 * pulls the input's trait sets, works out the distribution keys and collation the operator needs,
 * and hands them to a Chooser from a per-operator factory. The factories come from the
 * constructor's Context when it supplies them. Otherwise defaults are used: DefaultChooser for
 * aggregates and exchanges, and SimpleChooserImpl for windows. Each call asks its factory afresh,
 * so the defaults build a new chooser every time.
 */
package com.aliyun.odps.lot.cbo.trait;

import com.aliyun.odps.lot.cbo.rel.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRexWinAggCall;
import com.google.common.collect.ImmutableList;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.Context;
import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.core.Window;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Util;

/**
 * TraitChooser: 为聚合/窗口函数/Exchange选择子节点的候选TraitSet;
 * 所用的Chooser可通过Context中的对应Factory替换.
 **/
public class TraitChooser {

  private final AggregateChooserFactory aggregateFactory;

  private final WindowChooserFactory windowFactory;

  private final ExchangeChooserFactory exchangeFactory;

  public TraitChooser() {
    this(null);
  }

  public TraitChooser(Context context) {
    if (context == null) {
      context = Contexts.EMPTY_CONTEXT;
    }
    // Each factory interface is looked up separately, so a context may replace any subset of the
    // three choosers.
    this.aggregateFactory = Util.first(context.unwrap(AggregateChooserFactory.class),
        new AggregateChooserFactoryImpl());
    this.windowFactory = Util.first(context.unwrap(WindowChooserFactory.class),
        new WindowChooserFactoryImpl());
    this.exchangeFactory = Util.first(context.unwrap(ExchangeChooserFactory.class),
        new ExchangeChooserFactoryImpl());
  }

  public List<RelTraitSet> choose(Aggregate aggregate, RelTraitSet requiredTrait) {
    // The distribution keys are the group-by columns. No collation or required trait is passed, so
    // requiredTrait goes unused here.
    return aggregateFactory.chooseAggregate().choose(
        aggregate.getInput(),
        TraitAlignmentUtil.pull(aggregate.getInput()),
        aggregate.getGroupSet().asList(), null,
        null) /* TODO: 是否需要传入requiredTrait? */;
  }

  /**
   * choose: 导出窗口函数所需的TraitSet, 逻辑如下:
   *         <ol>
   *           1. 先从Window的key和OrderKey提取collations;
   *           2. 对于带distinct的AggCall, 将其参数中的输入列补充到collations;
   *           3. 以Window的key作为分布键, 连同collations和pull得到的Input TraitSet
   *              交给窗口函数的Chooser进行选择;
   *         </ol>
   * @param window
   * @param windowGroup
   * @param requiredTrait
   */
  public List<RelTraitSet> choose(Window window, Window.Group windowGroup,
                                  RelTraitSet requiredTrait) {
    // 1. 先从Window的key和OrderKey提取collations, 用有序Set去重
    Set<RelFieldCollation> fieldCollationSet = new LinkedHashSet<>();
    // Partition keys become ascending collations with unspecified null order, and they come first
    // in the collation.
    for (Integer i : windowGroup.keys) {
      fieldCollationSet.add(new RelFieldCollation(i));
    }
    // The set merges only entries that are equal in index, direction and null direction. For
    // example, key 2 and order key 2 DESC both stay, giving the collation [2 ASC, 2 DESC].
    for (RelFieldCollation collation : windowGroup.orderKeys.getFieldCollations()) {
      fieldCollationSet.add(new RelFieldCollation(collation.getFieldIndex(),
          collation.getDirection(), collation.nullDirection));
    }
    // 2. 对于带distinct的AggCall, 需要将其参数列补充到collations
    for (Window.RexWinAggCall aggCall : windowGroup.aggCalls) {
      // Every aggregate call must be an OdpsRexWinAggCall; any other type fails this cast.
      OdpsRexWinAggCall rexWinAggCall = (OdpsRexWinAggCall) aggCall;
      if (rexWinAggCall.hasDistinct() && rexWinAggCall.isDistinct()) {
        for (RexNode aggRexNode : aggCall.getOperands()) {
          if (aggRexNode instanceof RexInputRef) {
            fieldCollationSet.add(
                new RelFieldCollation(((RexInputRef) aggRexNode).getIndex()));
          } else {
            // Operands other than input references are expected to be literals; with assertions
            // off, any such operand is simply skipped.
            assert aggRexNode instanceof RexLiteral;
            // 常量跳过
          }
        }
      }
    }
    // 3. 收集好Key和Collations后调用窗口函数的Chooser
    ImmutableList.Builder<RelFieldCollation> fieldCollations = ImmutableList.builder();
    if (!fieldCollationSet.isEmpty()) {
      fieldCollations.addAll(fieldCollationSet.iterator());
    }
    RelCollation collation = OdpsRelCollations.of(fieldCollations.build());
    // Copying through ImmutableBitSet puts the distribution keys in ascending column-index order.
    ImmutableBitSet keys = ImmutableBitSet.builder(windowGroup.keys).build();
    // requiredTrait is not passed on; the window chooser receives null.
    return windowFactory.chooseWindow().choose(
        window.getInput(),
        TraitAlignmentUtil.pull(window.getInput()),
        keys.asList(), collation, null);
  }

  public List<RelTraitSet> choose(Exchange exchange, RelTraitSet requiredTrait) {
    // Unlike the other two methods, this one takes the keys and collation from the exchange's own
    // trait set and forwards requiredTrait to the chooser.
    return exchangeFactory.chooseExchange().choose(
        exchange.getInput(),
        TraitAlignmentUtil.pull(exchange.getInput()),
        exchange.getTraitSet().getTrait(RelDistributionTraitDef.INSTANCE).getKeys(),
        exchange.getTraitSet().getTrait(RelCollationTraitDef.INSTANCE),
        requiredTrait);
  }

  /**
   * This interface is public so that a Context can supply its own implementation through unwrap.
   */
  public interface AggregateChooserFactory {

    Chooser chooseAggregate();
  }

  public interface WindowChooserFactory {

    Chooser chooseWindow();
  }

  public interface ExchangeChooserFactory {

    Chooser chooseExchange();
  }

  private static class AggregateChooserFactoryImpl implements AggregateChooserFactory {
    @Override
    public Chooser chooseAggregate() {
      return new DefaultChooser();
    }
  }

  private static class WindowChooserFactoryImpl implements WindowChooserFactory {
    @Override
    public Chooser chooseWindow() {
      return new SimpleChooserImpl();
    }
  }

  private static class ExchangeChooserFactoryImpl implements ExchangeChooserFactory {
    @Override
    public Chooser chooseExchange() {
      return new DefaultChooser();
    }
  }
}
