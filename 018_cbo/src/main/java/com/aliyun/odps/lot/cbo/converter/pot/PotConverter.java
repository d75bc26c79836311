/*
 * Converts a Calcite physical plan into a protobuf execution plan made of tasks that hold
 * operators and are linked by pipes. transform first rewrites the plan through a fixed sequence of
 * passes. getConvertContext then walks the tree bottom-up: SupportedRelType picks a conversion
 * function for each node's class, and each function registers its operators in a shared
 * ConvertContext. That context assigns each operator to one or more tasks, merges tasks where an
 * operator has several inputs, and records data and dependent pipes. After the walk, a chain of
 * handlers adjusts the context, and buildPot orders the tasks topologically and emits the plan
 * together with the non-internal configuration entries.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.pot.ConditionalProtos;
import alsario.odps.pot.CreateTableAsProtos;
import alsario.odps.pot.Pot;
import alsario.odps.pot.SchemaProtos;

import com.aliyun.odps.lot.cbo.MetaCollectorTransformer;
import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.converter.pot.handler.AutoMapJoinHandler;
import com.aliyun.odps.lot.cbo.converter.pot.handler.CpuHandler;
import com.aliyun.odps.lot.cbo.converter.pot.handler.DynamicParallelismHandler;
import com.aliyun.odps.lot.cbo.converter.pot.handler.EnforcedParallelismHandler;
import com.aliyun.odps.lot.cbo.converter.pot.handler.MapParallelismHandler;
import com.aliyun.odps.lot.cbo.converter.pot.handler.MemoryHandler;
import com.aliyun.odps.lot.cbo.converter.pot.handler.MultiHandler;
import com.aliyun.odps.lot.cbo.converter.pot.handler.TaskIdHandler;
import com.aliyun.odps.lot.cbo.converter.pot.handler.UserSettingHandler;
import com.aliyun.odps.lot.cbo.converter.pot.handler.hbo.HBOHandler;
import com.aliyun.odps.lot.cbo.converter.pot.handler.hbo.TaskSignatureHandler;
import com.aliyun.odps.lot.cbo.freeride.FreeridePlanner;
import com.aliyun.odps.lot.cbo.planner.AggregateIntoLSVisitor;
import com.aliyun.odps.lot.cbo.planner.AggregateRewriter;
import com.aliyun.odps.lot.cbo.planner.MergeJoinDegenerator;
import com.aliyun.odps.lot.cbo.planner.RewriteDispatchers;
import com.aliyun.odps.lot.cbo.planner.Rewriter;
import com.aliyun.odps.lot.cbo.planner.Rewriters;
import com.aliyun.odps.lot.cbo.planner.ShuffleRemoveDetector;
import com.aliyun.odps.lot.cbo.planner.SpoolRemoveReplacer;
import com.aliyun.odps.lot.cbo.planner.SubtreeMergeTransformer;
import com.aliyun.odps.lot.cbo.rel.core.Spool;
import com.aliyun.odps.lot.cbo.rel.core.TableSink;
import com.aliyun.odps.lot.cbo.rel.core.VirtualRoot;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalAdhocSink;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalBufferOperator;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalConditionalMapJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalConditionalTreeAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalExpand;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalHashAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalHashJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalLocalTableScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalMaterialize;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalMergeJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalMetaCollector;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalMetaSink;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalSort;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalSortedAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineRead;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalTableScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalTableScanFunctionScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalUserDefinedHashJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalUserDefinedMergeJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalValues;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalWindow;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.rel.odps.PhysicalQueryableTableScan;
import com.aliyun.odps.lot.cbo.rel.odps.ShuffleMode;
import com.aliyun.odps.lot.cbo.trait.RelTraitSetUtil;
import com.aliyun.odps.lot.cbo.utils.DAGValidator;
import com.aliyun.odps.meta2.util.MetaConfUtil;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.protobuf.Descriptors;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelVisitor;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds only static entry points and nested helpers; the private constructor below keeps it from
 * being instantiated.
 */
public class PotConverter {
  private static final Log LOG = LogFactory.getLog(PotConverter.class);

  /**
   * Runs the whole conversion, including the handler chain, and then builds the plan. It does not
   * call transform, so callers that need the rewrites must apply transform to the plan first.
   */
  public static Pot.ExecutionPlan convert(RelNode nodes) {
    return getConvertContext(nodes)
      .buildPot();
  }

  /**
   * Mutable state shared by every conversion function during one conversion. Operators are added
   * through addPhysicalOperator or addControlOperator, which keep the op-to-task, task-to-node and
   * pipe records consistent with each other; code that edits tasks directly must keep those
   * records in step itself.
   */
  public static class ConvertContext {
    final OdpsRelContext odpsRelContext;
    private final Pot.ExecutionPlan.Builder builder;
    /**
     * Tasks in creation order; merged tasks are removed from it. buildPot uses this order as the
     * starting point for its topological ordering.
     */
    final List<Pot.Task.Builder> allTasks = Lists.newLinkedList();
    final Map<String, Pot.Task.Builder> taskId2TaskMap = Maps.newHashMap();
    /**
     * One operator id can map to several tasks when an operator sits above inputs whose task lists
     * could not be collapsed into one. LinkedHashMultimap keeps insertion order and ignores a
     * repeated (opId, task) pair.
     */
    final Multimap<String, Pot.Task.Builder> opId2TaskMap = LinkedHashMultimap.create();
    final Map<String, Pot.PhysicalOperator.Builder> opId2OpMap = new HashMap<>();
    /**
     * Keyed by the operator message built at registration time, so later edits to the operator
     * builder are not reflected in the key.
     */
    final Map<Pot.PhysicalOperator, String> op2OpIdMap = new HashMap<>();
    /**
     * Records which plan nodes produced each task; getConvertContext asserts that every task in
     * allTasks has at least one entry here.
     */
    final ArrayListMultimap<Pot.Task.Builder, RelNode> task2RelNodeMap = ArrayListMultimap.create();
    final NodeIdMapping node2OpIdMapping;
    final OdpsRelOptUtils.RelNode2ParentMapping node2ParentMapping;
    /**
     * For a node, the distinct input columns that the single Project above it actually uses, in
     * first-use order; getSchemaColumn translates an original column index into a position in this
     * list.
     */
    final Map<RelNode, ImmutableList<Integer>> columnPruneInfo = Maps.newHashMap();
    /**
     * Projects that only pick columns and keep their names. Op-id and schema lookups pass through
     * such a node to its first input. The same set instance is handed to NodeIdMapping, so adding
     * a node here changes how ids resolve from then on.
     */
    final Set<RelNode> markRemoveRelNode = Sets.newHashSet();
    /**
     * Insertion-ordered schema of each converted node, read back by getSchemaColumn.
     */
    private final Map<RelNode, SchemaProtos.Schema> schemaMap = Maps.newLinkedHashMap();
    private DeduplicatedPipes pipes = new DeduplicatedPipes();
    private RelNode root;
    final Map<RelNode, Pot.Task.Builder> partialRelNode2Task = Maps.newHashMap();
    /**
     * Starts empty and is replaced in the constructor by the configured runtime cluster value.
     */
    String jobRunningCluster = "";
    boolean cacheHeuristicDisable = false;

    public String getRunningCluster() {
      return jobRunningCluster;
    }

    public boolean getCacheHeuristicDisable() {
      return cacheHeuristicDisable;
    }

    public NodeIdMapping getNode2OpIdMapping() {
      return node2OpIdMapping;
    }

    public OdpsRelContext getOdpsRelContext() {
      return odpsRelContext;
    }

    public Multimap<String, Pot.Task.Builder> getOpId2TaskMap() {
      return opId2TaskMap;
    }

    public OdpsRelOptUtils.RelNode2ParentMapping getNode2ParentMapping() {
      return node2ParentMapping;
    }

    public ArrayListMultimap<Pot.Task.Builder, RelNode> getTask2RelNode() {
      return task2RelNodeMap;
    }

    public void addDependentPipe(String fromTaskId, String fromOpId, String toTaskId, String toOpId) {
      pipes.addDependentPipe(fromTaskId, fromOpId, toTaskId, toOpId);
    }

