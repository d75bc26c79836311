/*
 * Builds a small task graph by hand and checks what Task derives from it: the data source from the
 * table-scan operator, parent ids resolved to operations, and, after process, the dropping of a
 * StreamlineRead that feeds a join, with the keys and roots that remain.
 */
package com.aliyun.odps.compiler.explain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import alsario.odps.pot.DataSourceProtos;
import alsario.odps.pot.Pot;
import alsario.odps.pot.Tablescan;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class TaskTest {

  /**
   * Makes an operation with a default physical operator and the given child ids; parent ids are
   * left for the caller to add.
   */
  static Operation op(String id, String name, String... children) {
    Operation op = new Operation(id, name, Pot.PhysicalOperator.getDefaultInstance());
    op.children.addAll(Arrays.asList(children));
    return op;
  }

  @Test
  public void scanNamesTheTaskSourceAndReadsBeforeJoinsAreDropped() {
    Task task = new Task("M1");
    Operation ts = new Operation("TS1", "TS", Pot.PhysicalOperator.newBuilder()
        .setDataSource(DataSourceProtos.DataSource.newBuilder().setTableScan(
            Tablescan.TableScan.newBuilder().setProject("p").setTable("t"))).build());
    ts.children.add("SEL1");
    Operation sel = op("SEL1", "SEL");
    sel.parent.add("TS1");
    Operation read = op("SR1", "StreamlineRead", "J1");
    Operation join = op("J1", "JOIN");
    join.parent.add("SR1");
    Operation read2 = op("SR2", "StreamlineRead", "SEL1");
    task.addOperations(new java.util.LinkedHashSet<>(Arrays.asList(ts, sel, read, join, read2)));
    // The key assertion after process expects this null-id operation not to appear among the keys.
    task.addOperation(op(null, "FS"));

    assertEquals("p.t", task.dataSource);
    assertEquals(Collections.singletonList(ts), sel.getParents());

    task.process();
    assertNull(task.get("SR1"));
    assertEquals(Collections.emptyList(), join.getParents());
    assertEquals(Arrays.asList("TS1", "SEL1", "J1", "SR2"), new java.util.ArrayList<>(task.keySet()));
    // J1 becomes a root once its only parent SR1 is dropped; SR2 stays because it feeds a select,
    // not a join.
    assertEquals(Arrays.asList(ts, join, read2), task.getRootOperations());
  }
}
