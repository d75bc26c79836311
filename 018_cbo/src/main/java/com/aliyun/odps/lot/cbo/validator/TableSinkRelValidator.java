/*
 * Walks the whole plan with a RelVisitor and keys each TableSink by the table's qualified name,
 * plus "/" and the partition when that partition has a static spec. A second sink under a key
 * already taken fails the check.
 */
package com.aliyun.odps.lot.cbo.validator;

import com.aliyun.odps.lot.cbo.rel.core.TableSink;

import java.util.HashMap;
import java.util.Map;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelVisitor;

/**
 * A plan may write a table, or one partition of it, only once: two sinks on the same target
 * would overwrite each other's rows.
 */
public class TableSinkRelValidator implements RelValidator {

  @Override
  public void validate(RelNode rel) throws Validator.ValidationException {
    final Map<String, TableSink> targets = new HashMap<>();
    new RelVisitor() {
      @Override
      public void visit(RelNode node, int ordinal, RelNode parent) {
        if (node instanceof TableSink) {
          TableSink sink = (TableSink) node;
          // For example, a sink on p.t with no static spec keys as "p.t", so it clashes with any
          // other sink on that table that also has no static spec.
          String target = String.join(".", sink.getTable().getQualifiedName())
              + (sink.getPartition() == null || sink.getPartition().getStaticPartitionSpec().isEmpty()
              ? "" : "/" + sink.getPartition());
          TableSink other = targets.put(target, sink);
          // Checks identity, so the same sink reached again through a shared subtree is not
          // reported as a second write.
          if (other != null && other != sink) {
            throw new Validator.ValidationException(
                "Table " + target + " is written more than once in one statement.");
          }
        }
        // Goes on into the inputs, so sinks nested below other operators are keyed too.
        super.visit(node, ordinal, parent);
      }
    }.go(rel);
  }
}