    /**
     * Adds one data pipe for every pair of tasks holding the two operators. For example, a source
     * op living in M1 and M2 and a target op in J3 yield M1→J3 and M2→J3. If either operator has
     * no task yet, nothing is added; repeated pairs are dropped by DeduplicatedPipes.
     */
    public void addDataPipe(String fromOpId, String toOpId, boolean isPartialShuffle) {
      Collection<Pot.Task.Builder> froms = opId2TaskMap.get(fromOpId);
      Collection<Pot.Task.Builder> tos = opId2TaskMap.get(toOpId);
      for (Pot.Task.Builder f : froms) {
        for (Pot.Task.Builder t : tos) {
          pipes.addDataPipe(f.getId(), fromOpId, t.getId(), toOpId, isPartialShuffle);
        }
      }
    }

    /**
     * Duplicates every pipe that touches targetOpId in targetTaskId so that it also reaches
     * newTaskId; see DeduplicatedPipes.copyPipe.
     */
    public void copyPipe(String targetOpId, String targetTaskId, String newTaskId) {
      pipes.copyPipe(targetOpId, targetTaskId, newTaskId);
    }

    public List<Pot.TaskTree.Pipes.Builder> getPipes() {
      return pipes.getPipes();
    }

    public Map<RelNode, Pot.Task.Builder> getPartialRelNode2Task() {
      return partialRelNode2Task;
    }

    public RelNode getRoot() {
      return root;
    }

    /**
     * Tasks whose id starts with "C" carry exactly one conditional operator, as built by
     * addControlOperator. Every candidate that lists oldTask gets newTask appended. Protobuf
     * messages are immutable, so the operator is rebuilt and swapped into the task. mergeTasks
     * uses this when one absorbed task is replaced by several.
     */
    public void addDependentPipeToCandidate(String oldTask, String newTask) {
      for (Pot.Task.Builder task : allTasks) {
        if (task.getId().startsWith("C")) {
          assert task.getOperatorTreeList().size() == 1;
          Pot.PhysicalOperator originalOp = task.getOperatorTree(0);
          List<ConditionalProtos.Conditional.Candidate> newCandidates = Lists.newArrayList();
          boolean updated = false;
          for (ConditionalProtos.Conditional.Candidate candidate : originalOp.getConditionalOrBuilder().getCandidatesList()) {
            if (candidate.getTasksList().contains(oldTask)) {
              newCandidates.add(candidate.toBuilder().addTasks(newTask).build());
              updated = true;
            } else {
              newCandidates.add(candidate);
            }
          }
          if (updated) {
            ConditionalProtos.Conditional.Builder newCondition = originalOp.getConditional()
                    .toBuilder()
                    .clearCandidates()
                    .addAllCandidates(newCandidates);
            Pot.PhysicalOperator.Builder newOperator = originalOp.toBuilder().setConditional(newCondition);
            task.clearOperatorTree().addOperatorTree(newOperator);
          }
        }
      }
    }

    /**
     * Like addDependentPipeToCandidate, but substitutes newTask for oldTask in place. Only the
     * first occurrence in each candidate's task list is replaced, because the position comes from
     * indexOf.
     */
    public void replaceCandidate(String oldTask, String newTask) {
      for (Pot.Task.Builder task : allTasks) {
        if (task.getId().startsWith("C")) {
          assert task.getOperatorTreeList().size() == 1;
          Pot.PhysicalOperator originalOp = task.getOperatorTree(0);
          List<ConditionalProtos.Conditional.Candidate> newCandidates = Lists.newArrayList();
          boolean updated = false;
          for (ConditionalProtos.Conditional.Candidate candidate : originalOp.getConditionalOrBuilder().getCandidatesList()) {
            if (candidate.getTasksList().contains(oldTask)) {
              int taskIndex = candidate.getTasksList().indexOf(oldTask);
              newCandidates.add(candidate.toBuilder().setTasks(taskIndex, newTask).build());
              updated = true;
            } else {
              newCandidates.add(candidate);
            }
          }
          if (updated) {
            ConditionalProtos.Conditional.Builder newCondition = originalOp.getConditional()
                    .toBuilder()
                    .clearCandidates()
                    .addAllCandidates(newCandidates);
            Pot.PhysicalOperator.Builder newOperator = originalOp.toBuilder().setConditional(newCondition);
            task.clearOperatorTree().addOperatorTree(newOperator);
          }
        }
      }
    }

    /**
     * Value key made of the two endpoints' task and operator ids. Pipe mode and shuffle mode are
     * not part of the key, so a data pipe and a dependent pipe between the same endpoints count as
     * duplicates and the later one is not added.
     */
    private static class DeduplicatedPipe {
      private String srcTaskId;
      private String srcOpId;
      private String targetTaskId;
      private String targetOpId;

      private DeduplicatedPipe(String srcTaskId, String srcOpId,
                               String targetTaskId, String targetOpId) {
        this.srcTaskId = srcTaskId;
        this.srcOpId = srcOpId;
        this.targetTaskId = targetTaskId;
        this.targetOpId = targetOpId;
      }

      @Override
      public boolean equals(Object o) {
        if (this == o) {
          return true;
        }
        if (o == null || getClass() != o.getClass()) {
          return false;
        }
        DeduplicatedPipe that = (DeduplicatedPipe) o;
        return Objects.equals(srcTaskId, that.srcTaskId)
                && Objects.equals(srcOpId, that.srcOpId)
                && Objects.equals(targetTaskId, that.targetTaskId)
                && Objects.equals(targetOpId, that.targetOpId);
      }

      @Override
      public int hashCode() {
        return Objects.hash(srcTaskId, srcOpId, targetTaskId, targetOpId);
      }
    }

    /**
     * 避免重复收集 pipe
     */
    private static class DeduplicatedPipes {

      /**
       * The list holds the pipes in the order they were added and is what buildPot emits; the set
       * holds one key per pipe and must stay in step with the list, since every add is filtered
       * through tryAddPipeSet.
       */
      private List<Pot.TaskTree.Pipes.Builder> pipes = Lists.newArrayList();
      private Set<DeduplicatedPipe> sets = Sets.newHashSet();

      public List<Pot.TaskTree.Pipes.Builder> getPipes() {
        return pipes;
      }

      /**
       * Returns the destination operator of the first pipe whose source operator is srcOpId,
       * matching on operator id regardless of task, or an empty string when no such pipe exists
       * yet. addControlOperator uses it to aim its dependent pipes.
       */
      public String getTargetOpId(String srcOpId) {
        List<Pot.TaskTree.Pipes.Builder> meetPipes = pipes.stream().filter(p -> p.getSource().getOperatorId().equals(srcOpId)).collect(Collectors.toList());
        if (meetPipes.isEmpty()) {
          return "";
        }
        return meetPipes.get(0).getDestination().getOperatorId();
      }

      /**
       * Creates a pipe only when the endpoint key is new. The mode is left unset and the shuffle
       * mode is set only for partial shuffles, so buildPot's DATA check depends on the protobuf
       * default of that field.
       */
      public void addDataPipe(String srcTaskId, String srcOpId, String targetTaskId, String targetOpId, boolean isPartialShuffle) {
        if (!tryAddPipeSet(srcTaskId, srcOpId, targetTaskId, targetOpId)) {
          return;
        }
        Pot.TaskTree.Pipes.Builder pipe = Pot.TaskTree.Pipes.newBuilder()
                .setSource(
                        Pot.AccessPoint.newBuilder()
                                .setOperatorId(srcOpId)
                                .setTaskId(srcTaskId))
                .setDestination(
                        Pot.AccessPoint.newBuilder()
                                .setOperatorId(targetOpId)
                                .setTaskId(targetTaskId));
        if (isPartialShuffle) {
          pipe.setShuffleMode(Pot.TaskTree.Pipes.ShuffleMode.PARTIAL);
        }
        pipes.add(pipe);
      }

      /**
       * Same key check as addDataPipe, but the pipe is explicitly marked DEPENDENT, which buildPot
       * excludes from its ordering graph.
       */
      public void addDependentPipe(String srcTaskId, String srcOpId, String targetTaskId, String targetOpId) {
        if (!tryAddPipeSet(srcTaskId, srcOpId, targetTaskId, targetOpId)) {
          return;
        }
        Pot.TaskTree.Pipes.Builder pipe = Pot.TaskTree.Pipes.newBuilder()
                .setSource(
                        Pot.AccessPoint.newBuilder()
                                .setOperatorId(srcOpId)
                                .setTaskId(srcTaskId))
                .setDestination(
                        Pot.AccessPoint.newBuilder()
                                .setOperatorId(targetOpId)
                                .setTaskId(targetTaskId))
                .setMode(Pot.TaskTree.Pipes.Mode.DEPENDENT);
        pipes.add(pipe);
      }

