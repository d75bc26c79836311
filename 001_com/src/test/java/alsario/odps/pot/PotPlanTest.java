/*
 * Builds a small two-task execution plan in the pot protobuf format and checks three things: the
 * plan survives serialization, each physical operator's schema can be reached by reflection, and
 * InnerJoin is the zero value of the join type enum. In the plan, task M1 scans partition
 * ds=20200101 of table p.t and hash-shuffles it by k through SW_1. A DATA pipe links SW_1 in M1 to
 * SR_2 in R2, and R2 writes the rows to p.out with overwrite. Every operator uses the same
 * two-column schema.
 */
package alsario.odps.pot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alsario.odps.ExpressionProtos;
import alsario.odps.JoinTypeProtos;
import alsario.odps.PartitionSpecProtos;
import alsario.odps.TypeInfoProtos.TypeInfo;
import alsario.odps.TypesProtos;
import com.google.protobuf.Descriptors;
import java.util.Map;
import org.junit.Test;

public class PotPlanTest {

  /**
   * Makes one String column per name, each referencing from.name; schema("t", "k", "v") gives the
   * two columns t.k and t.v that the reflection test counts.
   */
  private static SchemaProtos.Schema schema(String from, String... names) {
    SchemaProtos.Schema.Builder schema = SchemaProtos.Schema.newBuilder();
    for (String name : names) {
      schema.addColumns(SchemaProtos.Schema.Columns.newBuilder()
          .setReference(ExpressionProtos.Reference.newBuilder().setFrom(from).setName(name))
          .setType(TypesProtos.Type.String)
          .setTypeInfo(TypeInfo.newBuilder().setCategory(TypeInfo.Category.STRING)));
    }
    return schema.build();
  }

  /** A map task scanning a partition and shuffling by key, a reduce task writing a table, one data pipe. */
  private static Pot.ExecutionPlan plan() {
    // Each PhysicalOperator sets exactly one of its operator fields;
    // operatorSchemaReachableByReflection depends on this.
    Pot.Task.Builder map = Pot.Task.newBuilder().setId("M1")
        .addOperatorTree(Pot.PhysicalOperator.newBuilder().setDataSource(DataSourceProtos.DataSource.newBuilder()
            .setId("TS_0").setSchema(schema("t", "k", "v"))
            .setTableScan(Tablescan.TableScan.newBuilder().setProject("p").setTable("t")
                .addPartitions(PartitionSpecProtos.PartitionSpec.newBuilder().addItems(
                    PartitionSpecProtos.PartitionSpec.Items.newBuilder().setKey("ds")
                        .setValue(ExpressionProtos.Constant.newBuilder().setString("20200101")))))))
        .addOperatorTree(Pot.PhysicalOperator.newBuilder().setStreamlineWrite(Streamlinewrite.StreamlineWrite.newBuilder()
            .setId("SW_1").setParentId("TS_0").setDist(Streamlinewrite.StreamlineWrite.Distribution.HASH)
            .addShuffleBy(ExpressionProtos.Reference.newBuilder().setFrom("t").setName("k"))
            .setSchema(schema("t", "k", "v"))));
    // The reduce task reads the shuffled stream in SR_2 and sinks it from that parent into p.out.
    Pot.Task.Builder reduce = Pot.Task.newBuilder().setId("R2")
        .addOperatorTree(Pot.PhysicalOperator.newBuilder().setStreamlineRead(Streamlineread.StreamlineRead.newBuilder()
            .setId("SR_2").setSchema(schema("t", "k", "v"))))
        .addOperatorTree(Pot.PhysicalOperator.newBuilder().setDataSink(DataSinkProtos.DataSink.newBuilder()
            .setId("TW_3").setParentId("SR_2").setSchema(schema("t", "k", "v"))
            .setTableSink(Tablesink.TableSink.newBuilder().setProject("p").setTable("out").setIsOverwrite(true))));
    // The pipe's ends are given by task id and operator id strings that must match the ones set
    // above: M1/SW_1 as source, R2/SR_2 as destination.
    Pot.TaskTree.Pipes.Builder pipe = Pot.TaskTree.Pipes.newBuilder()
        .setSource(Pot.AccessPoint.newBuilder().setOperatorId("SW_1").setTaskId("M1"))
        .setDestination(Pot.AccessPoint.newBuilder().setOperatorId("SR_2").setTaskId("R2"))
        .setMode(Pot.TaskTree.Pipes.Mode.DATA);
    return Pot.ExecutionPlan.newBuilder()
        .addEnvironment(Pot.ExecutionPlan.Environment.newBuilder().setKey("odps.sql.mapper.split.size").setValue("256"))
        .setPot(Pot.TaskTree.newBuilder().addTasks(map).addTasks(reduce).addPipes(pipe))
        .build();
  }

  @Test
  public void executionPlanRoundTrip() throws Exception {
    Pot.ExecutionPlan back = Pot.ExecutionPlan.parseFrom(plan().toByteArray());
    // plan() builds a new, equal message on each call, so this compares values, not identity.
    assertEquals(plan(), back);
    Pot.Task map = back.getPot().getTasks(0);
    assertEquals("t", map.getOperatorTree(0).getDataSource().getTableScan().getTable());
    // The partition value is a Constant whose string field holds the partition date.
    assertEquals("20200101",
        map.getOperatorTree(0).getDataSource().getTableScan().getPartitions(0).getItems(0).getValue().getString());
    assertEquals(TypesProtos.Type.String, map.getOperatorTree(1).getStreamlineWrite().getSchema().getColumns(0).getType());
    assertEquals("R2", back.getPot().getPipes(0).getDestination().getTaskId());
    assertEquals(Pot.TaskTree.Pipes.Mode.DATA, back.getPot().getPipes(0).getMode());
    // Operator 1 of task 1 is the data sink, whose overwrite flag was set to true.
    assertTrue(back.getPot().getTasks(1).getOperatorTree(1).getDataSink().getTableSink().getIsOverwrite());
    // Only the one split-size environment entry was added.
    assertEquals(1, back.getEnvironmentCount());
  }

  /** PotConverter.cleanSchemaEmptyColumns reaches each operator's schema through its single set field. */
  @Test
  public void operatorSchemaReachableByReflection() throws Exception {
    for (Pot.Task task : plan().getPot().getTasksList()) {
      for (Pot.PhysicalOperator op : task.getOperatorTreeList()) {
        // getAllFields returns only the fields that are set, so a single operator field gives a
        // size of 1.
        Map<Descriptors.FieldDescriptor, Object> fields = op.getAllFields();
        assertEquals(1, fields.size());
        Object field = fields.values().iterator().next();
        // toBuilder and getSchema are called by reflection, so the test works without knowing the
        // operator's concrete type.
        Object builder = field.getClass().getMethod("toBuilder").invoke(field);
        SchemaProtos.Schema schema = (SchemaProtos.Schema) builder.getClass().getMethod("getSchema").invoke(builder);
        // Every operator was built with schema("t", "k", "v"), hence two columns.
        assertEquals(2, schema.getColumnsCount());
      }
    }
  }

  /** TaskDesc rejects side filters on a shuffled hash join item whose join type has number 0, the inner join. */
  @Test
  public void innerJoinIsNumberZero() {
    // Number 0 makes InnerJoin the default, which is what an unset join type on a default
    // JoinItems reads as.
    assertEquals(0, JoinTypeProtos.JoinType.InnerJoin.getNumber());
    assertEquals(JoinTypeProtos.JoinType.InnerJoin,
        Shuffledhashjoin.ShuffledHashJoin.JoinItems.getDefaultInstance().getJoinType());
  }
}
