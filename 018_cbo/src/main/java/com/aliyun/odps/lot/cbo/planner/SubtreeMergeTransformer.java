/*
 * Finds equal subtrees in a physical operator plan, shares them, and then divides the plan into
 * runtime tasks. transform runs five steps in order. SignatureGenerator gives every node an
 * integer signature. EquivalentRewriter uses those shared maps to point later duplicates at the
 * first one visited, and to widen table scans that can be merged. An optional union split follows.
 * RuntimeTaskRewriter then assigns operators to tasks that are split at streamline writes and
 * clones shared subtrees that would make the task graph cyclic. Last, ProjectRemoveRewriter
 * narrows scans under pure column projects and drops identity projects.
 */
package com.aliyun.odps.lot.cbo.planner;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.core.Spool;
import com.aliyun.odps.lot.cbo.rel.core.VirtualRoot;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalBufferOperator;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalConditionalMapJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalFilter;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalIdentifier;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalProject;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineRead;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalTableScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalUnion;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalValues;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalVirtualNode;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.aliyun.odps.lot.cbo.utils.DAGValidator;
import com.aliyun.odps.lot.cbo.utils.DotPrinter;
import com.aliyun.odps.lot.cbo.utils.OperatorCycleBreaker;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelVisitor;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.mapping.Mappings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stateless apart from the optimizer config. Every call to transform builds fresh visitors, so one
 * instance can be reused for several plans.
 */
public class SubtreeMergeTransformer implements Transformer {
  private static final Log LOG = LogFactory
      .getLog(SubtreeMergeTransformer.class);

  /**
   * Read for the union split flag, the buffer operator flag and the conditional map join limits.
   */
  private final OptimizerConfig config;

  public SubtreeMergeTransformer(OptimizerConfig config) {
    this.config = config;
  }

  /**
   * Post-order visitor that gives each node an integer signature. The running hashCode field
   * carries over from one visit to the next. A table scan or values leaf resets it to its own
   * signature, and every other identifier node XORs its signature into whatever value the most
   * recently finished subtree left. For example, a scan with signature 5 under a filter with
   * signature 3 gives the scan 5 and the filter 5 ^ 3 = 6.
   */
  private static class SignatureGenerator extends RelVisitor {

    /**
     * Node to signature. A node reached through several parents is visited again each time, but it
     * gets the same value.
     */
    HashMap<RelNode, Integer> rel2Signature = Maps.newHashMap();

    /**
     * Signature to nodes in post-order. Nodes with equal signatures land in one list, and a node
     * reached twice is appended twice.
     */
    ListMultimap<Integer, RelNode> signature2Rel = ArrayListMultimap.create();

    private int hashCode;

    @Override
    public void visit(RelNode node, int ordinal, RelNode parent) {
      // Children go first, so the running value already reflects the subtree below when this node
      // folds in its own signature.
      super.visit(node, ordinal, parent);
      if (node instanceof OdpsPhysicalTableScan
          || node instanceof OdpsPhysicalValues) {
        // Leaves restart the chain, so a subtree's value depends on the last leaf visited and the
        // nodes above it.
        hashCode = ((OdpsPhysicalIdentifier) node).getSignature(false);
      } else if (node instanceof OdpsPhysicalIdentifier) {
        hashCode ^= ((OdpsPhysicalIdentifier) node).getSignature(false);
      } else {
        assert false;
      }

      signature2Rel.put(hashCode, node);
      rel2Signature.put(node, hashCode);
    }
  }

  /**
   * Shares equivalent subtrees using the signature maps. A node counts as a candidate only after
   * it has been fully processed and added to visitedRelNodes. A later node with the same signature
   * therefore has its parent redirected to the earlier one. Table scans that can merge but differ
   * in columns, traits or sorted predicates are instead replaced by one wider scan, with a project
   * on each side that restores the old row shape.
   */
  private static class EquivalentRewriter extends InputReplacerVisitor {

    private final HashMap<RelNode, Integer> rel2Signature;

    private final ListMultimap<Integer, RelNode> signature2Rel;

    /**
     * Parent links are needed to rewire every consumer of a candidate scan once it is replaced by
     * a merged scan.
     */
    private OdpsRelOptUtils.RelNode2ParentMapping relNode2ParentMapping =
        new OdpsRelOptUtils.RelNode2ParentMapping();

    /**
     * Nodes whose rewrite attempt found nothing to share. Only these can serve as the
     * representative for a later equal node.
     */
    private Set<RelNode> visitedRelNodes = new HashSet<>();

    public EquivalentRewriter(HashMap<RelNode, Integer> rel2Signature, ListMultimap<Integer, RelNode> signature2Rel) {
      this.rel2Signature = rel2Signature;
      this.signature2Rel = signature2Rel;
    }

    @Override
    public RelNode go(RelNode root) {
      // The parent mapping must exist before traversal, because rewrite reads parents while the
      // tree is being changed.
      relNode2ParentMapping.go(root);
      return super.go(root);
    }

    /**
     * Builds a table that covers the union of both scans' projected columns. Both tables are
     * transformed to that column list, and their sorted column predicates are then merged. For
     * example, projects [0, 2] and [1, 2] give [0, 1, 2]. The node's table receives the merge when
     * it is clustered and the candidate is either not clustered or sorted in a way the node's
     * first collation satisfies. Otherwise the candidate's table receives it.
     */
    private OdpsRelOptTable mergeOdpsRelOptTable(TableScan node,
                                                 TableScan candidate) {
      RexBuilder rexBuilder = node.getCluster().getRexBuilder();
      OdpsRelOptTable nodeOptTbl = (OdpsRelOptTable) node.getTable();
      OdpsRelOptTable candidateOptTbl = (OdpsRelOptTable) candidate.getTable();
      // The bit set removes duplicate column ids and returns them in ascending order.
      List<Integer> newProjects = ImmutableBitSet.builder()
                                                 .addAll(nodeOptTbl.getProjects())
                                                 .addAll(candidateOptTbl.getProjects())
                                                 .build()
                                                 .asList();

      // A table counts as clustered when its distribution type is anything other than ANY.
      boolean t1Clustering = nodeOptTbl.getDistribution().getType() != RelDistribution.Type.ANY;
      boolean t2Clustering = candidateOptTbl.getDistribution().getType() != RelDistribution.Type.ANY;

      OdpsRelOptTable t1 = (OdpsRelOptTable) nodeOptTbl.transform(newProjects, rexBuilder);
      OdpsRelOptTable t2 = (OdpsRelOptTable) candidateOptTbl.transform(newProjects, rexBuilder);

      OdpsRelOptTable merged;

      // Because of short-circuiting, both collation lists are read only when both tables are
      // clustered, and each must then have at least one entry.
      if (t1Clustering && (!t2Clustering
                           || nodeOptTbl.getCollationList().get(0).satisfies(candidateOptTbl.getCollationList().get(0)))) {
        merged = t1.mergeSortedColumnPred(t2, rexBuilder);
      } else {
        merged = t2.mergeSortedColumnPred(t1, rexBuilder);
      }
      return merged;
    }