      /**
       * For each pipe with (oldTaskId, opId) at either end, builds a copy in which that end points
       * at newTaskId while the other end is kept. Only the ids and the mode are copied. Copies are
       * collected first and appended afterwards so the list is not modified while it is streamed.
       * Example: M1/Scan1→J2/Join1 copied for (Join1, J2, J5) adds M1/Scan1→J5/Join1.
       */
      public void copyPipe(String opId, String oldTaskId, String newTaskId) {
        List<Pot.TaskTree.Pipes.Builder> newPipes = Lists.newLinkedList();
        pipes.stream()
                .filter(p -> {
                  Pot.AccessPoint src = p.getSource();
                  Pot.AccessPoint dest = p.getDestination();
                  return (dest.getTaskId().equals(oldTaskId) && dest.getOperatorId().equals(opId)) ||
                          (src.getTaskId().equals(oldTaskId) && src.getOperatorId().equals(opId));
                })
                .forEach(p -> {
                  Pot.AccessPoint src = p.getSource();
                  Pot.AccessPoint dest = p.getDestination();
                  Pot.TaskTree.Pipes.Builder pipe = Pot.TaskTree.Pipes.newBuilder();
                  if (src.getTaskId().equals(oldTaskId) && src.getOperatorId().equals(opId)) {
                    pipe.setSource(Pot.AccessPoint.newBuilder().setOperatorId(opId).setTaskId(newTaskId));
                  } else {
                    pipe.setSource(Pot.AccessPoint.newBuilder().setOperatorId(src.getOperatorId()).setTaskId(src.getTaskId()));
                  }
                  if (dest.getTaskId().equals(oldTaskId) && dest.getOperatorId().equals(opId)) {
                    pipe.setDestination(Pot.AccessPoint.newBuilder().setOperatorId(opId).setTaskId(newTaskId));
                  } else {
                    pipe.setDestination(Pot.AccessPoint.newBuilder().setOperatorId(dest.getOperatorId()).setTaskId(dest.getTaskId()));
                  }
                  pipe.setMode(p.getMode());
                  newPipes.add(pipe);
                });
        newPipes.forEach(p -> {
          Pot.AccessPoint source = p.getSource();
          Pot.AccessPoint destination = p.getDestination();
          if (tryAddPipeSet(source.getTaskId(), source.getOperatorId(), destination.getTaskId(), destination.getOperatorId())) {
            pipes.add(p);
          }
        });
      }


      /**
       * Renames oldTask to newTask in place on every pipe endpoint and every aggregate-mode id.
       * For each endpoint it changes, it removes the old key from the dedup set and registers the
       * new one before rewriting the endpoint. A same-name call returns at once, so no keys are
       * removed for nothing.
       */
      public void updatePipes(String oldTask, String newTask) {
        if (newTask.equals(oldTask)) {
          return;
        }
        pipes.forEach(p -> {
          Pot.AccessPoint dest = p.getDestination();
          Pot.AccessPoint source = p.getSource();
          if (dest.getTaskId().equals(oldTask)) {
            tryRemovePipeSet(p);
            if (tryAddPipeSet(source.getTaskId(), source.getOperatorId(), newTask, dest.getOperatorId())) {
              p.setDestination(Pot.AccessPoint.newBuilder()
                      .setTaskId(newTask)
                      .setOperatorId(dest.getOperatorId()));
            }
          }
          if (source.getTaskId().equals(oldTask)) {
            tryRemovePipeSet(p);
            if (tryAddPipeSet(newTask, source.getOperatorId(), dest.getTaskId(), dest.getOperatorId())) {
              p.setSource(Pot.AccessPoint.newBuilder()
                      .setTaskId(newTask)
                      .setOperatorId(source.getOperatorId()));
            }
          }
          for (Pot.AggregateMode.Builder aggregateMode : p.getAggregateModeBuilderList()) {
            if (aggregateMode.getId().equals(oldTask)) {
              aggregateMode.setId(newTask);
            }
          }
        });
      }

      /**
       * Replaces every pipe that touches oldTask with one pipe per new task. A single new task
       * falls back to the in-place rename above. Example: pipe M1→J5 with oldTask J5 and newTasks
       * [J2, J3] becomes M1→J2 and M1→J3, with partial shuffle kept for data pipes.
       */
      private void updatePipes(String oldTask, List<String> newTasks) {
        if (newTasks.size() == 1) {
          updatePipes(oldTask, newTasks.get(0));
          return;
        }

        Predicate<Pot.TaskTree.Pipes.Builder> isOldTaskRelated = p -> {
          if (p.getDestination().getTaskId().equals(oldTask) || p.getSource().getTaskId().equals(oldTask)) {
            return true;
          }
          return false;
        };

        // Snapshotting the matches before the loop lets removePipe and the add methods change the
        // list without disturbing the iteration.
        List<Pot.TaskTree.Pipes.Builder> related = pipes.stream()
                .filter(isOldTaskRelated)
                .collect(Collectors.toList());

        related.forEach(oldPipe -> {
          Pot.AccessPoint source = oldPipe.getSource();
          Pot.AccessPoint dest = oldPipe.getDestination();
          // A pipe whose destination is oldTask is rewritten on its destination side; otherwise
          // the predicate guarantees that its source is oldTask, so the else branch rewrites the
          // source side.
          if (dest.getTaskId().equals(oldTask)) {
            // remove old pipe
            removePipe(oldPipe);

            // add new pipe
            newTasks.forEach(newTaskId -> {
              Pot.TaskTree.Pipes.Builder clonedPipe = oldPipe.clone();
              clonedPipe.setDestination(Pot.AccessPoint.newBuilder()
                      .setTaskId(newTaskId)
                      .setOperatorId(dest.getOperatorId()));
              switch (oldPipe.getMode()) {
                case DATA:
                  addDataPipe(source.getTaskId(), source.getOperatorId(), newTaskId, dest.getOperatorId(),
                          oldPipe.getShuffleMode() == Pot.TaskTree.Pipes.ShuffleMode.PARTIAL);
                  break;
                case DEPENDENT:
                  addDependentPipe(source.getTaskId(), source.getOperatorId(), newTaskId, dest.getOperatorId());
                  break;
                default:
                  break;
              }
            });
          } else {
            // remove old pipe
            removePipe(oldPipe);

            // add new pipe
            newTasks.forEach(newTaskId -> {
              Pot.TaskTree.Pipes.Builder clonedPipe = oldPipe.clone();
              clonedPipe.setSource(Pot.AccessPoint.newBuilder()
                      .setTaskId(newTaskId)
                      .setOperatorId(source.getOperatorId()));
              switch (oldPipe.getMode()) {
                case DATA:
                  addDataPipe(newTaskId, source.getOperatorId(), dest.getTaskId(), dest.getOperatorId(),
                          oldPipe.getShuffleMode() == Pot.TaskTree.Pipes.ShuffleMode.PARTIAL);
                  break;
                case DEPENDENT:
                  addDependentPipe(newTaskId, source.getOperatorId(), dest.getTaskId(), dest.getOperatorId());
                  break;
                default:
                  break;
              }
            });
          }
        });
      }


      /**
       * Returns false when the key is already present, which is how every add path skips
       * duplicates.
       */
      private boolean tryAddPipeSet(String srcTaskId, String srcOpId, String targetTaskId, String targetOpId) {
        DeduplicatedPipe dp = new DeduplicatedPipe(srcTaskId, srcOpId, targetTaskId, targetOpId);
        if (sets.contains(dp)) {
          return false;
        }
        sets.add(dp);
        return true;
      }

      private boolean tryRemovePipeSet(String srcTaskId, String srcOpId, String targetTaskId, String targetOpId) {
        DeduplicatedPipe dp = new DeduplicatedPipe(srcTaskId, srcOpId, targetTaskId, targetOpId);
        return sets.remove(dp);
      }

      private boolean tryRemovePipeSet(Pot.TaskTree.Pipes.Builder pipe) {
        return tryRemovePipeSet(pipe.getSource().getTaskId(), pipe.getSource().getOperatorId(),
                pipe.getDestination().getTaskId(), pipe.getDestination().getOperatorId());
      }

      /**
       * Removes the pipe from the list only when its key was present in the set, so the list and
       * the set change together.
       */
      private boolean removePipe(Pot.TaskTree.Pipes.Builder pipe) {
        if (tryRemovePipeSet(pipe)) {
          pipes.remove(pipe);
          return true;
        }
        return false;
      }
    }

