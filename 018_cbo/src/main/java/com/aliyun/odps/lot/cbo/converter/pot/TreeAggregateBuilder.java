/*
 * Adds tree-aggregation steps to the POT task graph for a two-phase final aggregate: the shuffle
 * feeding it gets an extra partial-aggregation task, recorded on the pipe as a TREE_AGG aggregate
 * mode. tryBuildTreeAggregatePlan checks the aggregate and its upstream parallelism, builds a
 * read, aggregate and write chain for each input shuffle, and hands it to doBuild. doBuild
 * converts that chain into tasks through the shared ConvertContext, drops the pipes touching the
 * new task, and tags the original pipe with hints naming the new task and operators. The static
 * tryAmendRecursiveSufflePipes runs afterwards over all pipes. It either undoes those marks for
 * destination tasks with an unsupported incoming shuffle, or builds dummy pass-through tasks for
 * the other pipes of each affected task pair.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.KeyValuePropertyProtos;
import alsario.odps.pot.Pot;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMetadataQuery;
import com.aliyun.odps.lot.cbo.rel.odps.AbstractAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.ExtendedAggregateCall;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsAggregateCall;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineRead;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;
import com.aliyun.odps.lot.cbo.rel.odps.ShuffleMode;
import com.aliyun.odps.lot.cbo.type.OdpsSqlAggFunction;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.util.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TreeAggregateBuilder {

  private static final Log LOG = LogFactory.getLog(TreeAggregateBuilder.class);
  private AbstractAggregate aggregate;
  private PotConverter.ConvertContext ctx;
  private OdpsRelMetadataQuery mq;
  /**
   * Minimum upstream split count needed when the setting is "auto"; read from UPPER_LAYER_DOP_MIN,
   * default 3000.
   */
  private final Integer upperLevelDopThreshod;
  /**
   * Raw setting: "true" always applies tree aggregation, "auto" compares parallelism to the
   * threshold, and any other value, including null, disables it.
   */
  private String treeAggConfig;

  public TreeAggregateBuilder(AbstractAggregate aggregate, PotConverter.ConvertContext ctx) {
    this.aggregate = aggregate;
    this.ctx = ctx;
    this.mq = OdpsRelMetadataQuery.instance();

    this.upperLevelDopThreshod = OdpsRelContext.getInstance(aggregate.getCluster())
        .getConfig().getInteger("UPPER_LAYER_DOP_MIN", 3000);

    OptimizerConfig config = OdpsRelContext.getInstance(aggregate.getCluster()).getConfig();
    this.treeAggConfig = config.get(
        "odps.optimizer.cbo.rule.enable.tree.agg");
  }

  /**
   * Linear scan that returns the first task with this id, or null when none matches.
   */
  private static Pot.Task.Builder findTaskById(PotConverter.ConvertContext ctx, String id) {
    for (Pot.Task.Builder task : ctx.getAllTasks()) {
      if (task.getId().equals(id)) {
        return task;
      }

    }
    return null;
  }

  static void tryAmendRecursiveSufflePipes(PotConverter.ConvertContext ctx) {

    // Inverts node2OpOriginId so operator ids on pipes can be resolved back to rel nodes; if two
    // nodes share an id, the one iterated last wins.
    Map<String, RelNode> opId2RelNode = new HashMap<>();
    for (Map.Entry<RelNode, String> it : ctx.node2OpIdMapping.node2OpOriginId.entrySet()) {
      opId2RelNode.put(it.getValue(), it.getKey());
    }

    PlanRecursiveDetail detail = new PlanRecursiveDetail(opId2RelNode);
    // $1 分析逻辑计划中, 需要对哪些task推导进行改写
    // 会把每条边收集起来
    for (Pot.TaskTree.Pipes.Builder pipe : ctx.getPipes()) {
      detail.add(pipe);
    }
    // 最后修剪准备改写的边
    detail.done();

    //  $2 生成 dummy plan, 确定Task的ID, 确定改写方案 (回退或者融合)
    for (Map.Entry<Pair<String, String>, List<Pot.TaskTree.Pipes.Builder>> current
        : detail.taskPair2Pipes.entrySet()) {
      Pair<String, String> pair = current.getKey();
      List<Pot.TaskTree.Pipes.Builder> pipes = current.getValue();

      // 边中有不可递归, 则该边不可递归, 从而该RT也不可递归
      if (detail.shouldRemoveRecursiveShuffleOnDestTask(pair.right)) {
        for (Pot.TaskTree.Pipes.Builder pipe : pipes) {
          // Only pipes carrying an aggregate mode had a task added by doBuild, and the mode id is
          // that task's id, so the task is dropped from both the task list and the task-to-node
          // map before the mark is cleared.
          if (pipe.getAggregateModeCount() > 0) {

            String id = pipe.getAggregateMode(0).getId();
            Pot.Task.Builder task = findTaskById(ctx, id);
            if (task != null) {
              ctx.getAllTasks().remove(task);
              ctx.getTask2RelNode().removeAll(task);
            }
            pipe.clearAggregateMode();
          }
        }
        // A pair whose destination is unsupported gets no dummy tasks.
        continue;
      }

      // 然后生成dummy plan
      // 该RT是递归的, 可以使用融合的方式
      if (detail.taskPairWithRecursiveEdge.contains(pair)) {
        // Marked pipes are taken out of this pair's list, and their SR hint ids seed the tasks to
        // merge. Each remaining unmarked pipe then gets its own dummy task. Example: three pipes
        // with one marked leaves two dummy tasks, merged with the SR task.
        Iterator<Pot.TaskTree.Pipes.Builder> pipesIt = pipes.iterator();
        String resursiveTaskSr = null;
        Collection<Pot.Task.Builder> task2Merge = null;
        while (pipesIt.hasNext()) {
          Pot.TaskTree.Pipes.Builder pipe = pipesIt.next();
          if (pipe.getAggregateModeCount() > 0) {
            for (KeyValuePropertyProtos.KeyValueProperty hint
                : pipe.getAggregateMode(0).getHintsList()) {
              if (hint.getKey().equals("SR")) {
                resursiveTaskSr = hint.getValue();
                if (task2Merge == null) {
                  task2Merge = ctx.getTask(resursiveTaskSr);
                } else {
                  task2Merge = ctx.mergeTasks(task2Merge, ctx.getTask(resursiveTaskSr));
                }
              }
            }
            // Removes the pipe only from the pair's list in taskPair2Pipes, not from ctx, so the
            // loop below sees only unmarked pipes.
            pipesIt.remove();
          }
        }

        // Holds when every mode on these pipes came from doBuild, which always writes an SR hint;
        // checked only when assertions are enabled.
        assert resursiveTaskSr != null;
        for (Pot.TaskTree.Pipes.Builder pipe : pipes) {
          RecursiveShuffleTask dummyTask = generateDummyTask(pipe, opId2RelNode);
          // Passing true adds the DAG-constraint hint to the mode written on the pipe.
          doBuild(dummyTask, ctx, true);

          task2Merge = ctx
              .mergeTasks(task2Merge,
                  ctx.getTask(ctx.getNode2OpIdMapping().getOpOriginId(dummyTask.streamlineRead)));
        }
      } else {
        // Pairs without a marked pipe remain here because their destination task has a recursive
        // edge on another pair; the first dummy task's tasks seed the collection.
        Collection<Pot.Task.Builder> task2Merge = null;
        for (Pot.TaskTree.Pipes.Builder pipe : pipes) {
          RecursiveShuffleTask dummyTask = generateDummyTask(pipe, opId2RelNode);
          doBuild(dummyTask, ctx, true);

          if (task2Merge == null) {
            task2Merge = ctx
                .getTask(ctx.getNode2OpIdMapping().getOpOriginId(dummyTask.streamlineRead));
          } else {
            task2Merge = ctx
                .mergeTasks(task2Merge,
                    ctx.getTask(ctx.getNode2OpIdMapping().getOpOriginId(dummyTask.streamlineRead)));
          }
        }
      }
    }
  }

  // 根据边两端的算子生成 Dummy Plan
  private static RecursiveShuffleTask generateDummyTask(Pot.TaskTree.Pipes.Builder pipe,
      Map<String, RelNode> opId2RelNode) {
    // A pipe reaching this method has a streamline-write source, because add() sends the
    // destination of any other source to the removal branch; the destination cast assumes a
    // streamline read.
    OdpsPhysicalStreamlineRead originalStreamlineRead =
        (OdpsPhysicalStreamlineRead) opId2RelNode.get(pipe.getDestination().getOperatorId());
    OdpsPhysicalStreamlineWrite originalStreamlineWrite =
        (OdpsPhysicalStreamlineWrite) opId2RelNode.get(pipe.getSource().getOperatorId());
    return generateDummyTask(originalStreamlineRead, originalStreamlineWrite);
  }


  // 用于收集逻辑计划的边, 提供查询. 辅助改写生成
  static class PlanRecursiveDetail {

    /**
     * The caller's id-to-node map, used to classify each pipe's source operator.
     */
    private final Map<String, RelNode> opId2Node;
    // Destination tasks that have at least one recursive edge
    Set<String> destTaskWithRecursiveEdge = new HashSet<>();
    // Destination tasks with an incoming edge that cannot be recursive
    Set<String> destTaskWithUnsupportedShuffle = new HashSet<>();
    // Task pairs connected by at least one recursive edge
    Set<Pair<String, String>> taskPairWithRecursiveEdge = new HashSet<>();
    // 记录被改写的边所在的task Pair 和 所有对应的RecursiveEdge
    Map<Pair<String, String>, List<Pot.TaskTree.Pipes.Builder>> taskPair2Pipes = new HashMap<>();

    public PlanRecursiveDetail(Map<String, RelNode> opId2Node) {
      this.opId2Node = opId2Node;
    }

    /**
     * Groups pipes by (source task, destination task) and records which destinations have a marked
     * pipe or an unsupported source.
     */
    public void add(Pot.TaskTree.Pipes.Builder pipe) {
      Pair<String, String> key = Pair.of(
          pipe.getSource().getTaskId(),
          pipe.getDestination().getTaskId()
      );

      taskPair2Pipes.computeIfAbsent(key, k -> new ArrayList<>());
      taskPair2Pipes.get(key).add(pipe);

      // A pipe counts as recursive when doBuild has already put an aggregate mode on it.
      if (pipe.getAggregateModeCount() > 0) {
        taskPairWithRecursiveEdge.add(key);
        destTaskWithRecursiveEdge.add(key.right);
      }

      // The destination is marked unsupported when the source is not a streamline write, including
      // an id missing from the map, or when its distribution is neither hash nor singleton.
      RelNode sourceRelNode = opId2Node.get(pipe.getSource().getOperatorId());
      if (!(sourceRelNode instanceof OdpsPhysicalStreamlineWrite)) {
        destTaskWithUnsupportedShuffle.add(key.right);
      } else {
        OdpsPhysicalStreamlineWrite sw = (OdpsPhysicalStreamlineWrite) sourceRelNode;
        if (!allowedDistribution(sw.getDistribution())) {
          destTaskWithUnsupportedShuffle.add(key.right);
        }
      }
    }

    /**
     * Must run after all add() calls; a pair is kept when its destination task has a recursive
     * edge anywhere, even if the pair itself has none.
     */
    public void done() {
      // 清除无用的边
      taskPair2Pipes.keySet().removeIf(k -> {
        return !destTaskWithRecursiveEdge.contains(k.right);
      });
    }

    public boolean shouldRemoveRecursiveShuffleOnDestTask(String taskName) {
      return destTaskWithUnsupportedShuffle.contains(taskName);
    }
  }

  /**
   * Example in "auto" mode with the default threshold: a split count of 2500 gives false, 3000
   * gives true, and a null count gives false.
   */
  private boolean checkParallism(RelNode streamlineWrite) {
    if (Objects.equals("true", treeAggConfig)) {
      return true;
    } else if (Objects.equals("auto", treeAggConfig)) {
      Integer parallelism = mq.splitCount(streamlineWrite);
      LOG.info("Paralleism of upper level is " + parallelism);
      return parallelism != null && parallelism >= upperLevelDopThreshod;
    }
    return false;
  }

  /**
   * Applies only to the FINAL phase of the TWO method with no call in Complete stage; an empty
   * call list passes.
   */
  private boolean canApplyTreeAggregate(AbstractAggregate node) {
    if (node.getPhase() == AbstractAggregate.Phase.FINAL
        && node.getMethod() == AbstractAggregate.Method.TWO) {
      for (AggregateCall aggregateCall : node.getAggCallList()) {
        OdpsAggregateCall a = (OdpsAggregateCall) aggregateCall;
        if (a.getStage() == OdpsAggregateCall.Stage.Complete) {
          return false;
        }
      }
      return true;
    } else {
      return false;
    }

  }

  /**
   * Walks level by level from the aggregate down to each streamline read. It returns an empty
   * list, so nothing is built, as soon as any read's input write has an unsupported distribution.
   */
  private List<OdpsPhysicalStreamlineRead> findInputStreamlineReads(RelNode aggregate) {
    // aggregate collect
    Set<RelNode> visited = new HashSet<>();
    List<RelNode> visiting = new ArrayList<>(Arrays.asList(aggregate));
    List<OdpsPhysicalStreamlineRead> result = new ArrayList<>();
    while (!visiting.isEmpty()) {
      int size = visiting.size();
      for (int i = 0; i < size; ++i) {
        RelNode relNode = visiting.get(i);
        visited.add(relNode);

        if (relNode instanceof OdpsPhysicalStreamlineRead) {
          OdpsPhysicalStreamlineRead streamlineRead = (OdpsPhysicalStreamlineRead) relNode;
          // Assumes every streamline read's input is a streamline write.
          if (!allowedDistribution(
              ((OdpsPhysicalStreamlineWrite) streamlineRead.getInput()).getDistribution())) {
            return Collections.emptyList();
          }
          result.add(streamlineRead);
        } else {
          visiting.addAll(relNode.getInputs());
        }
      }
      // Drops the nodes handled this round plus any newly added node already seen, so shared
      // inputs are not expanded twice.
      visiting.removeAll(visited);
    }
    return result;
  }

  /**
   * Null and every distribution type other than HASH_DISTRIBUTED and SINGLETON are rejected.
   */
  private static boolean allowedDistribution(RelDistribution distribution) {
    if (distribution == null) {
      return false;
    } else {
      if (distribution.getType() != RelDistribution.Type.HASH_DISTRIBUTED
          && distribution.getType() != RelDistribution.Type.SINGLETON) {
        return false;
      } else {
        return true;
      }
    }
  }

  public void tryBuildTreeAggregatePlan() {
    // 1. is aggregate agg has complete function
    boolean canApply = canApplyTreeAggregate(aggregate);
    if (!canApply) {
      return;
    }

    // An empty list, from no reads or a rejected distribution, builds nothing.
    List<OdpsPhysicalStreamlineRead> inputStreamlineReads = findInputStreamlineReads(aggregate);
    for (OdpsPhysicalStreamlineRead streamlineRead : inputStreamlineReads) {
      OdpsPhysicalStreamlineWrite streamlineWrite =
          (OdpsPhysicalStreamlineWrite) streamlineRead.getInput();
      // Stops at the first read that fails the check; tasks already built for earlier reads in
      // this loop stay in ctx.
      if (!checkParallism(streamlineWrite)) {
        return;
      }

      // 4. build TreeAggregateticket
      RecursiveShuffleTask treeAggregateTask =
          generateTreeAggregateTask(
              streamlineRead,
              streamlineWrite,
              aggregate
          );
      doBuild(treeAggregateTask, ctx, false);
    }
  }

  /**
   * Converts the new chain into tasks in ctx, then makes the original pipe point at the new task
   * through an aggregate mode.
   */
  public static void doBuild(RecursiveShuffleTask recursiveShuffleTask,
      PotConverter.ConvertContext ctx, boolean isAddedForDagConstaint) {
    OdpsPhysicalStreamlineWrite commonSW = recursiveShuffleTask.inputSrcOp;
    // Skipping the original input write keeps conversion inside the new chain, so upstream
    // operators already in ctx are not emitted again.
    PotConverter.PotBuildRelVisitor visitor = new PotConverter.PotBuildRelVisitor(ctx) {
      @Override
      public void visit(RelNode n, int ordinal, RelNode parent) {
        if (commonSW.equals(n)) {
          return;
        } else {
          super.visit(n, ordinal, parent);
        }
      }
    };
    String commonSrId = ctx.node2OpIdMapping.getOpOriginId(commonSW);
    visitor.go(recursiveShuffleTask.streamlineWrite);
    String treeAggPipeDest = ctx.node2OpIdMapping.getOpOriginId(recursiveShuffleTask.outputDestOp);
    // The new write must map to a single task, whose id names the added task.
    String recursiveTaskId = ctx.getSingleTask(recursiveShuffleTask.streamlineWrite).getId();
    Iterator<Pot.TaskTree.Pipes.Builder> iterator = ctx.getPipes().iterator();
    while (iterator.hasNext()) {
      Pot.TaskTree.Pipes.Builder pipe = iterator.next();
      // Pipes the visitor created for the new task are removed; the task is reachable only through
      // the aggregate mode added below.
      if (pipe.getSource().getTaskId().equals(recursiveTaskId)
          || pipe.getDestination().getTaskId().equals(recursiveTaskId)) {
        iterator.remove();
        continue;
      }

      // Matches the original pipe from the input write to the output read.
      if (pipe.getSource().getOperatorId().equals(commonSrId)
          && pipe.getDestination().getOperatorId().equals(treeAggPipeDest)) {
        // The hints carry the dop threshold, read again with the same default, and the origin ids
        // of the new read and write; the amend step later reads SR back.
        Pot.AggregateMode.Builder aggregateMode = Pot.AggregateMode.newBuilder()
            .setId(recursiveTaskId)
            .setType(Pot.AggregateMode.AggregateModeType.TREE_AGG)
            .addHints(
                KeyValuePropertyProtos.KeyValueProperty.newBuilder()
                    .setKey("UPPER_LAYER_DOP_MIN")
                    .setValue(String.valueOf(OdpsRelContext
                        .getInstance(recursiveShuffleTask.inputSrcOp.getCluster())
                        .getConfig().getInteger("UPPER_LAYER_DOP_MIN", 3000)))
                    .build()
            )
            .addHints(
                KeyValuePropertyProtos.KeyValueProperty.newBuilder()
                    .setKey("SR")
                    .setValue(
                        ctx.getNode2OpIdMapping().getOpOriginId(recursiveShuffleTask.streamlineRead))
                    .build()
            )
            .addHints(
                KeyValuePropertyProtos.KeyValueProperty.newBuilder()
                    .setKey("SW")
                    .setValue(
                        ctx.getNode2OpIdMapping()
                            .getOpOriginId(recursiveShuffleTask.streamlineWrite))
                    .build()
            );
        // Flags modes created for dummy tasks in the amend step.
        if (isAddedForDagConstaint) {
          aggregateMode.addHints(
              KeyValuePropertyProtos.KeyValueProperty.newBuilder()
                  .setKey("RECURSSIVE_SHUFFLE_IS_ADDED_FOR_DAG2_CONSTAINT")
                  .setValue("true")
          );
        }
        pipe.addAggregateMode(aggregateMode);
      }
    }
  }


  // 生成一个空的, 具备相同的Input和Output的专用于递归优化的Dummy Plan
  public static RecursiveShuffleTask generateDummyTask(
      OdpsPhysicalStreamlineRead originalStreamlineReader,
      OdpsPhysicalStreamlineWrite originalStreamlineWriter) {
    // Builds original write, new read and copied write, repeating the original shuffle's
    // distribution, collation and limit in PARTIAL mode with nothing in between.
    OdpsPhysicalStreamlineRead sr =
        (OdpsPhysicalStreamlineRead) OdpsPhysicalStreamlineRead
            .create(originalStreamlineWriter, originalStreamlineReader.getRelDistribution(),
                originalStreamlineReader.getRelCollation(), originalStreamlineReader.getLimit(),
                ShuffleMode.PARTIAL);
    return new RecursiveShuffleTask(
        sr,
        (OdpsPhysicalStreamlineWrite) originalStreamlineWriter.copy(originalStreamlineWriter
            .getTraitSet(), sr),
        originalStreamlineReader,
        originalStreamlineWriter
    );
  }

  /**
   * Like generateDummyTask, but places a copy of the aggregate between the new read and write.
   */
  private static RecursiveShuffleTask generateTreeAggregateTask(
      OdpsPhysicalStreamlineRead originalStreamlineReader,
      OdpsPhysicalStreamlineWrite originalStreamlineWriter,
      AbstractAggregate originalAgg) {

    OdpsPhysicalStreamlineRead sr =
        (OdpsPhysicalStreamlineRead) OdpsPhysicalStreamlineRead
            .create(originalStreamlineWriter, originalStreamlineReader.getRelDistribution(),
                originalStreamlineReader.getRelCollation(), originalStreamlineReader.getLimit(),
                ShuffleMode.PARTIAL);

    List<AggregateCall> newCalls = Lists.newArrayList();
    for (int i = 0; i < originalAgg.getAggCallList().size(); ++i) {
      ExtendedAggregateCall c = (ExtendedAggregateCall) originalAgg.getAggCallList().get(i);

      // Each call is rebuilt in Partial_2 stage, typed against the original aggregate's input row
      // type and group count.
      newCalls.add(
          OdpsAggregateCall.create(
              (OdpsSqlAggFunction) c.getAggregation(),
              c.isDistinct(), c.getArgList(), originalAgg.getGroupCount(),
              originalAgg.getInput().getRowType(),
              originalAgg.getInput().getCluster().getTypeFactory(), c.name,
              OdpsAggregateCall.Stage.Partial_2, c.getConstantsMap(), c.getArgTypes()));
    }

    // Keeps the original group set but sets phase PARTIAL and method TREE.
    AbstractAggregate treeAgg = originalAgg.copy(
        sr,
        originalAgg.getGroupSet(),
        newCalls,
        AbstractAggregate.Phase.PARTIAL,
        AbstractAggregate.Method.TREE);

    return new RecursiveShuffleTask(sr,
        (OdpsPhysicalStreamlineWrite) originalStreamlineWriter.copy(
            originalStreamlineWriter.getTraitSet(), treeAgg), originalStreamlineReader,
        originalStreamlineWriter);
  }



  /**
   * Holds the new read and write chain plus the original endpoints: outputDestOp is the read the
   * original pipe enters, and inputSrcOp is the write it leaves.
   */
  static class RecursiveShuffleTask {

    /**
     * The third argument fills outputDestOp and the fourth fills inputSrcOp, which is not the
     * order of the field declarations.
     */
    public RecursiveShuffleTask(
        OdpsPhysicalStreamlineRead streamlineRead,
        OdpsPhysicalStreamlineWrite streamlineWrite,
        OdpsPhysicalStreamlineRead outputDestOp,
        OdpsPhysicalStreamlineWrite inputSourceOp
    ) {
      this.streamlineRead = streamlineRead;
      this.streamlineWrite = streamlineWrite;
      this.inputSrcOp = inputSourceOp;
      this.outputDestOp = outputDestOp;
    }

    OdpsPhysicalStreamlineRead streamlineRead;
    OdpsPhysicalStreamlineWrite streamlineWrite;

    OdpsPhysicalStreamlineRead outputDestOp;
    OdpsPhysicalStreamlineWrite inputSrcOp;
  }


}