    /**
     * Builds a project over the merged scan that yields exactly the columns the old scan exposed.
     * When the old scan's consumer is a project of plain input refs, that project is folded in.
     * Its refs are translated through the old scan's column list, its field names are kept, and
     * the returned flag is true so the caller replaces the consumer project itself. For example,
     * old scan columns [3, 5] and merged scan columns [1, 3, 5] turn a consumer ref $1 into table
     * column 5 and then into $2.
     */
    private Pair<Boolean, RelNode> createProject(OdpsPhysicalTableScan newTableScan,
                                                 OdpsPhysicalTableScan oldTableScan,
                                                 RelNode parentOfCandidate) {
      Boolean mergedWithProject = false;
      List<Integer> projects = null;
      List<String> names = null;

      if (parentOfCandidate != null && parentOfCandidate instanceof OdpsPhysicalProject) {
        projects = Lists.newArrayList();
        names = Lists.newArrayList();
        for (int i = 0; i < ((Project) parentOfCandidate).getProjects().size(); i++) {
          RexNode expr = ((Project) parentOfCandidate).getProjects().get(i);
          // Any computed expression stops the folding, and the old scan's full column list is used
          // instead.
          if (!(expr instanceof RexInputRef)) {
            projects = null;
            names = null;
            break;
          }

          int referIndex = ((RexInputRef) expr).getIndex();
          projects.add(((OdpsRelOptTable) oldTableScan.getTable()).getProjects().get(referIndex));
          names.add(parentOfCandidate.getRowType().getFieldNames().get(i));
        }
      }
      if (projects == null) {
        projects = ((OdpsRelOptTable) oldTableScan.getTable()).getProjects();
        names = oldTableScan.getRowType().getFieldNames();
      } else {
        mergedWithProject = true;
      }

      RexBuilder rexBuilder = oldTableScan.getCluster()
                                          .getRexBuilder();

      ImmutableList.Builder<RexNode> builder = ImmutableList.builder();
      for (Integer i : projects) {
        // Maps a table column id to its position in the merged scan's column list. That list is
        // built from the union of both scans, so the old scan's columns are expected to appear in
        // it.
        int indexOfPrj = ((OdpsRelOptTable) newTableScan.getTable()).getProjects().indexOf(i);

        builder.add(rexBuilder.makeInputRef(newTableScan.getTable().getRowType().getFieldList().get(indexOfPrj).getType(),
                                            indexOfPrj));
      }
      List<RexNode> exprs = builder.build();
      RelNode prj = OdpsPhysicalProject.create(newTableScan, exprs,
                                               RexUtil.createStructType(oldTableScan.getCluster().getTypeFactory(),
                                                                        exprs,
                                                                        names,
                                                                        null));
      if (LOG.isDebugEnabled()) {
        LOG.debug("Create Project2(" + prj + ") of TableScan(" + newTableScan + ")");
      }

      return Pair.of(mergedWithProject, prj);
    }

    /**
     * Returns true when node was handled by sharing, so visit does not descend into it. It acts
     * only when node's signature group holds more than one node including node itself, and it
     * tries candidates in group order. Scan pairs that canMerge are either shared outright, when
     * the column digest, traits and sorted predicate digest all match, or merged into a new wider
     * scan. Other nodes are shared when isIdentical accepts an earlier candidate. It returns false
     * when no candidate matched.
     */
    private boolean rewrite(RelNode node, RelNode parent) {
      Integer key = rel2Signature.get(node);
      if (key != null && signature2Rel.get(key) != null
          && signature2Rel.get(key).contains(node)
          && signature2Rel.get(key).size() > 1) {
        List<RelNode> values = signature2Rel.get(key);
        for (RelNode candidate : values) {
          // Skipping unfinished candidates keeps the first fully processed node as the
          // representative for its group.
          if ( !visitedRelNodes.contains(candidate) ) {
            continue;
          }
          if (node instanceof OdpsPhysicalTableScan) {
            if (candidate instanceof OdpsPhysicalTableScan
                && node.getTable() instanceof OdpsRelOptTable
                && candidate.getTable() instanceof OdpsRelOptTable) {
              OdpsRelOptTable tbl = (OdpsRelOptTable) node.getTable();
              OdpsRelOptTable relTbl = (OdpsRelOptTable) candidate.getTable();
              if (tbl.canMerge(relTbl)) {
                if (tbl.getDigestOfColumn()
                       .equals(relTbl.getDigestOfColumn())
                    && node.getTraitSet().equals(candidate.getTraitSet())
                    && tbl.getDigestOfSortedColPredicate().equals(
                    relTbl.getDigestOfSortedColPredicate())) {
                  // The parent now reads the earlier scan, and node's copy of the scan drops out
                  // of this path.
                  replaceInput(parent, node, candidate, relNode2ParentMapping);
                } else {
                  OdpsPhysicalTableScan tableScan = (OdpsPhysicalTableScan) node;
                  OdpsPhysicalTableScan candidateTableScan = (OdpsPhysicalTableScan) candidate;
                  OdpsPhysicalTableScan newTableScan = OdpsPhysicalTableScan.create(candidateTableScan
                      .getCluster(),
                                                                                    mergeOdpsRelOptTable(tableScan, candidateTableScan));

                  // A candidate with no recorded parents is handled through a null entry. The
                  // null-tolerant replaceInput then rewires nothing, and the project is only
                  // registered.
                  List<RelNode> parentsOfCandidateTableScan = Lists.newArrayList();
                  if (relNode2ParentMapping.getParents(candidateTableScan) == null) {
                    parentsOfCandidateTableScan.add(null);
                  } else {
                    parentsOfCandidateTableScan.addAll(
                        relNode2ParentMapping.getParents(candidateTableScan)
                    );
                  }

                  for (RelNode parentOfCandidate : parentsOfCandidateTableScan) {
                    Pair<Boolean, RelNode> prjOfCandidate =
                        createProject(newTableScan, candidateTableScan, parentOfCandidate);

                    // The consumer project was folded into the new project, so that project is
                    // swapped in under the consumer's own parents.
                    if (prjOfCandidate.getKey()) {
                      replaceInput(relNode2ParentMapping.getParents(parentOfCandidate),
                                   parentOfCandidate, prjOfCandidate.getValue());
                    } else {
                      replaceInput(
                          parentOfCandidate,
                          candidateTableScan,
                          prjOfCandidate.getValue(),
                          relNode2ParentMapping);
                    }
                    // Recording the new project as a parent lets later merges in the same group
                    // rewire it as well.
                    relNode2ParentMapping.addParent(newTableScan, prjOfCandidate.getValue());
                  }

                  // Node's side passes a null consumer, so it never folds a project and keeps its
                  // full column list.
                  Pair<Boolean, RelNode> prjOfNode =
                      createProject(newTableScan, tableScan, null);
                  relNode2ParentMapping.addParent(newTableScan, prjOfNode.getValue());
                  replaceInput(parent, tableScan, prjOfNode.getValue(), relNode2ParentMapping);

                  // The group now points at the merged scan, which counts as visited. Later scans
                  // with this signature are therefore compared against the wider scan.
                  signature2Rel.get(key).remove(candidateTableScan);
                  signature2Rel.get(key).add(newTableScan);
                  rel2Signature.put(newTableScan, key);
                  visitedRelNodes.remove(candidateTableScan);
                  visitedRelNodes.add(newTableScan);
                }
                // Returned whenever canMerge accepted, whether the scan was shared or merged.
                return true;
              }
            }
          } else if (candidate == node) {
            // The node itself was already finished through another parent, so nothing changes.
            return true;
          } else if (((OdpsPhysicalIdentifier) node).isIdentical(candidate)) {
            replaceInput(parent, node, candidate, relNode2ParentMapping);
            return true;
          }
        }

      }
      return false;
    }