    /**
     * Tracks two ids per node. The origin id is the operator id a node's operator is registered
     * under. The target id is an optional override used when attaching shuffles. The counter map
     * comes from OdpsRelContext, so numbering continues from whatever counts that map already
     * holds.
     */
    public static class NodeIdMapping {
      Map<RelNode, String> node2OpOriginId = Maps.newHashMap();
      Map<RelNode, String> node2OpTargetId = Maps.newHashMap();
      final Map<String, Integer> idCounter;
      final Set<RelNode> markRemoveRelNode;

      public NodeIdMapping(Map<String, Integer> idCounter,
                           Set<RelNode> markRemoveRelNode) {
        this.idCounter = idCounter;
        this.markRemoveRelNode = markRemoveRelNode;
      }

      /**
       * Builds the id from a type name and a per-name counter. For example, the first two hash
       * joins get "HashJoin1" and "HashJoin2". A sort with a fetch counts under "Limit", and
       * classes without an entry in SupportedRelType count under "INTER".
       */
      private String generateOpId(RelNode node) {
        String type = isLimit(node) ? "Limit" : SupportedRelType.getRelNodeName(node.getClass());
        Integer counter = idCounter.getOrDefault(type, 0);
        counter += 1;
        idCounter.put(type, counter);
        return String.format("%s%d", type, counter);
      }

      /**
       * A sort with a fetch value is named and placed as a limit.
       */
      private boolean isLimit(RelNode node) {
        if (node instanceof OdpsPhysicalSort) {
          OdpsPhysicalSort sort = (OdpsPhysicalSort) node;
          return sort.fetch != null;
        }
        return false;
      }

      /**
       * Origin OpId used to insert operator
       */
      public String getOpOriginId(RelNode node) {
        assert node != null;
        // A node marked for removal has no operator of its own, so it resolves recursively to its
        // first input's id. Any other node gets an id on first request, and that id stays the same
        // on later calls.
        if (markRemoveRelNode.contains(node)) {
          return getOpOriginId(node.getInput(0));
        } else {
          return node2OpOriginId.computeIfAbsent(node,
              k -> generateOpId(node));
        }
      }

      /**
       * Overrides or preassigns a node's origin id, bypassing the counter.
       */
      void setOpOriginId(RelNode node, String id) {
         node2OpOriginId.put(node, id);
      }

      /**
       * Target OpId used to insert shuffle
       */
      public void setOpTargetId(RelNode node, String opId) {
        node2OpTargetId.put(node, opId);
      }

      /**
       * Looks up an explicit target first, then passes through removed nodes, then falls back to
       * the origin id. It returns null when the node has no recorded origin id yet, because it
       * never generates one.
       */
      public String getOpTargetId(RelNode node) {
        if (node2OpTargetId.containsKey(node)) {
          return node2OpTargetId.get(node);
        } else if (markRemoveRelNode.contains(node)) {
          return getOpTargetId(node.getInput(0));
        } else {
          return node2OpOriginId.get(node);
        }
      }
    }

    /**
     * Starts the plan builder with an empty task tree. Sharing this context's markRemoveRelNode
     * set with NodeIdMapping makes later marks visible to id resolution.
     */
    public ConvertContext(OdpsRelContext odpsRelContext,
                          OdpsRelOptUtils.RelNode2ParentMapping node2ParentMapping) {
      this.builder = Pot.ExecutionPlan.newBuilder()
        .setPot(Pot.TaskTree.newBuilder());
      this.odpsRelContext = odpsRelContext;
      this.jobRunningCluster = odpsRelContext.getConfig().get("odps.sql.runtime.cluster");
      this.cacheHeuristicDisable = odpsRelContext.getConfig().getBool("odps.compiler.task.cache.heuristic.disable", false);
      this.node2OpIdMapping = new NodeIdMapping(odpsRelContext.getOpIdCounter(), this.markRemoveRelNode);
      this.node2ParentMapping = node2ParentMapping;
    }

    public List<Pot.Task.Builder> getAllTasks() {
      return allTasks;
    }

    public void addSchema(RelNode node, SchemaProtos.Schema schema) {
      schemaMap.put(node, schema);
    }

    /**
     * Resolves a column through pruning. For a removed Project, it walks down through every
     * removed node and indexes the first kept node's schema directly. That works because the
     * input's prune list was built from this Project's references: refs [2, 0] make the kept
     * schema [col2, col0], so index 0 reads col2. For other nodes, prune info [3, 1] maps index 1
     * to position 1.
     */
    public SchemaProtos.Schema.Columns getSchemaColumn(RelNode node, int index) {
      if (markRemoveRelNode(node)) {
        assert (node instanceof Project);
        node = node.getInput(0);
        while (markRemoveRelNode(node)) {
          node = node.getInput(0);
        }
        SchemaProtos.Schema schema = schemaMap.get(node);
        return schema.getColumns(index);
      } else {
        SchemaProtos.Schema schema = schemaMap.get(node);
        List<Integer> columns = columnPruneInfo.get(node);
        if (columns != null && !columns.isEmpty()) {
          return schema.getColumns(columns.indexOf(index));
        } else {
          return schema.getColumns(index);
        }
      }
    }

    /**
     * Returns null either when the context has no such map or when the node has no entry in it.
     */
    public RelNode getTableSinkOfFreerideAdhocSink(RelNode freerideAdhocSink) {
      if (odpsRelContext.getFreerideAdhocSinks() != null) {
        return odpsRelContext.getFreerideAdhocSinks().get(freerideAdhocSink);
      }
      return null;
    }

    /**
     * A single sequence for all tasks. Renaming later changes only the prefix letter, so the
     * numbers stay unique within one plan.
     */
    private int taskSeq = 1;

    /**
     * task in each pot result should have different id
     */
    public Pot.Task.Builder createNewTask() {
      // New tasks always start with prefix "M". The task is also registered in allTasks and under
      // its id before it is returned.
      Pot.Task.Builder task = Pot.Task.newBuilder().setId("M" + taskSeq);
      taskSeq++;
      allTasks.add(task);
      taskId2TaskMap.put(task.getId(), task);
      return task;
    }

    public List<Pot.PhysicalOperator.Builder> getAllOperators() {
      return new ArrayList<>(opId2OpMap.values());
    }

    /**
     * Puts a conditional operator in its own task, renamed from "M" to "C" while keeping the
     * number. It adds a dependent pipe with empty operator ids from this task to every task named
     * in any candidate. For inputs whose tasks are not among the candidates, it adds a dependent
     * pipe from the input task into this task, aimed at the operator found by getTargetOpId.
     */
    public void addControlOperator(Pot.PhysicalOperator.Builder op,
                                   List<ConditionalProtos.Conditional.Candidate.Builder> candidates,
                                   RelNode node) {
      Pot.Task.Builder current = createNewTask(); // 另一个 Task
      current.addOperatorTree(op);
      // bias should be removed
      current.setId("C" + current.getId().substring(1));
      // Registered here because this path does not go through addPhysicalOperator, which would
      // otherwise record the node and its tasks.
      task2RelNodeMap.put(current, node);
      addSchema(node, Schemas.schema(null, node, this));
      Set<String> allPathTasks = Sets.newHashSet();
      for (ConditionalProtos.Conditional.Candidate.Builder c : candidates) {
        for (String s : c.getTasksList()) {
          addDependentPipe(current.getId(), "", s, "");
          allPathTasks.add(s);
        }
      }
      for (RelNode n : node.getInputs()) {
        getTask(node2OpIdMapping.getOpOriginId(n)).forEach(
          t -> {
            String taskId = t.getId();
            if (!allPathTasks.contains(taskId)) {
              String srcOpId = node2OpIdMapping.getOpOriginId(n);
              addDependentPipe(taskId, srcOpId, current.getId(), pipes.getTargetOpId(srcOpId));
            }
          }
        );
      }
    }

    public void addPhysicalOperator(Pot.PhysicalOperator.Builder op, String opId, RelNode node) {
      this.addPhysicalOperator(op, opId, node, false);
    }

