/*
 * Renames POT tasks and rewrites references to the old ids. When no task id starts with "C",
 * naturalOrderTaskIds first renumbers tasks in plan order with an M, J or R prefix. If new job
 * conf generation is enabled, each task receiving pipes then gets the sorted numbers of its source
 * tasks appended, and pipes and conditional candidate task lists are updated through the
 * old-to-new map.
 */
package com.aliyun.odps.lot.cbo.converter.pot.handler;

import alsario.odps.pot.ConditionalProtos;
import alsario.odps.pot.Pot;

import com.aliyun.odps.lot.cbo.converter.pot.PotConverter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelVisitor;

/**
 * TaskId Rename 规则
 */
public class TaskIdHandler implements Handler {

  public static final Handler INSTANCE = new TaskIdHandler();

  private TaskIdHandler() {
  }

  @Override
  public void execute(PotConverter.ConvertContext ctx) {
    Map<String, String> old2new = Maps.newHashMap();
    List<Pot.TaskTree.Pipes.Builder> pipes = ctx.getPipes();

    Map<Integer, Set<Integer>> newTask2Dependency = Maps.newLinkedHashMap();
    Map<Integer, Pot.Task.Builder> taskId2Task = Maps.newHashMap();
    // Natural numbering runs whether or not the later renaming is enabled.
    if (ctx.getAllTasks().stream().noneMatch(t -> t.getId().startsWith("C"))) {
      naturalOrderTaskIds(ctx);
    }
    if (!ctx.getOdpsRelContext().getConfig().enableNewGenJobConf()) {
      return;
    }

    // use path id: M2_4_5 depends on M4 and M5, max length 50
    final int MAX_TASK_ID_LENGTH = 50;
    // Ids are taken as one letter followed by an integer, which keys both maps; Integer.valueOf
    // throws on any other shape.
    ctx.getAllTasks().forEach(task -> taskId2Task.put(Integer.valueOf(task.getId().substring(1)), task));
    pipes.forEach(pipe -> {
      Integer fromId = Integer.valueOf(pipe.getSource().getTaskId().substring(1));
      Integer targetId = Integer.valueOf(pipe.getDestination().getTaskId().substring(1));

      // Collects, per destination task number, the set of source task numbers; repeated pipes
      // between the same tasks add one entry.
      if (newTask2Dependency.containsKey(targetId)) {
        newTask2Dependency.get(targetId).add(fromId);
      } else {
        Set<Integer> parents = Sets.newHashSet(fromId);
        newTask2Dependency.put(targetId, parents);
      }
    });
    // Insertion order follows the first pipe seen; tasks without incoming pipes keep their id.
    // Example: pipes M4->J6 and M5->J6 turn J6 into J6_4_5.
    for (Map.Entry<Integer, Set<Integer>> entry : newTask2Dependency.entrySet()) {
      Pot.Task.Builder task = taskId2Task.get(entry.getKey());
      String old = task.getId();
      StringBuilder sbNew = new StringBuilder(old);
      List<Integer> dependency = Lists.newArrayList(entry.getValue());
      Collections.sort(dependency);

      for (Integer id : dependency) {
        sbNew.append("_").append(id.toString());
        // Once the id passes 50 characters it is cut to exactly 50 and appending stops, so the cut
        // can fall inside a number.
        if (sbNew.length() > MAX_TASK_ID_LENGTH) {
          sbNew.delete(MAX_TASK_ID_LENGTH, sbNew.length());
          break;
        }
      }

      task.setId(sbNew.toString());
      old2new.put(old, sbNew.toString());
    }

    pipes.forEach(pipe -> {
      String oldSrcId = pipe.getSource().getTaskId();
      String oldDestId = pipe.getDestination().getTaskId();

      pipe.getSourceBuilder().setTaskId(old2new.getOrDefault(oldSrcId, oldSrcId));
      pipe.getDestinationBuilder().setTaskId(old2new.getOrDefault(oldDestId, oldDestId));
    });

    for (Pot.Task.Builder task : ctx.getAllTasks()) {
      for (int i = 0; i < task.getOperatorTreeCount(); i++) {
        Pot.PhysicalOperator op = task.getOperatorTree(i);

        // Each candidate list is rebuilt with renamed ids while name, resolver, mode and
        // properties are copied; the operator at index i is then replaced by one carrying the new
        // conditional.
        if (op.hasConditional()) {
          ConditionalProtos.Conditional c = op.getConditional();
          List<ConditionalProtos.Conditional.Candidate> can = c.getCandidatesList();

          List<ConditionalProtos.Conditional.Candidate> newcan = can.stream().map(oi -> {
            ConditionalProtos.Conditional.Candidate.Builder b =
                    ConditionalProtos.Conditional.Candidate.newBuilder().setName(oi.getName());

            for (String old : oi.getTasksList()) {
              String newId = old2new.getOrDefault(old, old);
              b.addTasks(newId);
            }

            return b.build();
          }).collect(Collectors.toList());

          ConditionalProtos.Conditional newc = ConditionalProtos.Conditional.newBuilder()
                  .setResolverClassName(c.getResolverClassName())
                  .setMode(c.getMode())
                  .addAllProperties(c.getPropertiesList())
                  .addAllCandidates(newcan)
                  .build();

          task.setOperatorTree(i, Pot.PhysicalOperator.newBuilder().setConditional(newc));
        }
      }
    }
  }

