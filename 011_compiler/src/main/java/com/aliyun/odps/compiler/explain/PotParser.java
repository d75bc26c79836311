package com.aliyun.odps.compiler.explain;

import alsario.odps.datatask.Datatask;
import alsario.odps.pot.AggregateProtos;
import alsario.odps.pot.Expression;
import alsario.odps.pot.HashJoinProtos;
import alsario.odps.pot.MergeJoinProtos;
import alsario.odps.pot.Pot;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A readable summary of a physical plan: its tasks, each with the kinds of its operators in
 * order, then the pipes that connect the tasks.
 */
public class PotParser {

  private final Pot.ExecutionPlan plan;
  private Datatask.DataTask dataTask;
  private boolean simplify;

  public PotParser(Pot.ExecutionPlan plan) {
    this.plan = plan;
  }

  /**
   * The physical plans of a data task; simplify drops the reads that feed a join or an aggregate
   * (Task.process).
   */
  public PotParser(Datatask.DataTask dataTask, boolean simplify) {
    // A null plan marks the data-task form; getStage and explain branch on it.
    this.plan = null;
    this.dataTask = dataTask;
    this.simplify = simplify;
  }

  /**
   * A job per task of the data task that holds a physical plan, named by the task id and depending
   * on the tasks it names; a parser of a single plan gives one job, Job_0.
   */
  public Stage getStage() {
    Stage stage = new Stage();
    if (dataTask == null) {
      // A single plan has no other jobs to depend on.
      stage.getJobList().add(toJob("Job_0", Collections.emptyList(), plan));
      return stage;
    }
    for (Datatask.DataTask.Tasks task : dataTask.getTasksList()) {
      // Tasks without a physical plan get no job, though their ids may still stand in other jobs'
      // dependencies.
      if (task.hasPotTask()) {
        stage.getJobList().add(toJob(task.getId(), task.getDependenciesList(), task.getPotTask()));
      }
    }
    return stage;
  }

  /**
   * Links operators within each task first, then tasks through the pipes.
   */
  private Job toJob(String name, List<String> dependencies, Pot.ExecutionPlan executionPlan) {
    Job job = new Job(name);
    job.parentsJobs.addAll(dependencies);
    Pot.TaskTree tree = executionPlan.getPot();
    for (Pot.Task potTask : tree.getTasksList()) {
      Task task = new Task(potTask.getId());
      List<Operation> ops = new ArrayList<>();
      for (Pot.PhysicalOperator op : potTask.getOperatorTreeList()) {
        Message body = operatorBody(op);
        // The id is null for an empty operator or a body without an id.
        Operation operation = new Operation(body == null ? null : field(body, "id"), displayName(op), op);
        collectUserFunctions(op, operation.userFunctions);
        collectParents(body, operation.parent);
        // Operators without an id are dropped, since no parent list could name them.
        if (operation.id != null) {
          ops.add(operation);
          task.addOperation(operation);
        }
      }
      // Only operators of the same task are parents here; a read names a writer of another task.
      for (Operation op : ops) {
        // Pruned before linking, so task.get(parentId) below never returns null.
        op.parent.removeIf(id -> task.get(id) == null);
        for (String parentId : op.parent) {
          // Children are built from parents, so both directions always agree.
          task.get(parentId).children.add(op.id);
        }
      }
      if (simplify) {
        // Runs once the task's operators are linked.
        task.process();
      }
      job.addTask(task);
    }
    for (Pot.TaskTree.Pipes pipe : tree.getPipesList()) {
      Task source = job.get(pipe.getSource().getTaskId());
      Task destination = job.get(pipe.getDestination().getTaskId());
      // A pipe naming a task outside this job is ignored.
      if (source != null && destination != null) {
        destination.addParent(source);
        source.addChild(destination);
      }
    }
    return job;
  }

  /**
   * The operator message that is set (select, data_source...), or null for an empty operator.
   */
  static Message operatorBody(Pot.PhysicalOperator op) {
    // Only the first set field counts, and the cast requires it to be a message.
    for (Object value : op.getAllFields().values()) {
      return (Message) value;
    }
    return null;
  }

  /**
   * TS, FS, SEL, FIL, LIM, JOIN (merge and shuffled hash joins), MAPJOIN (hash join), AGGREGATE,
   * StreamlineRead, StreamlineWrite, or the field name in capitals for the other operators.
   */
  static String displayName(Pot.PhysicalOperator op) {
    switch (operatorKind(op)) {
      case "data_source": return "TS";
      case "data_sink": return "FS";
      case "select": return "SEL";
      case "filter": return "FIL";
      case "limit": return "LIM";
      case "merge_join":
      case "shuffled_hash_join": return "JOIN";
      case "hash_join": return "MAPJOIN";
      case "hash_aggregate":
      case "streamed_aggregate": return "AGGREGATE";
      case "streamline_read": return "StreamlineRead";
      case "streamline_write": return "StreamlineWrite";
      // A field named window_agg would show as WINDOWAGG; an operator with no field set shows as
      // UNKNOWN.
      default: return operatorKind(op).replace("_", "").toUpperCase();
    }
  }