    /**
     * Chooses the tasks that receive the operator. A limit reuses the tasks already holding the
     * node's own operator, so the main operator must be added first. A leaf or a streamline read
     * starts a new task. A single input shares its input's tasks. Several inputs start from the
     * last input's tasks and merge each earlier input's tasks into them in turn.
     */
    public void addPhysicalOperator(Pot.PhysicalOperator.Builder op, String opId, RelNode node, boolean isLimit) {
      // Rejected early because every branch below needs the node, either to look up its inputs or
      // to record it.
      if (node == null) {
        throw new IllegalStateException("RelNode is null!\nop: " + op + "\nopId: " + opId);
      }
      Collection<Pot.Task.Builder> current = null;
      if (isLimit) {
        // if op is limit, it does NOT create a new task
        current = getTask(node2OpIdMapping.getOpOriginId(node));
      } else if (node.getInputs().isEmpty() || node instanceof OdpsPhysicalStreamlineRead) {
        current = Collections.singletonList(createNewTask());
      } else {
        if (node.getInputs().size() == 1) {
          Collection<Pot.Task.Builder> inputTasks = getTask(node2OpIdMapping.getOpOriginId(node.getInput(0)));
            current = Lists.newArrayList(inputTasks);
        } else {
          // Example: a join whose inputs live in M1 and M2 starts with [M2]; mergeTasks([M2],
          // [M1]) folds M2 into M1 and keeps [M1]. After the join operator is added,
          // updateTaskName turns M1 into J1.
          current = Lists.newArrayList(getTask(node2OpIdMapping.getOpOriginId(node.getInput(node.getInputs().size() - 1))));
          for (int i = 0; i < node.getInputs().size() - 1; i++) {
            Collection<Pot.Task.Builder> inputTasks = Lists.newArrayList(getTask(node2OpIdMapping.getOpOriginId(node.getInput(i))));
            current = mergeTasks(current, inputTasks);
          }
        }
      }
      // The builder is added to each task in turn; protobuf copies a builder's built message when
      // it is added to a repeated field, so each task holds its own copy.
      current.forEach(t -> {
        t.addOperatorTree(op);
        opId2TaskMap.put(opId, t);
      });
      opId2OpMap.put(opId, op);
      op2OpIdMap.put(op.build(), opId);

      // update task name, e.g.
      // names would be "M1", "M2", "R1", "R2", ...
      current.forEach(t -> updateTaskName(t, this));

      // A streamline read is linked by a data pipe from its input's operator. This runs only after
      // the read is registered, so both ends can be found in opId2TaskMap; the pipe is marked
      // partial when the read's shuffle mode is PARTIAL.
      if (!isLimit && node instanceof OdpsPhysicalStreamlineRead) {
        addDataPipe(node2OpIdMapping.getOpOriginId(node.getInput(0)), node2OpIdMapping.getOpOriginId(node),
          (((OdpsPhysicalStreamlineRead) node).getShuffleMode() == ShuffleMode.PARTIAL));
      }

      // A limit's node is already recorded against these tasks by its main operator, so it is not
      // added again.
      if (!isLimit) {
        current.forEach(t -> task2RelNodeMap.put(t, node));
      }
    }

    // FIXME: need refactoring, too hack
    // WARNING: renaming task would also change related pipes, need careful
    public static void updateTaskName(Pot.Task.Builder t, ConvertContext ctx) {
      // Picks a prefix from the task's operators while keeping the number. A conditional operator
      // gives "C" and a data source gives "M", and either one ends the scan. Any join gives "J". A
      // streamline read gives "R" unless a join was already seen. Example: M7 holding
      // [StreamlineRead, HashJoin] becomes R7 and then J7. The substring assumes a one-letter
      // prefix.
      String id = t.getId();
      // strip bias
      // M23 ==> 23
      String seq = id.substring(1);

      String newId = null;
      for (Pot.PhysicalOperator op : t.getOperatorTreeList()) {
        // FIXME: ideally we should use oneof to check, but now, it's ok
        if (op.hasConditional()) {
          newId = "C" + seq;
          break;
        } else if (op.hasDataSource()) {
          newId = "M" + seq;
          break;
        } else if (op.hasHashJoin() || op.hasMergeJoin() || op.hasShuffledHashJoin()) {
          newId = "J" + seq;
        } else if (op.hasStreamlineRead()) {
          if (newId == null) { // don't overwrite J
            newId = "R" + seq;
          }
        }
      }
      // When no operator matches, the id is left unchanged, so a task can keep its "M" prefix
      // without holding a data source.
      if (newId == null) {
        // it means all op type not in ["C", "M", "J", "R"], it's ok
        return;
      }
      if (newId.equals(id)) {
        return;
      }
      // Pipes and conditional candidates store tasks by id string, so both are rewritten to follow
      // the rename.
      t.setId(newId);
      ctx.updatePipes(id, newId);
      ctx.replaceCandidate(id, newId);
    }
    /**
     * build POT result
     * @return POT result
     */
    public Pot.ExecutionPlan buildPot() {
      // Schemas are cleaned before any task is copied into the plan. allTasks is refilled in place
      // because other maps refer to the same task builders.
      List<Pot.Task.Builder> allNewTasks = cleanSchemaEmptyColumns();
      allTasks.clear();
      allTasks.addAll(allNewTasks);
      Multimap<String, String> graph = HashMultimap.create();
      Multimap<String, String> reverseGraph = HashMultimap.create();
      // Every pipe goes into the plan, but only pipes whose mode reads as DATA become edges for
      // ordering, so dependent pipes never delay a task.
      for (Pot.TaskTree.Pipes.Builder pipe : pipes.getPipes()) {
        this.builder.getPotBuilder().addPipes(pipe.build());
        // Only built reference if it's Data mode
        if (pipe.getMode() == Pot.TaskTree.Pipes.Mode.DATA) {
          // Edges run from the producing task to the consuming task; the reverse graph gives each
          // task's producers.
          String from = pipe.getSource().getTaskId();
          String to = pipe.getDestination().getTaskId();
          graph.put(from, to);
          reverseGraph.put(to, from);
        }
      }
      // The ordering loop below finishes only when the graph has no cycle, so a cycle is reported
      // first.
      if (!DAGValidator.validate(graph)) {
        throw new RuntimeException("There is a cyclic dependency detected.");
      }

      /*
       * tasks are added in topo-sorted order
       */
      Set<Pot.Task.Builder> toAssign = Sets.newLinkedHashSet(allTasks);
      // Each pass scans the pending tasks in allTasks order, emits the first one with no pending
      // producer, and then restarts. Example: pending [J2, M1] with edge M1→J2: J2 waits, M1 is
      // emitted, and the next pass emits J2. Producer ids that match no pending task do not hold a
      // task back.
      while (!toAssign.isEmpty()) {
        Iterator<Pot.Task.Builder> itr = toAssign.iterator();
        while (itr.hasNext()) {
          Pot.Task.Builder t = itr.next();
          Collection<String> dependencies = reverseGraph.get(t.getId());
          Set<String> toAssignIds = Sets.newHashSet();
          toAssign.forEach(tx -> toAssignIds.add(tx.getId()));
          toAssignIds.removeAll(dependencies);
          // The set sizes are equal only when none of the task's producers is still pending.
          if (toAssignIds.size() == toAssign.size()) {
            // all dependency have been added to the pot
            itr.remove();
            this.builder.getPotBuilder().addTasks(t);
            break;
          }
        }
      }

      /**
       * add localMode to POT variable for display
       */
      if (odpsRelContext.isLocalMode()) {
        this.builder.setLocalMode(true);
      }

      /**
       * add origin sql properties to POT result
       */
      OptimizerConfig config = odpsRelContext.getConfig();
      // Every configuration entry that is not internal is copied into the plan's environment; keys
      // and values are cast to String.
      for (Map.Entry e : config.entrySet()) {
        String propertyName = (String) e.getKey();
        String propertyValue = (String) e.getValue();
        if (!MetaConfUtil.isInternalProperty(propertyName)) {
          this.builder.addEnvironment(Pot.ExecutionPlan.Environment.newBuilder()
              .setKey(propertyName).setValue(propertyValue).build());
        }
      }
      return this.builder.build();
    }