    /**
     * The root has no parent, so a null node is ignored instead of being passed on.
     */
    @Override
    public void replaceInput(
        RelNode node,
        RelNode oldInput,
        RelNode newInput, OdpsRelOptUtils.RelNode2ParentMapping relNode2ParentMapping) {
      if (node != null) {
        super.replaceInput(node, oldInput, newInput, relNode2ParentMapping);
      }
    }

    /**
     * Null stands for a node without recorded parents, which gives a no-op call. The list is
     * copied because replacing inputs updates the same mapping this list comes from.
     */
    private void replaceInput(List<RelNode> nodes, RelNode oldInput, RelNode newInput) {
      if (nodes == null) {
        RelNode root = null;
        replaceInput(root, oldInput, newInput, relNode2ParentMapping);
      } else {
        for (RelNode node : ImmutableList.copyOf(nodes)) {
          replaceInput(node, oldInput, newInput, relNode2ParentMapping);
        }
      }
    }

    @Override
    public void visit(RelNode node, int ordinal, RelNode parent) {
      // An earlier rewrite may already have swapped this input at the same ordinal. The stale node
      // is then no longer reachable here and is skipped.
      if (parent != null && parent.getInput(ordinal) != node) {
        return;
      }

      // The first try shares the whole subtree without descending. The second runs after the
      // children were rewritten. Only a node that still matches nothing is marked visited and
      // becomes a candidate for later nodes.
      if (!rewrite(node, parent)) {
        super.visit(node, ordinal, parent);
        if (!rewrite(node, parent)) {
          visitedRelNodes.add(node);
        }
      }
    }

    @Override
    public String getActionName() {
      return getClass().getSimpleName();
    }
  }

  /**
   * Assigns every operator to a Task during a depth-first walk that uses a stack of tasks. A
   * streamline write opens a new task for its subtree, which becomes a pre task of the enclosing
   * one. When a node is reached again, the walk reuses the first copy whose task can absorb the
   * current task without a cycle in the task graph. If none can, it clones the subtree and visits
   * the clone as new.
   */
  private static class RuntimeTaskRewriter extends InputReplacerVisitor {

    /**
     * Nodes already placed in a task. Reaching one again triggers the reuse or clone path.
     */
    private Set<RelNode> visitedSet = Sets.newLinkedHashSet();

    /**
     * Original node to a list that starts with itself and is followed by its clones, in creation
     * order.
     */
    private Map<RelNode, List<RelNode>> copyMapping = Maps.newLinkedHashMap();

    private Map<RelNode, Task> op2Task = Maps.newLinkedHashMap();

    /**
     * The top of the stack is the current task. A task is pushed for each root child or streamline
     * write and popped after a write's subtree.
     */
    private Stack<Task> taskStack = new Stack<>();

    /**
     * Live tasks. A task merged into another is removed, and the others' edges are redirected.
     */
    private Set<Task> allTask = Sets.newLinkedHashSet();

    private final boolean injectBufferOperator;

    /**
     * A value above zero enables the per-task conditional map join check. getCmjMaxNum passes -1
     * when conditional map joins are off.
     */
    private final int maxCmjInTask;

    public RuntimeTaskRewriter(boolean injectBufferOperator, int maxCmjInTask) {
      this.injectBufferOperator = injectBufferOperator;
      this.maxCmjInTask = maxCmjInTask;
    }

    /**
     * Ids come from a static counter that is incremented on each construction, so they keep rising
     * across rewriter instances. preTasks holds the producer tasks a task reads from, and
     * postTasks holds the consumers it feeds.
     */
    private static class Task {

      private static Long taskIdTick = 0L;
      private long id;

      public Task() {
        this.id = ++taskIdTick;
      }

      private Set<RelNode> ops = Sets.newLinkedHashSet();

      private Set<Task> postTasks = Sets.newLinkedHashSet();

      private Set<Task> preTasks = Sets.newLinkedHashSet();

      /**
       * Set from any operator with a positive expected parallelism. Tasks whose values differ are
       * never merged.
       */
      private Integer enforcedParallelism;

      public long getId() {
        return id;
      }
    }

    @Override
    public String getActionName() {
      return getClass().getSimpleName();
    }

    @Override
    public void visit(RelNode node, int ordinal, RelNode parent) {

      // Each child of a virtual root starts its own task.
      if (parent instanceof VirtualRoot) {
        newTask();
      }

      if (visitedSet.contains(node)) {
        for (RelNode candidate : getCopies(node)) {
          // Merging the current task into the copy's task keeps the copy in a single task instead
          // of duplicating work.
          if (isValidate(op2Task.get(candidate), getCurrentTask())) {
            mergeTask(op2Task.get(candidate), getCurrentTask());

            if (candidate != node) {
              replaceInput(parent, ordinal, node, candidate);
            }
            return;
          }
        }

        // No copy's task could absorb the current task without breaking parallelism or acyclicity,
        // so the subtree is duplicated.
        Set<RelNode> clonedNodes = Sets.newHashSet();
        if (LOG.isDebugEnabled()) {
          LOG.debug("Clone Subtree: " + node + " with " + DotPrinter.getDot(node));
        }

        RelNode clonedNode = cloneNode(node, clonedNodes);

        replaceInput(parent, ordinal, node, clonedNode);
        // The clone is not yet in visitedSet, so this call places it in tasks like a newly seen
        // node.
        visit(clonedNode, ordinal, parent);

        return;
      }
      // The write and everything below it run in a new producer task, linked upstream of the task
      // that was current.
      if (node instanceof OdpsPhysicalStreamlineWrite) {
        Task preTask = getCurrentTask();
        newTask();
        getCurrentTask().postTasks.add(preTask);
        preTask.preTasks.add(getCurrentTask());
      }
      // A virtual root belongs to no task.
      if (!(node instanceof VirtualRoot)) {
        visitedSet.add(node);
        addOp(node);
      }

      super.visit(node, ordinal, parent);

      // Siblings visited after the write return to the enclosing task.
      if (node instanceof OdpsPhysicalStreamlineWrite) {
        popTask();
      }
    }

    /**
     * Puts node in the current task and records the task's enforced parallelism. The assertion
     * expects every operator in a task to agree on it.
     */
    private void addOp(RelNode node) {
      Task currentTask = getCurrentTask();
      currentTask.ops.add(node);
      op2Task.put(node, currentTask);

      Integer expectedParallelism = OdpsRelOptUtils.getExpectedParallelism(node);
      if (expectedParallelism != null && expectedParallelism > 0) {
        assert (currentTask.enforcedParallelism == null || currentTask.enforcedParallelism
            .equals(expectedParallelism));
        currentTask.enforcedParallelism = expectedParallelism;
      }
    }

    private void popTask() {
      taskStack.pop();
    }

    /**
     * Moves the source task's operators and edges into the target task and rewrites other tasks'
     * references to point at the target. The caller always passes the current task as the source,
     * which is why the stack top is replaced by the target.
     */
    private void mergeTask(Task targetTask, Task sourceTask) {
      if (targetTask == sourceTask) {
        return;
      }

      assert (targetTask.enforcedParallelism == null ||
              sourceTask.enforcedParallelism == null ||
              targetTask.enforcedParallelism.equals(sourceTask.enforcedParallelism));

      targetTask.ops.addAll(sourceTask.ops);
      for (RelNode node : sourceTask.ops) {
        op2Task.put(node, targetTask);
      }

      targetTask.postTasks.addAll(sourceTask.postTasks);
      targetTask.preTasks.addAll(sourceTask.preTasks);

      taskStack.pop();
      taskStack.push(targetTask);

      allTask.remove(sourceTask);

      for (Task task : allTask) {
        if (task.preTasks != null && task.preTasks.remove(sourceTask)) {
          task.preTasks.add(targetTask);
        }

        if (task.postTasks != null && task.postTasks.remove(sourceTask)) {
          task.postTasks.add(targetTask);
        }
      }

      if (LOG.isDebugEnabled()) {
        LOG.debug("Merge Task(" + sourceTask.id + ") to Task(" + targetTask.id + ")");
      }
    }