  /**
   * The text of the named single field of m, or null when m has no such field set.
   */
  static String field(Message m, String name) {
    FieldDescriptor fd = m.getDescriptorForType().findFieldByName(name);
    // Unset fields, repeated fields and names the type lacks all give null.
    return fd == null || fd.isRepeated() || !m.hasField(fd) ? null : String.valueOf(m.getField(fd));
  }

  /**
   * The parent_id and parent_ids values of m and of the messages in it (join items...).
   */
  private static void collectParents(Message m, List<String> out) {
    if (m == null) {
      return;
    }
    for (Map.Entry<FieldDescriptor, Object> e : m.getAllFields().entrySet()) {
      String name = e.getKey().getName();
      List<?> values = e.getKey().isRepeated() ? (List<?>) e.getValue() : List.of(e.getValue());
      for (Object v : values) {
        if (v instanceof Message) {
          // Nested messages are searched too, so every join item's parent is found.
          collectParents((Message) v, out);
        } else if ((name.equals("parent_id") || name.equals("parent_ids")) && !out.contains(v)) {
          out.add((String) v);
        }
      }
    }
  }

  /**
   * The user functions an operator calls: in its expressions, table functions, aggregations and
   * user-defined joins.
   */
  private static void collectUserFunctions(Message m, List<UserFunction> out) {
    // A matched message is not searched further here; UserFunction.from reads its insides.
    if (m instanceof Expression.ScalarExpression) {
      out.addAll(UserFunction.from((Expression.ScalarExpression) m));
    } else if (m instanceof HashJoinProtos.HashJoin) {
      out.addAll(UserFunction.from((HashJoinProtos.HashJoin) m));
    } else if (m instanceof MergeJoinProtos.MergeJoin) {
      out.addAll(UserFunction.from((MergeJoinProtos.MergeJoin) m));
    } else if (m instanceof Expression.TableValuedFunction || m instanceof AggregateProtos.AggregationItem) {
      UserFunction f = m instanceof Expression.TableValuedFunction
          ? UserFunction.from((Expression.TableValuedFunction) m)
          : UserFunction.from((AggregateProtos.AggregationItem) m);
      // from may give null; nothing is added then.
      if (f != null) {
        out.add(f);
      }
    } else {
      // Any other message is searched through its nested messages; plain values are skipped.
      for (Map.Entry<FieldDescriptor, Object> e : m.getAllFields().entrySet()) {
        List<?> values = e.getKey().isRepeated() ? (List<?>) e.getValue() : List.of(e.getValue());
        for (Object v : values) {
          if (v instanceof Message) {
            collectUserFunctions((Message) v, out);
          }
        }
      }
    }
  }

  public String explain() {
    StringBuilder buf = new StringBuilder();
    if (plan == null) {
      // Each plan is explained on its own and the texts are joined, with no job header.
      for (Datatask.DataTask.Tasks task : dataTask.getTasksList()) {
        if (task.hasPotTask()) {
          buf.append(new PotParser(task.getPotTask()).explain());
        }
      }
      return buf.toString();
    }
    // The DDL marker comes first; a plan without a task tree ends there.
    if (plan.hasDDL()) {
      buf.append("DDL\n");
    }
    if (!plan.hasPot()) {
      return buf.toString();
    }
    Pot.TaskTree tree = plan.getPot();
    for (Pot.Task task : tree.getTasksList()) {
      buf.append("Task ").append(task.getId()).append(":\n");
      for (Pot.PhysicalOperator op : task.getOperatorTreeList()) {
        // Raw field names here, not the short names of displayName.
        buf.append("  ").append(operatorKind(op)).append('\n');
      }
    }
    for (Pot.TaskTree.Pipes pipe : tree.getPipesList()) {
      buf.append("Pipe ").append(shortText(pipe.getSource())).append(" -> ")
          .append(shortText(pipe.getDestination())).append('\n');
    }
    return buf.toString();
  }

  /**
   * The name of the operator field that is set, such as hash_aggregate.
   */
  static String operatorKind(Message op) {
    for (Map.Entry<FieldDescriptor, Object> e : op.getAllFields().entrySet()) {
      return e.getKey().getName();
    }
    // An operator with no field set.
    return "unknown";
  }

  private static String shortText(Message m) {
    // Several lines become one: "a: 1\nb: 2\n" gives "a: 1 b: 2".
    return m.toString().replace('\n', ' ').trim();
  }
}
