/*
 * Walks a physical plan bottom-up and folds each aggregate into the queryable table scan beneath
 * it, then points the aggregate's parent at the scan. Any chain of projects between the aggregate
 * and the scan is folded in too. Folding happens only when every expression in every project of
 * that chain passes the builtin-function check. A single failing project leaves the whole
 * aggregate in place.
 */
package com.aliyun.odps.lot.cbo.planner;

import com.aliyun.odps.lot.cbo.rel.odps.AbstractAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalProject;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.rel.odps.PhysicalQueryableTableScan;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelVisitor;

public class AggregateIntoLSVisitor extends RelVisitor {
  // Pushes an aggregate, and the builtin-only projects below it, into a queryable table scan
  @Override
  public void visit(RelNode node, int ordinal, RelNode parent) {
    // Children are visited first, so deeper aggregates are already folded before this one is
    // inspected.
    super.visit(node, ordinal, parent);
    if (node instanceof AbstractAggregate) {
      AbstractAggregate agg = (AbstractAggregate) node;
      List<OdpsPhysicalProject> projects = Lists.newArrayList();
      RelNode input = agg.getInput();
      while (input instanceof OdpsPhysicalProject) {
        OdpsPhysicalProject project = (OdpsPhysicalProject) input;
        boolean onlyBuiltinOrDeterministic = project.getProjects().stream()
            .allMatch(OdpsRelOptUtils::onlyBuiltinFunction);
        if (!onlyBuiltinOrDeterministic) {
          return;
        } else {
          projects.add(project);
        }
        input = project.getInput();
      }
      if (input instanceof PhysicalQueryableTableScan && parent != null) {
        PhysicalQueryableTableScan ls = (PhysicalQueryableTableScan) input;
        if (!projects.isEmpty()) {
          // Projects were collected from the top down, so pushing them in reverse gives the scan
          // the one nearest to it first, then the ones above, and finally the aggregate.
          for (int i = projects.size() - 1; i >= 0; i--) {
            ls.push(projects.get(i));
          }
        }
        ls.push(agg);
        // Only reached with a non-null parent; an aggregate at the root is left in place.
        parent.replaceInput(ordinal, ls);
      }
    }
  }

}