    private Task getCurrentTask() {
      assert (taskStack.size() > 0);
      return taskStack.peek();
    }

    private void newTask() {
      taskStack.push(new Task());
      allTask.add(taskStack.peek());
    }

    /**
     * Simulates a merge. It rejects tasks with conflicting enforced parallelism, then rebuilds the
     * task graph by id with the node task's id replaced by the candidate's and asks DAGValidator
     * whether it stays acyclic. For example, with candidate 3 and current task 7, the edges 7 -> 5
     * and 5 -> 3 become 3 -> 5 and 5 -> 3, which form a cycle, so the merge is refused.
     */
    private boolean isValidate(Task candidateTask, Task nodeTask) {
      if (candidateTask.enforcedParallelism != null && nodeTask.enforcedParallelism != null && !candidateTask.enforcedParallelism
          .equals(nodeTask.enforcedParallelism)) {
        return false;
      }

      long candidateTaskId = candidateTask.getId();
      long nodeTaskId = nodeTask.getId();

      Multimap<Long, Long> graph = HashMultimap.create();

      for (Task task : allTask) {
        if (task.preTasks != null) {
          for (Task preTask : task.preTasks) {
            graph.put(switchId(preTask.id, candidateTaskId, nodeTaskId),
                      switchId(task.id, candidateTaskId, nodeTaskId));
          }
        }

        if (task.postTasks != null) {
          for (Task postTask : task.postTasks) {
            graph.put(switchId(task.id, candidateTaskId, nodeTaskId),
                      switchId(postTask.id, candidateTaskId, nodeTaskId));
          }
        }
      }

      return DAGValidator.validate(graph);
    }

    /**
     * Renaming the node task to the candidate's id makes both tasks act as one vertex.
     */
    private long switchId(long taskId, long candidateTaskId, long nodeTaskId) {
      return (taskId == nodeTaskId ? candidateTaskId : taskId);
    }

    /**
     * Copies the subtree recursively but stops at streamline writes. A write's clone reuses the
     * original inputs, so the producer task's subtree stays shared, and reaching that write again
     * goes through the reuse path. Each clone is appended to its original's copy list.
     */
    private RelNode cloneNode(RelNode node, Set<RelNode> clonedNodes) {
      List<RelNode> clonedInputs = Lists.newArrayList();
      if (node instanceof OdpsPhysicalStreamlineWrite) {
        clonedInputs = node.getInputs();
      } else {
        List<RelNode> inputs = node.getInputs();
        if (inputs != null && inputs.size() > 0) {
          clonedInputs = Lists.newArrayList();
          for (RelNode in : inputs) {
            clonedInputs.add(cloneNode(in, clonedNodes));
          }
        }
      }

      RelNode clonedNode = node.copy(node.getTraitSet(), clonedInputs);

      if (LOG.isDebugEnabled()) {
        LOG.debug("Clone node " + clonedNode + " from node " + node);
      }

      clonedNodes.add(clonedNode);
      getCopies(node).add(clonedNode);

      return clonedNode;
    }

    /**
     * Creates the list lazily and seeds it with the node itself, so the original is always the
     * first candidate.
     */
    private List<RelNode> getCopies(RelNode node) {
      List<RelNode> copies = copyMapping.get(node);
      if (copies == null) {
        copies = Lists.newArrayList(node);
        copyMapping.put(node, copies);
      }
      return copies;
    }

    @Override
    public RelNode go(RelNode root) {
      // A plan without a virtual root runs as one initial task, while a virtual root gets one task
      // per child inside visit.
      if (!(root instanceof VirtualRoot)) {
        newTask();
      }

      root = super.go(root);

      // Cycle breaking and the conditional map join check need the finished task assignment, so
      // both run after the walk.
      if (injectBufferOperator) {
        breakOperatorCycleDependence(root);
      }

      if (maxCmjInTask > 0) {
        validateCmjCntInTask(maxCmjInTask);
      }

      if (LOG.isDebugEnabled()) {
        LOG.debug("Before Project Rewriter: " + DotPrinter.getDot(root));
      }

      OdpsRelOptUtils.RelNode2ParentMapping relNode2ParentMapping =
          new OdpsRelOptUtils.RelNode2ParentMapping();
      relNode2ParentMapping.go(root);
      if (OdpsRelContext.getInstance(root.getCluster())
                        .getConfig()
                        .enableShuffleReuse()) {
        // Merging pipelines rewires parents, which is why the mapping built just before is rebuilt
        // afterwards.
        new StreamlineRewriter(relNode2ParentMapping, op2Task).go(root);
      }

      if (LOG.isDebugEnabled()) {
        LOG.debug("After Streamline Rewriter: " + DotPrinter.getDot(root));
      }

      relNode2ParentMapping = new OdpsRelOptUtils.RelNode2ParentMapping();
      relNode2ParentMapping.go(root);

      // Give every extra non-project consumer of a shared node its own project
      for (Map.Entry<RelNode, List<RelNode>> entry : ImmutableSet
          .copyOf(relNode2ParentMapping.parentMap.entrySet())) {
        if (entry.getValue().size() > 1
            && !(entry.getKey() instanceof Spool)) {
          RelNode node = entry.getKey();
          List<RelNode> parents = Lists.newArrayList(entry.getValue());
          for (int i = 1; i < parents.size(); i++) {
            RelNode parentNode = parents.get(i);
            if (parentNode instanceof OdpsPhysicalProject
                || parentNode instanceof OdpsPhysicalStreamlineRead) {
              continue;
            }

            // A conditional map join gets its own streamline write over a fresh project of the
            // write's input, instead of a project above the shared write.
            if (node instanceof OdpsPhysicalStreamlineWrite
                && parentNode instanceof OdpsPhysicalConditionalMapJoin) {
              RelNode project = OdpsRelOptUtils.createProject(node.getInput(0));
              RelNode newSlw = ((OdpsPhysicalStreamlineWrite) node).copy(node.getTraitSet(),
                                                                         project);
              relNode2ParentMapping.addParent(project, newSlw);
              relNode2ParentMapping.replaceInput(parentNode, node, newSlw);
              continue;
            }

            RelNode duplicatedPrj = OdpsRelOptUtils.createProject(node);
            relNode2ParentMapping.replaceInput(parentNode, node, duplicatedPrj);
            relNode2ParentMapping.addParent(node, duplicatedPrj);
          }
        }
      }

      return root;
    }

    /**
     * Counts conditional map joins per task. For example, with a limit of 1, a task holding two of
     * them throws, which turns off the rules named "cj".
     */
    private void validateCmjCntInTask(int maxCmjInTask) {
      for (Task task : allTask) {
        long cmjCntInTask = task.ops.stream().filter(op -> op instanceof OdpsPhysicalConditionalMapJoin).count();
        if (cmjCntInTask > maxCmjInTask) {
          throw new TurnOffRuleException(Sets.newHashSet("cj"), "Met nested CMJ");
        }
      }
    }