    /**
     * Remove every column whose reference has an empty from or an empty name
     * from the `Schema` of all operators.
     */
    private List<Pot.Task.Builder> cleanSchemaEmptyColumns() {
      // Each operator message is expected to set exactly one field, the concrete operator, as the
      // assert states. Reflection calls toBuilder, getSchema, setSchema and build on that field,
      // and drops columns whose reference has an empty from or an empty name. Operators without
      // these methods raise one of the caught exceptions and are kept as they are.
      List<Pot.Task.Builder> allNewTasks = Lists.newLinkedList();
      for (Pot.Task.Builder task: allTasks) {
        boolean opChanged = false;
        List<Pot.PhysicalOperator> allNewOps = Lists.newLinkedList();
        for (Pot.PhysicalOperator op: task.getOperatorTreeList()) {
          Map<Descriptors.FieldDescriptor, Object> allFields = op.getAllFields();
          assert (allFields.size() == 1);
          Map.Entry<Descriptors.FieldDescriptor, Object> entry = allFields.entrySet().iterator().next();

          // use reflection to remove all columns with empty column name.
          try {
            Object field = entry.getValue();
            Object builder = field.getClass().getMethod("toBuilder").invoke(field);
            SchemaProtos.Schema schema =
                  (SchemaProtos.Schema) builder.getClass().getMethod("getSchema").invoke(builder);
            List<SchemaProtos.Schema.Columns> filteredSchema = schema.getColumnsList()
                  .stream()
                  .filter(columns -> !columns.getReference().getFrom().equals("")
                                        && !columns.getReference().getName().equals(""))
                  .collect(Collectors.toList());
            // The operator is rebuilt only when at least one column was actually dropped.
            if (filteredSchema.size() != schema.getColumnsList().size()) {
              opChanged = true;
              SchemaProtos.Schema newSchema = SchemaProtos.Schema
                  .newBuilder()
                  .addAllColumns(filteredSchema)
                  .build();

              builder = builder.getClass().getMethod("setSchema", SchemaProtos.Schema.class).invoke(builder, newSchema);
              Object newFiled = builder.getClass().getMethod("build").invoke(builder);
              // setField replaces the operator's single field, leaving the rest of the operator
              // message as it was.
              op = op.toBuilder().setField(entry.getKey(), newFiled).build();
            }
            allNewOps.add(op);
          } catch (NoSuchMethodException ignored) {
            // ignored exception
            allNewOps.add(op);
          } catch (IllegalAccessException ignored) {
            // ignored exception
            allNewOps.add(op);
          } catch (InvocationTargetException ignored) {
            // ignored exception
            allNewOps.add(op);
          }
        }

        // The task builder itself is cleared and refilled, so the returned list holds the same
        // builder objects that allTasks held.
        if (opChanged) {
          allNewTasks.add(task.clearOperatorTree().addAllOperatorTree(allNewOps));
        } else {
          allNewTasks.add(task);
        }
      }
      return allNewTasks;
    }

    /**
     * Merge tasks
     */
    public Collection<Pot.Task.Builder> mergeTasks(Collection<Pot.Task.Builder> tasks1,
                                                   Collection<Pot.Task.Builder> tasks2) {
      // At least one side must hold a single task. That task ("merged") is folded into every task
      // on the other side ("hold"). When both sides hold one task, tasks1's task is absorbed into
      // tasks2's. Equal collections are returned unchanged, and so is hold when it already
      // contains merged.
      if (tasks1.equals(tasks2)) {
        return tasks1;
      }
      if (tasks1.size() > 1 && tasks2.size() > 1) {
        throw new IllegalStateException("Can't merge two task lists whose sizes are both larger than 1");
      }
      Collection<Pot.Task.Builder> hold;
      Pot.Task.Builder merged;
      if (tasks1.size() == 1) {
        hold = tasks2;
        merged = tasks1.iterator().next();
      } else {
        hold = tasks1;
        merged = tasks2.iterator().next();
      }
      for (Pot.Task.Builder h : hold) {
        if (h == merged) {
          // the same task
          return hold;
        }
      }
      // merge merged to hold, merged is to be deleted
      hold.forEach(h -> h.addAllOperatorTree(merged.getOperatorTreeList()));

      // update opid to task map
      List<Map.Entry<String, Pot.Task.Builder>> effected = opId2TaskMap.entries().stream()
          .filter(e -> e.getValue() == merged).collect(Collectors.toList());
      // might be concurrent modify exception when treating merge in here
      effected.forEach(e -> {
        // The op mappings of the absorbed task are redirected to every holding task, so each
        // operator keeps a home after merged is dropped.
        opId2TaskMap.remove(e.getKey(), e.getValue());
        hold.forEach(h -> opId2TaskMap.put(e.getKey(), h));
      });

      // update task to nodes, some tasks may not be mapped to a Relnode
      if (task2RelNodeMap.containsKey(merged)) {
        // The nodes are copied before the key is removed, since the removal is what drops the
        // absorbed task's node list.
        hold.forEach(h -> task2RelNodeMap.putAll(h, task2RelNodeMap.get(merged)));
        task2RelNodeMap.removeAll(merged);
      }

      // update pipe
      updatePipes(merged.getId(), hold.stream().map(h -> h.getId()).collect(Collectors.toList()));
      // The absorbed task is dropped from every record so that buildPot and the handlers never see
      // it.
      allTasks.remove(merged);
      taskId2TaskMap.values().removeIf(t -> t.equals(merged));
      // Renaming happens after the pipes have been moved to the holding ids, because
      // updateTaskName renames the ids inside the pipes again.
      hold.forEach(h -> updateTaskName(h, this));
      // Appending for the extra holding tasks has to happen before the in-place replacement below;
      // once replaceCandidate removes the old id, addDependentPipeToCandidate would find nothing
      // to append to.
      hold.stream().skip(1).forEach(h -> addDependentPipeToCandidate(merged.getId(), h.getId()));
      hold.stream().findFirst().ifPresent(h -> replaceCandidate(merged.getId(), h.getId()));
      return hold;
    }

    private void updatePipes(String oldTask, String newTask) {
      pipes.updatePipes(oldTask, newTask);
    }

    private void updatePipes(String oldTask, List<String> newTask) {
      pipes.updatePipes(oldTask, newTask);
    }

    /**
     * Returns the live multimap view; an unknown operator id gives an empty collection.
     */
    public Collection<Pot.Task.Builder> getTask(String opId) {
      return opId2TaskMap.get(opId);
    }

    public Pot.Task.Builder getSingleTask(String opId) {
      Collection<Pot.Task.Builder> candidate = getTask(opId);
      // Throws for zero tasks as well as for several, so callers can rely on exactly one.
      if (candidate.size() != 1) {
        throw new IllegalStateException("op " + opId + " mapping to more than 1 tasks: " + candidate);
      }
      return candidate.iterator().next();
    }

    public Pot.Task.Builder getSingleTask(RelNode node) {
      return getSingleTask(getNode2OpIdMapping().getOpOriginId(node));
    }

    public void setDdl(CreateTableAsProtos.DDL ddl) {
      this.builder.setDDL(ddl);
    }

    public boolean hasDdl() {
      return builder.hasDDL();
    }

    /**
     * Stores which input columns a node exposes; getSchemaColumn uses the list to translate
     * indices.
     */
    public void addColumnPruneInfo(RelNode node, ImmutableList<Integer> outputColumns) {
      columnPruneInfo.put(node, outputColumns);
    }

    public List<Integer> getColumnPruneInfo(RelNode node) {
      return columnPruneInfo.get(node);
    }

    public void removeColumnPruneInfo(RelNode node) {
      columnPruneInfo.remove(node);
    }

    /**
     * Marks a pass-through Project. The same set is read by NodeIdMapping, so op ids for this node
     * resolve through its input from now on.
     */
    public void addMarkRemoveRelNode(RelNode relNode) {
      markRemoveRelNode.add(relNode);
    }

    public boolean markRemoveRelNode(RelNode relNode) {
      return markRemoveRelNode.contains(relNode);
    }

    public void removeMarkRemoveRelNode(RelNode relNode) {
      markRemoveRelNode.remove(relNode);
    }

  }

  /**
   * Maps plan node classes to conversion functions and to the type names used in operator ids.
   * Both scan types share "TableScan" and therefore one counter. Lookups walk up superclasses, so
   * subclasses of Project, Filter, Union and the others match their base entry.
   */
  enum SupportedRelType {
    // scan
    TABLESCAN(OdpsPhysicalTableScan.class, new TableScanToPot(), "TableScan"),
    LTABLESCAN(OdpsPhysicalLocalTableScan.class, new LocalTableScanToPot(), "TableScan"),

    PROJECT(Project.class          , new ProjectToPot(), "Project"),
    TABLESINK(TableSink.class      , new TableSinkToPot(), "TableSink"),
    FILTER(Filter.class            , new FilterToPot(), "Filter"),
    UNIONALL(Union.class           , new UnionAllToPot(), "UnionAll"),
    WINDOW(OdpsPhysicalWindow.class, new WindowToPot(), "Window"),
    TABLEFUNCTIONSCAN(OdpsPhysicalTableScanFunctionScan.class,
                      new TableFunctionScanToPot(), "TableFunctionScan"),
    STREAMLINEWRITE(OdpsPhysicalStreamlineWrite.class, new StreamLineWriteToPot(), "StreamLineWrite"),
    STREAMLINEREAD(OdpsPhysicalStreamlineRead.class, new StreamLineReadToPot(), "StreamLineRead"),

