/*
 * Runs the given hep programs one after another, each through a fresh hep planner from the
 * factory, and feeds each program's output plan to the next. When the config enables spools, a
 * spool inserter first runs over the plan. It makes any recorded child with more than one parent
 * be read through one LogicalSpool, and the force flag records every edge.
 */
package com.aliyun.odps.lot.cbo.planner;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.core.Spool;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalSpool;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.hep.HepProgram;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelVisitor;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlExplainLevel;

/**
 * Pretransform uses a series of heuristic rule programs to rewrite the plan,
 * each program run by its own hep planner.
 * If enabled, spools are inserted before the programs run.
 *
 * {@link AbstractTransformer} describe common abstract transform base, you should refer to it.
 */
public class PreTransformer extends AbstractTransformer {

  private List<HepProgram> programs;
  private PlannerFactory factory;

  public PreTransformer(RelOptPlanner planner, List<HepProgram> programs, PlannerFactory factory) {
    super(planner);
    this.programs = programs;
    this.factory = factory;
  }

  @Override
  public RelNode transform(final RelNode orig) {
    RelNode before = orig;

    // With no programs, the plan returned is the input after any spool insertion.
    if (OdpsRelContext.getInstance(orig.getCluster()).getConfig().enableSpool()) {
      //insert spool
      SpoolInserter inserter = new SpoolInserter();
      before = inserter.go(before);
    }

    for (HepProgram program : programs) {
      RelOptPlanner hepPlanner = factory.createHepPlanner(program);
      // A new OdpsHepPlanner per program means its rule-apply cache starts empty for each program.
      setPlanner(hepPlanner);
      before = super.transform(before);
    }
    return before;
  }

  @Override
  public void log(RelNode opt, SqlExplainLevel level) {
    // The requested level is ignored, so plans are always logged with attributes.
    super.log(opt, SqlExplainLevel.EXPPLAN_ATTRIBUTES);
  }

  class SpoolInserter extends RelVisitor {

    /**
     * Maps each child to its distinct parents and is filled only for recorded edges.
     */
    Multimap<RelNode, RelNode> child2Parents = HashMultimap.create();
    /**
     * Parents of recorded edges; a node found here counts as non-deterministic itself, so the mark
     * spreads to every ancestor above a non-deterministic project or filter.
     */
    Set<RelNode> nonDeterministicSet = Sets.newHashSet();
    boolean spoolEnabled;

    @Override
    public void visit(RelNode node, int ordinal, RelNode parent) {
      // super.visit visits the inputs first, so a child marks its parent before the parent is
      // checked.
      super.visit(node, ordinal, parent);
      boolean nonDetermined = false;

      if (nonDeterministicSet.contains(node)) {
        nonDetermined = true;
      } else if (node instanceof Project) {
        nonDetermined = ((Project) node).getProjects().stream().anyMatch(r -> !RexUtil.isDeterministic(r));
      } else if (node instanceof Filter) {
        nonDetermined = !RexUtil.isDeterministic(((Filter) node).getCondition());
      }

      // The root is visited with a null parent, so null can enter both collections.
      if (spoolEnabled || nonDetermined) {
        nonDeterministicSet.add(parent);
        child2Parents.put(node, parent);
      }
    }

    @Override
    public RelNode go(RelNode p) {
      spoolEnabled = OdpsRelContext.getInstance(p.getCluster()).getConfig().enableSpoolForce();
      RelNode root = super.go(p);

      for (RelNode n : child2Parents.keySet()) {
        Collection<RelNode> parents = child2Parents.get(n);
        // Example: a non-deterministic Project read by two Joins gets one spool that both Joins
        // then read, while a child with a single parent gets no spool.
        if (parents.size() > 1) {
          Spool s = LogicalSpool.create(n);
          for (RelNode parent : parents) {
            // indexOf finds only the first input equal to n.
            int i = parent.getInputs().indexOf(n);
            assert i >= 0;
            parent.replaceInput(i, s);
          }
        }
      }
      return root;
    }

  }

}