    /*
        Add buffer operator in task dag to break cycle dependence in it's operator dag
        Args:
            root: root of total dag
    */
    private void breakOperatorCycleDependence(RelNode root) {
      // The parent mapping is built lazily, only once some task needs buffer operators.
      OdpsRelOptUtils.RelNode2ParentMapping op2parent = null;

      if (LOG.isDebugEnabled()) {
        LOG.debug(
            "Before breaking operator cycle dependence: " + DotPrinter.getDot(root));
      }

      // For each task this builds input-to-consumer edges by node id, restricted to operators of
      // the same task and skipping virtual nodes. Multi-joins and unions with a collation are
      // marked as joints. OperatorCycleBreaker then returns the ids of operators to buffer.
      for (Task task : allTask) {
        ImmutableListMultimap.Builder builder = ImmutableListMultimap.builder();
        Set<Integer> joints = Sets.newLinkedHashSet();

        for (RelNode node : task.ops) {
          if (node instanceof OdpsPhysicalVirtualNode) {
            continue;
          }

          if (node instanceof OdpsMultiJoin) {
            joints.add(node.getId());
          }

          if (node instanceof OdpsPhysicalUnion && ((OdpsPhysicalUnion) node).getCollation() != null) {
            joints.add(node.getId());
          }

          for (RelNode input : node.getInputs()) {
            if (task.ops.contains(input)) {
              builder.put(input.getId(), node.getId());
            }
          }
        }

        Set<Integer> bufferOps = OperatorCycleBreaker.go(builder.build(), joints);
        if (!bufferOps.isEmpty()) {
          if (op2parent == null) {
            op2parent = new OdpsRelOptUtils.RelNode2ParentMapping();
            op2parent.go(root);
          }

          // Streamline writes are never wrapped. Every other operator to buffer gets a buffer
          // operator placed between it and all of its parents.
          for (RelNode node : task.ops) {
            if (node instanceof OdpsPhysicalStreamlineWrite) {
              continue;
            }

            if (bufferOps.contains(node.getId())) {
              OdpsPhysicalBufferOperator bufOp = OdpsPhysicalBufferOperator.create(node);
              // The parents are copied because replaceInput updates the mapping being read.
              List<RelNode> parents = Lists.newArrayList(op2parent.getParents(node));

              for (RelNode parentOp : parents) {
                op2parent.replaceInput(parentOp, node, bufOp);
              }
            }
          }
        }
      }

      if (LOG.isDebugEnabled()) {
        LOG.debug(
            "After breaking operator cycle dependence: " + DotPrinter.getDot(root));
      }
    }

    /**
     * Post-order walk over the parent mapping, in which parents are consumers. For each node with
     * several consumers, it follows each consumer through a chain of single-consumer projects,
     * filters and writes that ends at a streamline read. When exactly two such pipes exist, it
     * tries to replace them with one common pipe plus a final project per side.
     */
    private class StreamlineRewriter extends RelVisitor {
      private final OdpsRelOptUtils.RelNode2ParentMapping relNode2Parents;
      private final Map<RelNode, Task> relNode2Task;

      public StreamlineRewriter(OdpsRelOptUtils.RelNode2ParentMapping relNode2Parents,
                                Map<RelNode, Task> relNode2Task) {
        this.relNode2Parents = relNode2Parents;
        this.relNode2Task = relNode2Task;
      }

      @Override
      public void visit(RelNode node, int ordinal, RelNode parentA) {
        super.visit(node, ordinal, parentA);

        // A node with one consumer or none has nothing to share.
        List<RelNode> parents = relNode2Parents.getParents(node);

        if (parents == null || parents.size() <= 1) {
          return;
        }

        List<List<RelNode>> pipeList = Lists.newArrayList();
        for (RelNode parent : parents) {
          List<RelNode> candidatePipe = getPipe(parent);
          if (candidatePipe != null) {
            pipeList.add(candidatePipe);
          }
        }
        if (pipeList.size() == 2) { // pre check : filter invalid candidate pipe quickly
          mergePipeline(pipeList.get(0), pipeList.get(1));
        }
      }