  /**
   * For each root input, a pre-order walk collects tasks not seen yet, then reverses them so tasks
   * of deeper operators get lower numbers. Each node is matched to the first task entry holding
   * it.
   */
  private static void naturalOrderTaskIds(PotConverter.ConvertContext ctx) {
    List<Pot.Task.Builder> tasks = Lists.newArrayList();
    final RelNode root = ctx.getRoot();

    // 对每个输入子树遍历收集Task（不重复），再按逆序加入
    for (RelNode node : root.getInputs()) {
      List<Pot.Task.Builder> subTasks = Lists.newArrayList();

      RelVisitor visitor = new RelVisitor() {
        @Override
        public void visit(RelNode node, int ordinal, RelNode parent) {
          for (Map.Entry<Pot.Task.Builder, RelNode> e : ctx.getTask2RelNode().entries()) {
            if (e.getValue() == node) {
              if (!subTasks.contains(e.getKey()) && !tasks.contains(e.getKey())) {
                subTasks.add(e.getKey());
              }
              break;
            }
          }
          super.visit(node, ordinal, parent);
        }
      };
      visitor.go(node);

      Collections.reverse(subTasks);

      tasks.addAll(subTasks);
    }

    // Task数目不一致时不重命名
    if (tasks.size() != ctx.getAllTasks().size()) {
      return;
    }

    Map<String, String> map = Maps.newHashMap();
    for (int i = 0; i < tasks.size(); i++) {
      Pot.Task.Builder task = tasks.get(i);

      String old = task.getId();
      int taskNo = i + 1;
      // generate task id according to operator in task
      Set<String> opTypeSet = new HashSet<>();

      for (Pot.PhysicalOperator op : task.getOperatorTreeList()) {
        if (op.hasDataSource()) {
          opTypeSet.add("M");
        } else if (op.hasStreamlineRead()) {
          opTypeSet.add("R");
        } else if (op.hasMergeJoin() || op.hasHashJoin() || op.hasShuffledHashJoin()) {
          opTypeSet.add("J");
        }
      }

      // Prefix priority is M (data source) over J (join) over R (streamline read); tasks with none
      // of these get M, e.g. a third task with a join and a read becomes J3.
      if (opTypeSet.contains("M")) {
        task.setId("M" + taskNo);
      } else if (opTypeSet.contains("J")) {
        task.setId("J" + taskNo);
      } else if (opTypeSet.contains("R")) {
        task.setId("R" + taskNo);
      } else {
        task.setId("M" + taskNo);
      }

      map.put(old, task.getId());
    }

    // Source and destination are rebuilt with new task ids and the original operator ids.
    for (Pot.TaskTree.Pipes.Builder p : ctx.getPipes()) {
      String from = map.get(p.getSource().getTaskId());
      String fromOp = p.getSource().getOperatorId();

      String to = map.get(p.getDestination().getTaskId());
      String toOp = p.getDestination().getOperatorId();

      p.setSource(Pot.AccessPoint.newBuilder().setTaskId(from).setOperatorId(fromOp))
              .setDestination(Pot.AccessPoint.newBuilder().setTaskId(to).setOperatorId(toOp));
    }
  }
}
