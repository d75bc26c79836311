/*
 * Tests the reflective wrapping of DDL messages into a DDL task. buildDdlTask looks up the SqlDDL
 * builder setter named "set" plus the message's simple class name, so every DDL message class must
 * have a setter with exactly that name and type. One test round-trips a full CreateTable through
 * bytes. The other calls buildDdlTask on every DDL message and, for each privilege message whose
 * name ends in DDL, counts the PrivDDL setters that take it.
 */
package alsario.odps.ddltask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alsario.odps.ColumnDescriptionProtos.ColumnDescription;
import alsario.odps.DDLProtos;
import alsario.odps.DDLProtos.CreateTable;
import alsario.odps.Privileges;
import alsario.odps.TypeInfoProtos.TypeInfo;
import alsario.odps.TypesProtos;
import com.google.protobuf.Message;
import java.lang.reflect.Method;
import org.junit.Test;

public class DdlTaskTest {

  /** As DdlLotBuilder.buildDdlTask: the SqlDDL setter is found by the message's class name. */
  private static Ddltask.DDLTaskPB buildDdlTask(Message ddl) throws Exception {
    Ddltask.SqlDDL.Builder builder = Ddltask.SqlDDL.newBuilder();
    // For CreateTable this finds setCreateTable(CreateTable); a missing setter makes getMethod
    // throw NoSuchMethodException, which fails the calling test.
    Method method = Ddltask.SqlDDL.Builder.class.getMethod("set" + ddl.getClass().getSimpleName(), ddl.getClass());
    method.invoke(builder, ddl);
    return Ddltask.DDLTaskPB.newBuilder().setSqlDDL(builder).build();
  }

  @Test
  public void createTableTaskRoundTrip() throws Exception {
    // Fills columns, partition columns, life cycle and properties, so the round trip covers nested
    // and repeated fields.
    CreateTable createTable = CreateTable.newBuilder()
        .setType(CreateTable.OpType.CREATE_TABLE)
        .setIfNotExists(true)
        .setProject("p")
        .setTable("t")
        .addColumns(ColumnDescription.newBuilder().setName("id").setType(TypesProtos.Type.Integer)
            .setTypeInfo(TypeInfo.newBuilder().setCategory(TypeInfo.Category.BIGINT)))
        .addPartitionColumns(ColumnDescription.newBuilder().setName("ds").setType(TypesProtos.Type.String)
            .setTypeInfo(TypeInfo.newBuilder().setCategory(TypeInfo.Category.STRING)))
        .setLifeCycle(7)
        .addProperties(CreateTable.Properties.newBuilder().setKey("comment").setValue("c"))
        .build();
    Ddltask.DDLTaskPB back = Ddltask.DDLTaskPB.parseFrom(buildDdlTask(createTable).toByteArray());
    assertTrue(back.getSqlDDL().hasCreateTable());
    // Message equality compares every field, so any field lost in serialization fails here.
    assertEquals(createTable, back.getSqlDDL().getCreateTable());
    assertEquals(TypesProtos.Type.Integer, back.getSqlDDL().getCreateTable().getColumns(0).getType());
    assertEquals("ds", back.getSqlDDL().getCreateTable().getPartitionColumns(0).getName());
  }

  /** Every DDL message has its SqlDDL setter and every privilege DDL its PrivDDL setter (buildPrivTask). */
  @Test
  public void everyDdlMessageHasItsTaskSetter() throws Exception {
    for (Class<?> c : DDLProtos.class.getDeclaredClasses()) {
      if (Message.class.isAssignableFrom(c)) {
        // Default instances are enough, since only the setter lookup and the call are exercised.
        buildDdlTask((Message) c.getMethod("getDefaultInstance").invoke(null));
      }
    }
    for (Class<?> c : Privileges.class.getDeclaredClasses()) {
      if (Message.class.isAssignableFrom(c) && c.getSimpleName().endsWith("DDL")) {
        int setters = 0;
        for (Method method : Ddltask.PrivDDL.Builder.class.getMethods()) {
          // Matches on the exact parameter class, so builder-typed overloads of the same setter
          // are not counted.
          if (method.getName().startsWith("set") && method.getParameterTypes()[0] == c) {
            setters++;
          }
        }
        // Exactly one setter per privilege DDL; the class name is the failure message.
        assertEquals(c.getSimpleName(), 1, setters);
      }
    }
  }
}