      /**
       * Requires pipes of equal length with matching classes at each position, and reads that sit
       * in the same task. It then builds the common pipe step by step over the shared node.
       * mappingA and mappingB translate each pipe's current column positions into positions of the
       * common pipe's output, and an empty map means identity. Any mismatch returns before the
       * plan is touched.
       */
      private void mergePipeline(List<RelNode> pipeA, List<RelNode> pipeB) {
        // ******************************
        //  pre check : make sure the 2 pipelines are isomorphic
        // ******************************
        if (pipeA.size() != pipeB.size()) {
          return;
        }
        for (int i = 0; i < pipeA.size(); i++) {
          if (pipeA.get(i).getClass() != pipeB.get(i).getClass()) {
            return;
          }
        }

        RelNode streamlineReadA = pipeA.get(pipeA.size() - 1);
        RelNode streamlineReadB = pipeB.get(pipeB.size() - 1);
        assert (streamlineReadA instanceof OdpsPhysicalStreamlineRead);
        assert (streamlineReadB instanceof OdpsPhysicalStreamlineRead);
        // streamline read of candidates must be in same task
        if (relNode2Task.get(streamlineReadA) != relNode2Task.get(streamlineReadB)) {
          return;
        }

        // ******************************
        //  step 1 : get common pipelines
        // ******************************
        List<RelNode> newPipe = Lists.newArrayList();
        // The shared node whose consumers start both pipes.
        RelNode initialCommonInput = pipeA.get(0).getInput(0);
        RelNode commonInput = initialCommonInput;
        RexBuilder rexBuilder = commonInput.getCluster().getRexBuilder();
        Map<Integer, Integer> mappingA = Maps.newHashMap();
        Map<Integer, Integer> mappingB = Maps.newHashMap();
        int finalProjectFieldCountA = commonInput.getRowType().getFieldCount();
        int finalProjectFieldCountB = commonInput.getRowType().getFieldCount();
        boolean hasMergeProject = false;

        // Filters must be equal after remapping. Projects become one project over the union of
        // columns. Writes and reads keep whichever side's distribution and collation satisfy the
        // other's.
        for (int i = 0; i < pipeA.size(); i++) {
          if (pipeA.get(i) instanceof OdpsPhysicalFilter) {
            // ******************************
            //  add a common filter :)
            // ******************************
            RexNode conditionA = ((OdpsPhysicalFilter) pipeA.get(i)).getCondition();
            if (!mappingA.isEmpty()) {
              conditionA = conditionA.accept(new MappingShuttle(rexBuilder, mappingA));
            }
            RexNode conditionB = ((OdpsPhysicalFilter) pipeB.get(i)).getCondition();
            if (!mappingB.isEmpty()) {
              conditionB = conditionB.accept(new MappingShuttle(rexBuilder, mappingB));
            }

            // check: make sure 2 conditions are totally equal
            if (!conditionA.toString().equals(conditionB.toString())) {
              return;
            }

            OdpsPhysicalFilter newFilter = OdpsPhysicalFilter.create(commonInput, conditionA);
            newPipe.add(newFilter);
            commonInput = newFilter;
          } else if (pipeA.get(i) instanceof OdpsPhysicalProject) {
            // ******************************
            //  add a union common project :)
            // ******************************
            OdpsPhysicalProject projectA = ((OdpsPhysicalProject) pipeA.get(i));
            OdpsPhysicalProject projectB = ((OdpsPhysicalProject) pipeB.get(i));
            // For example, over four columns, A projecting $2, $0 and B projecting $0, $3 gives
            // the union {0, 2, 3}. unionProjectMapping is then 0 -> 0, 2 -> 1, 3 -> 2, which
            // yields mappingA {0 -> 1, 1 -> 0} and mappingB {0 -> 0, 1 -> 2}.
            ImmutableBitSet unionColumns = getUnionColumns(projectA, projectB, mappingA, mappingB);
            if (unionColumns == null) {
              return;
            }

            List<RexNode> newColumns = Lists.newArrayList();
            List<String> newColumnNames = Lists.newArrayList();
            // a map: (real index of common input) -> (projected index of common project)
            Map<Integer, Integer> unionProjectMapping = Maps.newHashMap();
            int j = 0;
            for (Integer index : unionColumns) {
              newColumns.add(rexBuilder.makeInputRef(commonInput, index));
              newColumnNames.add(commonInput.getRowType().getFieldNames().get(index));
              unionProjectMapping.put(index, j++);
            }

            OdpsPhysicalProject newCommonProject =
                OdpsPhysicalProject.create(commonInput, newColumns, newColumnNames);
            newPipe.add(newCommonProject);
            commonInput = newCommonProject;

            // ******************************
            //  Set Mapping A to new common project :)
            // ******************************
            j = 0;
            Map<Integer, Integer> newMappingA = Maps.newHashMap();
            for (RexNode rexNode : projectA.getProjects()) {
              assert (rexNode instanceof RexInputRef);
              int index = ((RexInputRef) rexNode).getIndex();
              if (!hasMergeProject) {
                newMappingA.put(j, unionProjectMapping.get(index));
              } else {
                // if project is occurred for more than one times, mappings of
                // previous projects should also be considered.
                newMappingA.put(j, unionProjectMapping.get(mappingA.get(index)));
              }
              j++;
            }
            mappingA = newMappingA;

            // ******************************
            //  Set Mapping B to new common project :)
            // ******************************
            j = 0;
            Map<Integer, Integer> newMappingB = Maps.newHashMap();
            for (RexNode rexNode : projectB.getProjects()) {
              assert (rexNode instanceof RexInputRef);
              int index = ((RexInputRef) rexNode).getIndex();
              if (!hasMergeProject) {
                newMappingB.put(j, unionProjectMapping.get(index));
              } else {
                // if project is occurred for more than one times, mappings of
                // previous projects should also be considered.
                newMappingB.put(j, unionProjectMapping.get(mappingB.get(index)));
              }
              j++;
            }
            mappingB = newMappingB;

            hasMergeProject = true;

            // The last project's width fixes how many columns each side's final project restores.
            finalProjectFieldCountA = projectA.getRowType().getFieldCount();
            finalProjectFieldCountB = projectB.getRowType().getFieldCount();
          } else if (pipeA.get(i) instanceof OdpsPhysicalStreamlineWrite) {
            OdpsPhysicalStreamlineWrite streamlinWriteA =
                (OdpsPhysicalStreamlineWrite) pipeA.get(i);
            OdpsPhysicalStreamlineWrite streamlinWriteB =
                (OdpsPhysicalStreamlineWrite) pipeB.get(i);

            // ******************************
            //  adjust distribution of streamline
            // ******************************
            int commonInputFieldCount = commonInput.getRowType().getFieldCount();
            RelDistribution newDistributionA = streamlinWriteA.getDistribution();
            RelCollation newCollationA = streamlinWriteA.getCollation();
            // Distribution and collation keys are moved to common pipe positions before the two
            // sides are compared.
            if (!mappingA.isEmpty()) {
              Mappings.TargetMapping targetMappingA =
                  Mappings.target(mappingA::get, commonInputFieldCount, commonInputFieldCount);
              newDistributionA = streamlinWriteA.getDistribution().apply(targetMappingA);
              newCollationA = getNewCollation(streamlinWriteA.getCollation(), mappingA);
            }

            RelDistribution newDistributionB = streamlinWriteB.getDistribution();
            RelCollation newCollationB = streamlinWriteB.getCollation();
            if (!mappingB.isEmpty()) {
              Mappings.TargetMapping targetMappingB =
                  Mappings.target(mappingB::get, commonInputFieldCount, commonInputFieldCount);
              newDistributionB = streamlinWriteB.getDistribution().apply(targetMappingB);
              newCollationB = getNewCollation(streamlinWriteB.getCollation(), mappingB);
            }

            if (streamlinWriteA.getLimit() != streamlinWriteB.getLimit()) { // todo: merge limit
              return;
            }

            // check: make sure 2 streamline writes can be merged
            RelDistribution newDistribution = null;
            RelCollation newCollation = null;
            // Keeping the side that satisfies the other means both consumers get at least the
            // partitioning and order they asked for.
            if (newDistributionA.satisfies(newDistributionB) && newCollationA.satisfies(newCollationB)) {
              newDistribution = newDistributionA;
              newCollation = newCollationA;
            } else if (newDistributionB.satisfies(newDistributionA) && newCollationB.satisfies(newCollationA)) {
              newDistribution = newDistributionB;
              newCollation = newCollationB;
            } else {
              return;
            }

            // The limits were checked equal, and the shuffle mode is taken from A.
            OdpsPhysicalStreamlineWrite newStreamlineWrite = OdpsPhysicalStreamlineWrite
                .create(commonInput, newDistribution, newCollation,
                        streamlinWriteA.getLimit(), streamlinWriteA.getShuffleMode());
            newPipe.add(newStreamlineWrite);
            commonInput = newStreamlineWrite;
          } else if (pipeA.get(i) instanceof OdpsPhysicalStreamlineRead) {
            OdpsPhysicalStreamlineRead srA = (OdpsPhysicalStreamlineRead) pipeA.get(i);
            OdpsPhysicalStreamlineRead srB = (OdpsPhysicalStreamlineRead) pipeB.get(i);

            int commonInputFieldCount = commonInput.getRowType().getFieldCount();
            // Reads always remap, and an identity mapping stands in when no project has changed
            // positions.
            Mappings.TargetMapping targetMappingA = mappingA.isEmpty()
                ? Mappings.createIdentity(commonInputFieldCount)
                : Mappings.target(mappingA::get, commonInputFieldCount, commonInputFieldCount);
            Mappings.TargetMapping targetMappingB = mappingB.isEmpty()
                ? Mappings.createIdentity(commonInputFieldCount)
                : Mappings.target(mappingB::get, commonInputFieldCount, commonInputFieldCount);

            RelDistribution newDistributionA = srA.getDistribution().apply(targetMappingA);
            RelDistribution newDistributionB = srB.getDistribution().apply(targetMappingB);
            RelCollation newCollationA = getNewCollation(srA.getCollation(), mappingA);
            RelCollation newCollationB = getNewCollation(srB.getCollation(), mappingB);

            if (srA.getLimit() != srB.getLimit()) { // todo: merge limit
              return;
            }

            // check: make sure 2 streamline reads can be merged
            RelDistribution newDistribution = null;
            RelCollation newCollation = null;
            if (newDistributionA.satisfies(newDistributionB) && (newCollationA.satisfies(newCollationB))) {
              newDistribution = newDistributionA;
              newCollation = newCollationA;
            } else if (newDistributionB.satisfies(newDistributionA) && newCollationB.satisfies(newCollationA)) {
              newDistribution = newDistributionB;
              newCollation = newCollationB;
            } else {
              return;
            }

            RelNode newSr = OdpsPhysicalStreamlineRead.create(commonInput, newDistribution,
                                                              newCollation, srA.getLimit(),
                                                              srA.getOffset());
            newPipe.add(newSr);
            commonInput = newSr;
          }
        }

        // ******************************
        //  Step 2 : link pipes to common pipe
        // ******************************
        // first, add final project
        OdpsPhysicalProject finalProjectA = addFinalProject(finalProjectFieldCountA,
                                                            commonInput, pipeA,
                                                            mappingA, rexBuilder);
        RelNode pipeAParent = relNode2Parents.getParents(pipeA.get(pipeA.size() - 1)).get(0);
        int ordinalInParent = findOrdinalInParent(pipeAParent, pipeA.get(pipeA.size() - 1));
        pipeAParent.replaceInput(ordinalInParent, finalProjectA);

        OdpsPhysicalProject finalProjectB = addFinalProject(finalProjectFieldCountB,
                                                            commonInput, pipeB,
                                                            mappingB, rexBuilder);
        RelNode pipeBParent = relNode2Parents.getParents(pipeB.get(pipeB.size() - 1)).get(0);
        ordinalInParent = findOrdinalInParent(pipeBParent, pipeB.get(pipeB.size() - 1));
        pipeBParent.replaceInput(ordinalInParent, finalProjectB);

        // ******************************
        //  update graph
        // ******************************
        // job DAG: set final project task
        Task upstreamTask = relNode2Task.get(pipeA.get(0));
        Task downStreamTask = relNode2Task.get(pipeA.get(pipeA.size() - 1));

        // ominate pipe A and pipe B
        for (int i = 0; i < pipeA.size(); i++) {
          relNode2Parents.removeNode(pipeA.get(i));
          relNode2Parents.removeNode(pipeB.get(i));
          relNode2Task.remove(pipeA.get(i));
          relNode2Task.remove(pipeB.get(i));
        }

        // ******************************
        //  Drop identity projects from the common pipe
        // ******************************
        // the node after a removed project is relinked to the project's input
        for (int i = 0; i < newPipe.size(); i++) {
          if (newPipe.get(i) instanceof OdpsPhysicalProject) {
            OdpsPhysicalProject project = ((OdpsPhysicalProject) newPipe.get(i));

            if (RexUtil.isIdentity(project.getProjects(), project.getInput().getRowType())) {
              RelNode newInput = (i == 0) ? initialCommonInput : newPipe.get(i - 1);
              newPipe.get(i + 1).replaceInput(0, newInput);
              newPipe.remove(i);
            }
          }
        }

        // job DAG: link common input to common pipe
        for (int i = 0; i < newPipe.size(); i++) {
          if (i == 0) {
            relNode2Parents.addParent(initialCommonInput, newPipe.get(i));
          } else {
            relNode2Parents.addParent(newPipe.get(i - 1), newPipe.get(i));
          }

          if (i == newPipe.size() - 1) {
            relNode2Task.put(newPipe.get(i), downStreamTask);
          } else {
            relNode2Task.put(newPipe.get(i), upstreamTask);
          }
        }

        // job DAG: link common pipe to final project A and B
        relNode2Parents.addParent(newPipe.get(newPipe.size() - 1), finalProjectA);
        relNode2Parents.addParent(newPipe.get(newPipe.size() - 1), finalProjectB);

        // job DAG: link final project A and B to ancestor
        relNode2Parents.addParent(finalProjectA, pipeAParent);
        relNode2Parents.addParent(finalProjectB, pipeBParent);

        // job DAG: link final project A and B to task
        relNode2Task.put(finalProjectA, downStreamTask);
        relNode2Task.put(finalProjectB, downStreamTask);
      }