    // Join
    HASHJOIN(OdpsPhysicalHashJoin.class, new HashJoinToPot(), "HashJoin"),
    MERGEJOIN(OdpsPhysicalMergeJoin.class, new MergeJoinToPot(), "MergeJoin"),

    // aggregate
    HASHAGGREGATE(OdpsPhysicalHashAggregate.class, new HashAggregateToPot(), "HashAgg"),
    SORTEDAGGREGATE(OdpsPhysicalSortedAggregate.class, new SortedAggregateToPot(), "SortedAgg"),
    
    //sort
    SORT(OdpsPhysicalSort.class                    , new SortToPot(), "Sort"),

    // values
    VALUES(OdpsPhysicalValues.class                , new ValuesToPot(), "Values"),

    // meta collector and meta sink
    METACOLLECTOR(OdpsPhysicalMetaCollector.class  , new MetaCollectorToPot(), "MetaCollector"),
    METASINK(OdpsPhysicalMetaSink.class            , new MetaSinkToPot(), "MetaSink"),

    // user defined operator
    USERDEFINEDHASHJOIN(OdpsPhysicalUserDefinedHashJoin.class,
                        new UserDefinedHashJoinToPot(),  "UserDefinedHashJoin"),
    USERDEFINEDMERGEJOIN(OdpsPhysicalUserDefinedMergeJoin.class,
                        new UserDefineMergeJoinToPot(), "UserDefinedMergeJoin"),
    ADHOCSINK(OdpsPhysicalAdhocSink.class,
                        new AdhocSinkToPot(),"AdhocSink"),
    CONDITIONALMAPJOIN(OdpsPhysicalConditionalMapJoin.class,
                        new ConditionalMapJoinToPot(), "ConditionalMapJoin"),
    TREEAGGREGATE(OdpsPhysicalConditionalTreeAggregate.class,
                        new TreeAggregateToPot(), "TreeAggregate"),
    LSTABLESCAN(PhysicalQueryableTableScan.class, new QueryableTableScanToPot(), "LSTableScan"),

    // optimized plan use
    SPOOL(Spool.class, new SpoolToPot(), "n/a"),

    MATERIALIZE(OdpsPhysicalMaterialize.class, new MaterializeToPot(), "Materialize"),

    BUFFER(OdpsPhysicalBufferOperator.class, new BufferOperatorToPot(), "BufferOperator"),

    EXPAND(OdpsPhysicalExpand.class, new ExpandToPot(), "Expand"),
    ;

    /**
     * The key used for the class lookups; ImmutableMap.Builder would fail at class initialisation
     * if two constants used the same class.
     */
    private final Class<? extends RelNode> clz;
    private final ConvertFunction function;

    /**
     * The type name that generateOpId uses, with a numeric suffix, as an operator id.
     */
    private final String name;
    private static Map<Class<? extends RelNode>, SupportedRelType> dict;
    private static Map<Class<? extends RelNode>, String> dictName;

    static {
      // Runs after all the constants have been constructed, so values() is complete when the two
      // lookup maps are built.
      ImmutableMap.Builder<Class<? extends RelNode>, SupportedRelType> builder = ImmutableMap.builder();
      for (SupportedRelType areaCode : SupportedRelType.values()) {
        builder.put(areaCode.clz, areaCode);
      }
      dict = builder.build();
      ImmutableMap.Builder<Class<? extends RelNode>, String> builder1 = ImmutableMap.builder();
      for (SupportedRelType node : SupportedRelType.values()) {
        builder1.put(node.clz, node.name);
      }
      dictName = builder1.build();
    }

    SupportedRelType(Class<? extends RelNode> clz, ConvertFunction function, String name) {
      this.clz = clz;
      this.function = function;
      this.name = name;
    }

    /**
     * Start with the given class and iteratively look for super classes.
     *
     * When we get a null, return null.
     */
    public static SupportedRelType get(Class<? extends RelNode> clz) {
      // Walks the superclass chain only, not interfaces. Example: a Project subclass with no entry
      // of its own resolves to PROJECT. The method returns null when nothing in the chain is
      // registered.
      Class<?> c = clz;
      while (c != null) {
        SupportedRelType type = dict.get(c);
        if (type != null) {
          return type;
        }
        c = c.getSuperclass();
      }
      return null;
    }

    /**
     * This one is only use to gather RelNode name, and use for the name of Task
     * NOT TO CONVERT
     */
    private static String getRelNodeName(Class<? extends RelNode> clz) {
      Class<?> c = clz;
      while (c != null) {
        String retName = dictName.get(c);
        if (retName != null) {
          return retName;
        }
        c = c.getSuperclass();
      }
      // Any class outside the table is still given an id, under this shared name.
      return "INTER";
    }
  }

  private PotConverter() {}

  /**
   * Visits in post-order, so every input has an operator id and tasks before its parent's
   * conversion function runs. The visited set makes a node shared by several parents convert only
   * once.
   */
  static class PotBuildRelVisitor extends RelVisitor {

    private ConvertContext ctx;

    /**
     * Nodes whose conversion function has already run.
     */
    protected Set<RelNode> visited = new HashSet<>();

    PotBuildRelVisitor(ConvertContext ctx) {
      this.ctx = ctx;
    }

    @Override
    public RelNode go(
      RelNode root) {
      // Records the root for getRoot before the walk begins.
      this.ctx.root = root;
      return super.go(root);
    }

    @Override
    public void visit(RelNode node, int ordinal, RelNode parent) {
      assert node != null : "Visiting null";
      assert RelTraitSetUtil.validRelTraitSet(node.getTraitSet());
      // The second parent of a shared node skips both the conversion and the prune analysis.
      if (visited.contains(node)) {
        return;
      }

      // Runs before the children are visited, so a child's conversion already sees the prune info
      // and the removal mark set by its Project parent.
      generateColumnPruneInfo(node, parent);

      // visiting the input of children
      super.visit(node, ordinal, parent);
      // The virtual root's inputs are converted, but the root itself gets no operator.
      if (node instanceof VirtualRoot) {
        return;
      }
      SupportedRelType rel = SupportedRelType.get(node.getClass());
      if (rel == null) {
        throw new UnsupportedOperationException("Unsupported Operation:" + node);
      }
      // Only now is the node marked visited, so a failure in the function leaves it unmarked.
      rel.function.apply(node, ordinal, parent, this.ctx);
      visited.add(node);
    }

    /**
     * Records column pruning for a Project that sits directly on a streamline read, a streamline
     * write, a filter or a multi-join, unless its parent is a merge join with a non-negative probe
     * candidate.
     */
    private void generateColumnPruneInfo(RelNode node, RelNode parent) {
      if (node instanceof Project) {
        Project project = (Project) node;

        // keep the project under a merge join that has a probe candidate
        if (parent instanceof OdpsPhysicalMergeJoin
                && ((OdpsPhysicalMergeJoin) parent).getProbeCandidate() >= 0) {
          return;
        }

        if (!(project.getInput() instanceof OdpsPhysicalStreamlineRead)
                && !(project.getInput() instanceof OdpsPhysicalStreamlineWrite)
                && !(project.getInput() instanceof Filter)
                && !(project.getInput() instanceof OdpsMultiJoin)) {
          return;
        }

        if (project.getInput() instanceof OdpsPhysicalConditionalMapJoin) {
          return;
        }

        // Pruning applies only when the Project uses fewer distinct columns than its input has,
        // and the input has exactly one parent, so no other consumer loses columns. Example: a
        // five-column input with refs [3, 1] gets prune info [3, 1].
        ImmutableList<Integer> projectRefs = getProjectRefs(project);
        if (project.getInput().getRowType().getFieldCount() > projectRefs.size()) {
          // Without a parent mapping the input's consumers cannot be counted, so no pruning is
          // done.
          if (ctx.getNode2ParentMapping() != null && ctx.getNode2ParentMapping().getParents(project.getInput()).size() == 1) {
            // Only a pure column pick that keeps names is dropped; other Projects keep their
            // operator but still record pruning on their input.
            if (isNaiveProject(project)) {
              ctx.addMarkRemoveRelNode(project);
            }
            ctx.addColumnPruneInfo(((Project) node).getInput(), projectRefs);
          }
        }
      }
    }

