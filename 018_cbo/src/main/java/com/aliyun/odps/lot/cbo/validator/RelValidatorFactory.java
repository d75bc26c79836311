/*
 * Builds the validator run over a relational plan. On each call, the returned lambda reads
 * settings from the plan's cluster context, combines the enabled checks into a composite and
 * applies that composite to every node of the tree.
 */
package com.aliyun.odps.lot.cbo.validator;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelVisitor;

public class RelValidatorFactory {

  private static final class RelValidateVisitor extends RelVisitor {
    RelValidator validator;
    public RelValidateVisitor(RelValidator validator) {
      this.validator = validator;
    }

    @Override
    public void visit(RelNode node, int ordinal, RelNode parent) {
      // Each node is checked before its children, and an exception from any check ends the walk.
      validator.validate(node);
      super.visit(node, ordinal, parent);
    }
  }

  private static class CompositeRelValidator implements RelValidator {
    Iterable<RelValidator> validators;

    public CompositeRelValidator(Iterable<RelValidator> validators) {
      this.validators = validators;
    }

    public static RelValidator of(RelValidator first, RelValidator... rest) {
      return new CompositeRelValidator(Lists.asList(first, rest));
    }

    @Override
    public void validate(RelNode rel) throws Validator.ValidationException {
      // Validators run in list order, and the first exception stops the rest.
      for (RelValidator validator : validators) {
        validator.validate(rel);
      }
    }
  }

  public static RelValidator get() {
    return rel -> {
      RelValidator callValidator = new CallRelValidator();
      List<RelValidator> rest = new ArrayList<>();
      OptimizerConfig env = OdpsRelContext.getInstance(rel.getCluster()).getConfig();
      // add num partitions checker
      int threshold = env.getInteger("odps.select.strict.mode.ppr.count", -1);
      if (threshold > 0) {
        rest.add(new NumPartitionsRelValidator(threshold));
      }

      // add mapjoin warning
      double mem = env.getMapjoinMemoryThreshold();
      // A threshold of 0 or less leaves the map-join memory warning out.
      if (mem > 0) {
        rest.add(new HashJoinWarningRelValidator(mem));
      }

      // The composite always has CallRelValidator first and TableScanValidator last, with the
      // optional checks between them.
      rest.add(new TableScanValidator());

      RelValidator validator = CompositeRelValidator.of(
          callValidator,
          rest.toArray(new RelValidator[rest.size()]));
      RelValidateVisitor visitor = new RelValidateVisitor(validator);
      visitor.go(rel);
    };
  }
}