      /**
       * Builds a project that reads finalColumnNum columns through the mapping, taking field names
       * from the common input. For example, mapping {0 -> 1, 1 -> 0} with two columns yields $1,
       * $0.
       */
      private OdpsPhysicalProject addFinalProject(int finalColumnNum,
                                                  RelNode commonInput, List<RelNode> pipe,
                                                  Map<Integer,Integer> mapping, RexBuilder rexBuilder) {
        List<RexNode> finalColumns = Lists.newArrayList();
        List<String> finalFieldNames = Lists.newArrayList();

        for(int i = 0; i < finalColumnNum; i++) {
          int inputRef = mapping.isEmpty() ? i : mapping.get(i);
          finalColumns.add(rexBuilder.makeInputRef(commonInput, inputRef));
          finalFieldNames.add(commonInput.getRowType().getFieldNames().get(inputRef));
        }

        return OdpsPhysicalProject.create(commonInput, finalColumns, finalFieldNames);
      }

      /**
       * Matches by identity and throws if relNode is not among parent's inputs.
       */
      private int findOrdinalInParent(RelNode parent, RelNode relNode) {
        for(int i = 0; i < parent.getInputs().size(); i++) {
          if (parent.getInput(i) == relNode) {
            return i;
          }
        }
        throw new RuntimeException("" + relNode.toString() + " is not the input of "
                                   + parent.toString());
      }

      /**
       * Replaces each field index of the collation with its mapped position and returns the
       * collation unchanged when the mapping is empty.
       */
      private RelCollation getNewCollation(RelCollation collation, Map<Integer, Integer> mapping) {
        if (mapping.isEmpty()){
          return collation;
        }

        List<Integer> newFieldA = Lists.newArrayList();
        for (RelFieldCollation field : collation.getFieldCollations()) {
          newFieldA.add(mapping.get(field.getFieldIndex()));
        }
        return OdpsRelCollations.replace(collation, newFieldA);
      }

      /**
       * Returns null if either project computes anything other than an input ref, which aborts the
       * merge. Refs are first translated through the current mapping, so the set holds positions
       * in the common input.
       */
      private ImmutableBitSet getUnionColumns(OdpsPhysicalProject projectA,
                                              OdpsPhysicalProject projectB,
                                              Map<Integer, Integer> mappingA,
                                              Map<Integer, Integer> mappingB) {
        ImmutableBitSet.Builder builder = ImmutableBitSet.builder();

        for (RexNode project : projectA.getProjects()) {
          if (!(project instanceof RexInputRef)) {
            return null;
          }
          int index = ((RexInputRef) project).getIndex();
          if (mappingA.isEmpty()) {
            builder.set(index);
          } else {
           builder.set(mappingA.get(index));
          }
        }

        for (RexNode project : projectB.getProjects()) {
          if (!(project instanceof RexInputRef)) {
            return null;
          }
          int index = ((RexInputRef) project).getIndex();
          if (mappingB.isEmpty()) {
            builder.set(index);
          } else {
            builder.set(mappingB.get(index));
          }
        }

        return builder.build();
      }

      /**
       * is valid to be in pipeline
       */
      private boolean isValid(RelNode relNode) {
        List<RelNode> parents = relNode2Parents.getParents(relNode);
        // A node with several consumers cannot belong to one private pipe, because rewiring it
        // would affect the other consumers.
        if (parents == null || parents.size() > 1) {
          return false;
        }
        if (relNode instanceof OdpsPhysicalProject
            || relNode instanceof OdpsPhysicalFilter
            || relNode instanceof OdpsPhysicalStreamlineWrite) {
          return true;
        }
        return false;
      }

      /**
       * Walks from start through single consumers until it reaches a streamline read and returns
       * the nodes from start to the read inclusive. It returns null when an ineligible node is met
       * first. The read's own consumer count is not checked.
       */
      private List<RelNode> getPipe(RelNode start) {
        List<RelNode> parents = Lists.newArrayList();
        RelNode node = start;
        while (!(node instanceof OdpsPhysicalStreamlineRead)) {
          if (!isValid(node)) {
            return null;
          }

          parents.add(node);
          assert (relNode2Parents.getParents(node).size() == 1);
          node = relNode2Parents.getParents(node).get(0);
        }
        parents.add(node);
        return parents;
      }
    }