    // check if every projected expression is an input column kept under its input name
    public boolean isNaiveProject(Project node) {
      // Example: over input (a, b, c), the Project [$2 AS c, $0 AS a] qualifies, while [$0 AS x]
      // and [$0 + 1] do not. An empty Project list qualifies.
      for (int i = 0; i < node.getProjects().size(); i ++) {
        RexNode rexNode = node.getProjects().get(i);
        if (!(rexNode instanceof RexInputRef)) {
          return false;
        }
        RexInputRef inputRef = (RexInputRef) rexNode;
        String inputFieldName = node.getInput().getRowType().getFieldNames().get(inputRef.getIndex());
        String projectFieldName = node.getRowType().getFieldNames().get(i);
        if (!projectFieldName.equals(inputFieldName)) {
          return false;
        }
      }
      return true;
    }

    /**
     * Collects distinct input indices in first-use order. InputFinder.bits yields each
     * expression's indices in ascending order, so [$3 + $1, $1, $0] gives [1, 3, 0].
     */
    public ImmutableList<Integer> getProjectRefs(Project project) {
      ImmutableList.Builder<Integer> inputRefs = ImmutableList.builder();
      Set<Integer> inputRefSet = Sets.newHashSet();
      for (RexNode rexNode : project.getProjects()) {
        for (Integer inputRef : RelOptUtil.InputFinder.bits(rexNode)) {
          if (inputRefSet.contains(inputRef)) {
            continue;
          }
          inputRefSet.add(inputRef);
          inputRefs.add(inputRef);
        }
      }

      return inputRefs.build();
    }
  }

  /**
   * Follows only the first-input chain below the root and reports true when a local table scan is
   * found on it. A virtual root always gives false.
   */
  private static boolean isLocalMode(RelNode root) {
    if (root instanceof VirtualRoot) {
      return false;
    }
    do {
      root = root.getInput(0);
      if (root instanceof OdpsPhysicalLocalTableScan) {
        return true;
      }
    } while (root.getInputs() != null && root.getInputs().size() > 0);
    return false;
  }

  /**
   * Applies the rewrite passes in a fixed order: spool replacement when enabled, the combined
   * rewriters, the aggregate rewriter for EXECUTIONENGINE or HYBRID runtime mode, subtree merge
   * unless in local mode or disabled, merge-join degeneration, the local-store aggregation
   * visitor, shuffle-removal bookkeeping, the freeride planner when enabled, and the meta
   * collector when clustering is enforced.
   */
  public static RelNode transform(RelNode plan) {
    assert plan != null;
    if (LOG.isDebugEnabled()) {
      LOG.debug("plan: " + OdpsRelOptUtils.printRelTree(plan));
    }
    if (OdpsRelContext.getInstance(plan.getCluster()).getConfig().enableSpool()) {
      SpoolRemoveReplacer replacer = new SpoolRemoveReplacer();
      plan = replacer.go(plan);
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("After spoolRemoveReplacer: " + OdpsRelOptUtils.printRelTree(plan));
    }
    // some transformations
    Rewriter rewriter = Rewriters.of(
      Rewriters.of(RewriteDispatchers.NONPROJECT_AGGREGATE),
      Rewriters.of(RewriteDispatchers.UNION_NONPROJECT),
      Rewriters.of(RewriteDispatchers.NONPROJECT_UNIONROOT),
      Rewriters.of(RewriteDispatchers.TREE_AGGREGATION),
      Rewriters.of(RewriteDispatchers.ADHOCSINK_PROJECT),
      Rewriters.of(RewriteDispatchers.NONSCHEMA_JOIN)
    );

    // Everything after this point works on the rewritten root; plan keeps the tree that went into
    // the rewriters.
    RelNode root = rewriter.rewrite(plan);
    if (LOG.isDebugEnabled()) {
      LOG.debug("After rewriters: " + OdpsRelOptUtils.printRelTree(root));
    }
    LOG.info("Rewriters finished.");

    OdpsRelContext odpsRelContext = OdpsRelContext.getInstance(root.getCluster());
    String subtreeMerge = odpsRelContext.getConfig().get("odps.optimizer.cbo.subtree.merge");
    String runtimeMode = odpsRelContext.getConfig().get("odps.sql.runtime.mode");

    // The aggregate rewriter's return value is ignored, so it is expected to change the tree in
    // place.
    if ("EXECUTIONENGINE".equalsIgnoreCase(runtimeMode) || "HYBRID".equalsIgnoreCase(runtimeMode)) {
      new AggregateRewriter().go(root);
      LOG.info("Aggregate rewriter finished.");
      if (LOG.isDebugEnabled()) {
        LOG.debug("After aggregate rewriter: " + OdpsRelOptUtils.printRelTree(root));
      }
    }

    // Local mode is checked on plan, the tree after spool replacement but before the rewriters.
    // Subtree merge is skipped only when the setting is literally "false".
    if (isLocalMode(plan)) {
      LOG.info("Disable subtree merge, local mode");
    } else if ("false".equalsIgnoreCase(subtreeMerge)) {
      LOG.info("Disable subtree merge");
    } else {
      root = SubtreeMergeTransformer.go(root, odpsRelContext.getConfig());
      LOG.info("Subtree merge finished.");
    }
    // Runs after subtree merge and before the local-store aggregation pass.
    root = MergeJoinDegenerator.rewrite(root);
    // convert aggregation into localstore if possible
    new AggregateIntoLSVisitor().go(root);
    // The result is written into the shared configuration, where later steps, including buildPot's
    // environment copy, can read it; the count is added only when its counter is enabled.
    if (ShuffleRemoveDetector.isShuffleRemoved(root)) {
      odpsRelContext.getConfig().set("odps.optimizer.shuffle.remove.applied", true);
      if (odpsRelContext.getConfig().enableShuffleRemoveCounter()) {
        odpsRelContext.getConfig().set("odps.optimizer.shuffle.remove.count",
                                       String.valueOf(ShuffleRemoveDetector.shuffleRemoveCount(root)));
      }
    }
    // The freeride planner runs only when this setting is literally "true", ignoring case.
    String enableFreeride = odpsRelContext.getConfig().get("odps.optimizer.stat.collect.auto");
    if ("true".equalsIgnoreCase(enableFreeride)) {
      LOG.info("Freeride enabled.");
      FreeridePlanner freeridePlanner = new FreeridePlanner(root.getCluster());
      root = freeridePlanner.plan(root);
    }
    if (odpsRelContext.getConfig().getEnforceClustering()) {
      root = MetaCollectorTransformer.go(root);
    }
    return root;
  }

  /**
   * Builds the parent mapping first because column pruning needs each node's parent count. It then
   * converts the tree, amends tree-aggregate pipes, raises any pending data version exception, and
   * runs the handlers in the listed order over the finished context.
   */
  public static ConvertContext getConvertContext(RelNode root) {
    OdpsRelContext odpsRelContext = OdpsRelContext.getInstance(root.getCluster());

    OdpsRelOptUtils.RelNode2ParentMapping relNode2ParentMapping = new OdpsRelOptUtils.RelNode2ParentMapping();
    relNode2ParentMapping.go(root);

    PotConverter.ConvertContext ctx = new ConvertContext(odpsRelContext, relNode2ParentMapping);
    RelVisitor visitor = new PotBuildRelVisitor(ctx);
    visitor.go(root);
    // Runs after the whole walk, so every task and pipe it may need already exists.
    TreeAggregateBuilder.tryAmendRecursiveSufflePipes(ctx);

    // check if there is any data version exception that need to throw
    odpsRelContext.getDataVersionExceptionManager().doThrow();

    // Every surviving task should have been produced by at least one node; merges move node lists,
    // so this still holds after merging.
    assert ctx.getTask2RelNode().keySet().size() == ctx.getAllTasks().size();

    // The handlers run after the plan has been converted and before any caller builds the plan, so
    // their changes to the context reach the output.
    MultiHandler.of(
      TaskIdHandler.INSTANCE,
      UserSettingHandler.INSTANCE,
      TaskSignatureHandler.INSTANCE,
      new HBOHandler(),
      MapParallelismHandler.INSTANCE,
      DynamicParallelismHandler.INSTANCE,
      AutoMapJoinHandler.INSTANCE,
      EnforcedParallelismHandler.INSTANCE,
      CpuHandler.INSTANCE,
      MemoryHandler.INSTANCE
    ).execute(ctx);

    return ctx;
  }

  /**
   * Called once per supported node after all its inputs, with the parent and ordinal passed on
   * from the visitor; implementations register their output through the ConvertContext.
   */
  interface ConvertFunction<T extends RelNode> {
    void apply(T node, int ordinal, RelNode parent, ConvertContext ctx);
  }
}