    /**
     * Rewrites every input ref to its mapped position and keeps its type.
     */
    private class MappingShuttle extends RexShuttle {
      private RexBuilder rexBuilder;
      private Map<Integer, Integer> mapping;

      public MappingShuttle(RexBuilder rexBuilder, Map<Integer, Integer> mapping) {
        this.rexBuilder = rexBuilder;
        this.mapping = mapping;
      }

      @Override
      public RexNode visitInputRef(RexInputRef inputRef) {
        return rexBuilder.makeInputRef(inputRef.getType(), mapping.get(inputRef.getIndex()));
      }
    }
  }

  @Override
  public RelNode transform(RelNode root) {
    // 1.Generate signature
    SignatureGenerator signatureGenerator = new SignatureGenerator();
    signatureGenerator.go(root);

    if (LOG.isDebugEnabled()) {
      LOG.debug("After Signature Generate: " + DotPrinter.getDot(root));
    }

    // 2. Equivalent rewrite
    EquivalentRewriter equivalentRewriter =
        new EquivalentRewriter(signatureGenerator.rel2Signature, signatureGenerator.signature2Rel);
    RelNode newRoot = equivalentRewriter.go(root);

    if (LOG.isDebugEnabled()) {
      LOG.debug("After Equivalent Rewrite: " + DotPrinter.getDot(newRoot));
    }

    // Union split is on unless the setting is present and differs from "true", ignoring case.
    String enableUnionSplit = config.get("odps.optimizer.union.split.enable", "true");

    if ("true".equalsIgnoreCase(enableUnionSplit)) {
      LOG.debug("Union Split enabled.");
      // 3. Split union
      newRoot = UnionSplitTransformer.go(newRoot);
      LOG.info("Union split finished.");

      if (LOG.isDebugEnabled()) {
        LOG.debug("After Union Rewrite: " + DotPrinter.getDot(newRoot));
      }
    }

    // 4. Split runtime task
    RuntimeTaskRewriter runtimeTaskRewriter =
        new RuntimeTaskRewriter(Boolean.parseBoolean(config.get("odps.sql.buffer.operator.enable",
                                                                "true")), getCmjMaxNum());
    newRoot = runtimeTaskRewriter.go(newRoot);

    if (LOG.isDebugEnabled()) {
      LOG.debug("After Runtime Task Rewrite: " + DotPrinter.getDot(newRoot));
    }

    // 5. Remove project
    ProjectRemoveRewriter projectRemoveRewriter = new ProjectRemoveRewriter();
    newRoot = projectRemoveRewriter.go(newRoot);

    if (LOG.isDebugEnabled()) {
      LOG.debug("After Project Remove Rewrite: " + DotPrinter.getDot(newRoot));
    }

    return newRoot;
  }

  /**
   * -1 disables the per-task check. With conditional map joins on but nesting off, a task may hold
   * one. With nesting on, the configured nested depth is the limit.
   */
  private int getCmjMaxNum() {
    if (config.enableConditionalMapjoin()) {
      if (config.enableNestedConditionalMapjoin()) {
        return config.getNestedConditionalMapJoinDepth();
      }

      return 1;
    } else {
      return -1;
    }
  }

  /**
   * Post-order cleanup in two parts. First, a project of plain refs directly over a scan that it
   * is the only consumer of, and that uses fewer distinct columns than the scan outputs, gets a
   * narrower scan. For example, a four-column scan under $3, $1 becomes a two-column scan. Second,
   * an identity project directly below another project is bypassed.
   */
  private static class ProjectRemoveRewriter extends InputReplacerVisitor {
    OdpsRelOptUtils.RelNode2ParentMapping relNode2ParentMapping = new OdpsRelOptUtils.RelNode2ParentMapping();

    @Override
    public RelNode go(RelNode root) {
      // Parents must be known before the walk so the single-consumer test and input replacement
      // can use them.
      relNode2ParentMapping.go(root);
      return super.go(root);
    }

    @Override
    public String getActionName() {
      return getClass().getSimpleName();
    }

    @Override
    public void visit(RelNode node, int ordinal, RelNode parent) {
      super.visit(node, ordinal, parent);

      if (node instanceof OdpsPhysicalProject && ((OdpsPhysicalProject) node)
          .getInput() instanceof OdpsPhysicalTableScan) {
        OdpsPhysicalProject project = (OdpsPhysicalProject) node;
        OdpsPhysicalTableScan tableScan = (OdpsPhysicalTableScan) project.getInput();

        List<Integer> prjsOfProject = getPrjRefs(project);
        if (prjsOfProject != null &&
            tableScan.getRowType().getFieldCount() != Sets.newHashSet(prjsOfProject).size() &&
            relNode2ParentMapping.getParents(tableScan) != null &&
            relNode2ParentMapping.getParents(tableScan).size() == 1) {
          OdpsRelOptTable optTable =
              (OdpsRelOptTable) tableScan.getTable();

          RexBuilder rexBuilder = node.getCluster().getRexBuilder();
          OdpsRelOptTable
              newOptTable =
              (OdpsRelOptTable) OdpsRelOptTable.create(optTable, prjsOfProject, rexBuilder);
          OdpsPhysicalTableScan
              newTableScan =
              OdpsPhysicalTableScan.create(tableScan.getCluster(), newOptTable);

          List<RexNode> newRexNodes = Lists.newArrayList();
          for (RexNode rexNode : project.getProjects()) {
            // Refs are shifted from positions in the old column list to positions in the narrower
            // one.
            newRexNodes.add(rexNode.accept(
                OdpsRelOptUtils.shuffle(rexBuilder,
                                        optTable.getTableRowType(),
                                        optTable.getProjects(), newOptTable.getProjects())));
          }
          OdpsPhysicalProject
              newProject =
              OdpsPhysicalProject.create(newTableScan, newRexNodes,
                                         project.getRowType().getFieldNames());

          replaceInput(parent, project, newProject, relNode2ParentMapping);
          // Reassigned so the identity check below looks at the rebuilt project.
          node = newProject;
        }
      }

      // an identity project directly below another project is removed
      if (parent instanceof OdpsPhysicalProject && node instanceof OdpsPhysicalProject
          && RexUtil.isIdentity(((OdpsPhysicalProject) node).getProjects(),
                                ((OdpsPhysicalProject) node).getInput().getRowType())) {
        replaceInput(parent, node, ((OdpsPhysicalProject) node).getInput(),
                     relNode2ParentMapping);
        if (LOG.isDebugEnabled()) {
          LOG.debug("Remove Project (" + node + ")");
        }
      }
    }

    /**
     * Returns the ref indexes, or null for an empty project or one with any computed expression.
     */
    private List<Integer> getPrjRefs(OdpsPhysicalProject project) {
      if (project.getProjects().size() > 0) {
        List<Integer> refIndexes = Lists.newArrayList();
        for (RexNode e : project.getProjects()) {
          if (e instanceof RexInputRef) {
            refIndexes.add(((RexInputRef) e).getIndex());
          } else {
            return null;
          }
        }
        return refIndexes;
      }
      return null;
    }
  }

  /**
   * Convenience entry point that builds a transformer for the given config and runs it once.
   */
  public static RelNode go(RelNode root, OptimizerConfig config) {
    SubtreeMergeTransformer subtreeMergeTransformer = new SubtreeMergeTransformer(config);
    return subtreeMergeTransformer.transform(root);
  }
}
