/*
 * Rewrites merge joins into a copy with an empty collation and an input index, in two passes over
 * the plan, and only when the config flag enableMergeJoinDegeneratedToHashJoin is on. The first
 * pass walks every root-to-leaf path. Along each path it collects the nodes that need shuffled
 * input, from the first such node down to a leaf or a streamline read. A set holding only a merge
 * join marks that join non-optimized, and a larger set marks all its members shuffle-optimized.
 * The second pass rewrites joins that are non-optimized and never shuffle-optimized, making one
 * cached copy per join.
 */
package com.aliyun.odps.lot.cbo.planner;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMetadataQuery;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalMergeJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalProject;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalSortedAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineRead;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalTableScanFunctionScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalUserDefinedMergeJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalWindow;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.rel.RelCollations;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelVisitor;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexNode;

/**
 * Rewrite non-optimized {@link OdpsPhysicalMergeJoin} to a shuffled hash join if required
 */
public class MergeJoinDegenerator {
  /**
   * Merge joins that were the only shuffle-requiring node in some path set; the visitor fills this
   * set and the rewriter reads it.
   */
  private Set<RelNode> nonOptimizedNodes = new HashSet<>();
  /**
   * Every node that shared a path set with another shuffle-requiring node; being here blocks a
   * rewrite even if the join is also in nonOptimizedNodes.
   */
  private Set<RelNode> shuffleOptimizedNodes = new HashSet<>();
  /**
   * Maps each original join to its single rewritten copy, so a join reached through several
   * parents is copied only once.
   */
  private Map<RelNode, RelNode> rewrittenNodeMap = new HashMap<>();
  private final NonOptimizedMergeJoinVisitor visitor =
      new NonOptimizedMergeJoinVisitor(this);
  private final MergeJoin2ShuffledHashJoinRewriter rewriter =
      new MergeJoin2ShuffledHashJoinRewriter(this);

  /**
   * Matched with getClass(), so only these exact classes count, unlike the instanceof checks in
   * isRequiredShuffleNode.
   */
  private static final Set<Class> requiredShuffleNodes =
      new HashSet<>(ImmutableList.of(
          OdpsPhysicalSortedAggregate.class,
          OdpsPhysicalMergeJoin.class,
          OdpsPhysicalWindow.class,
          OdpsPhysicalUserDefinedMergeJoin.class
      ));

  private MergeJoinDegenerator() {
  }

  /**
   * Both helpers share this fresh instance's sets, so find must complete before rewrite reads
   * them; when the flag is off the input root is returned untouched.
   */
  public static RelNode rewrite(RelNode root) {
    if (!OdpsRelContext.getInstance(root.getCluster())
        .getConfig()
        .enableMergeJoinDegeneratedToHashJoin()) {
      return root;
    }

    MergeJoinDegenerator degenerator = new MergeJoinDegenerator();
    degenerator.visitor.find(root);
    return degenerator.rewriter.rewrite(root);
  }

  /**
   * The first step: find non-optimized MergeJoin nodes.
   * A MergeJoin node is non-optimized when it is the only node on its path
   * that requires shuffled input.
   */
  private static class NonOptimizedMergeJoinVisitor extends RelVisitor {
    private final MergeJoinDegenerator degenerator;

    NonOptimizedMergeJoinVisitor(MergeJoinDegenerator degenerator) {
      this.degenerator = degenerator;
    }

    /**
     * The set now being filled; after push it is the same object as the top of the stack.
     */
    private Set<RelNode> shuffledNodesPerPath = null;
    /**
     * One set per open path segment, pushed at the segment's first shuffle-requiring node and
     * popped when that node's visit returns.
     */
    private Stack<Set<RelNode>> stack = new Stack<>();
    /**
     * True while the walk is inside a segment that has started collecting and has not yet been
     * classified.
     */
    private boolean requiredShuffle = false;

    @Override
    public void visit(RelNode node, int ordinal, RelNode parent) {
      boolean isLeaf;
      // The first shuffle-requiring node on a path opens a new set, and later ones on the same
      // path are added to it.
      if (isRequiredShuffleNode(node)) {
        if (!requiredShuffle) {
          push();
          requiredShuffle = true;
        }
        addRequireShuffledNode(node);
      }

      // A streamline read ends a segment just as a leaf does; for MergeJoin over Project over
      // Scan, the set {MergeJoin} is classified on reaching Scan.
      isLeaf = isLeaf(node) || isShuffle(node);
      if (isLeaf && requiredShuffle) {
        classifyNode(peek());
        requiredShuffle = false;
      }
      // The flag is saved so that each input starts from the state this node left, not from
      // whatever a sibling subtree set.
      boolean requiredShuffle = this.requiredShuffle;
      int i = 0;
      for (RelNode input : node.getInputs()) {
        this.requiredShuffle = requiredShuffle;
        visit(input, i, node);
        i++;
      }
      pop(node);
    }

    /**
     * Needs shuffled input if the class is listed, if it is a table-scan function scan, or if it
     * is a project with any non-deterministic expression.
     */
    private boolean isRequiredShuffleNode(RelNode node) {
      if (requiredShuffleNodes.contains(node.getClass())) {
        return true;
      }
      if (node instanceof OdpsPhysicalTableScanFunctionScan) {
        return true;
      }
      if (node instanceof OdpsPhysicalProject) {
        for (RexNode rexNode : ((OdpsPhysicalProject) node).getProjects()) {
          if (!OdpsRelOptUtils.isDeterministic(rexNode)) {
            return true;
          }
        }
      }
      return false;
    }

    public void find(RelNode root) {
      go(root);
    }

    private boolean isLeaf(RelNode node) {
      return node.getInputs().isEmpty();
    }

    private boolean isShuffle(RelNode node) {
      return node instanceof OdpsPhysicalStreamlineRead;
    }

    private void addRequireShuffledNode(RelNode node) {
      assert shuffledNodesPerPath != null;
      shuffledNodesPerPath.add(node);
    }

    private Set<RelNode> peek() {
      return stack.peek();
    }

    /**
     * An empty stack clears the current set; otherwise the current set is reset to the stack's top
     * before the check below.
     */
    private void pop(RelNode node) {
      if (stack.isEmpty()) {
        shuffledNodesPerPath = null;
        return;
      }
      shuffledNodesPerPath = stack.peek();
      if (!shuffledNodesPerPath.isEmpty()) {
        // If current node is the first required shuffle node
        // for the path, the set of the path is popped out
        RelNode first = shuffledNodesPerPath.iterator().next();
        if (first == node) {
          stack.pop();
        }
      }
    }

    private void push() {
      shuffledNodesPerPath = new LinkedHashSet<>();
      stack.push(shuffledNodesPerPath);
    }

    /**
     * Example: {MergeJoin, SortedAggregate} has size 2, so both go to shuffleOptimizedNodes;
     * {MergeJoin} alone goes to nonOptimizedNodes; a lone non-join node is ignored. A set shared
     * by several leaves is classified again at each one.
     */
    private void classifyNode(Set<RelNode> shuffledNodes) {
      int num = shuffledNodes.size();
      assert num > 0;
      if (num == 1) {
        RelNode node = shuffledNodes.iterator().next();
        if (node instanceof OdpsPhysicalMergeJoin) {
          degenerator.nonOptimizedNodes.add(node);
        }
      } else {
        degenerator.shuffleOptimizedNodes.addAll(shuffledNodes);
      }
    }
  }

  /**
   * Rewrite {@link OdpsPhysicalMergeJoin} to a shuffled hash join.
   * <p>
   *   Every non-optimized join node is rewritten once and the rewritten node is
   *   reused whenever the node is reached again.
   * </p>
   */
  private static class MergeJoin2ShuffledHashJoinRewriter extends InputReplacerVisitor {
    private final MergeJoinDegenerator degenerator;

    MergeJoin2ShuffledHashJoinRewriter(MergeJoinDegenerator degenerator) {
      this.degenerator = degenerator;
    }

    /**
     * replace runs only after the inherited visit of node has returned.
     */
    @Override
    public void visit(RelNode node, int ordinal, RelNode parent) {
      super.visit(node, ordinal, parent);
      replace(parent, ordinal, node);
    }

    public RelNode rewrite(RelNode root) {
      return go(root);
    }

    @Override
    public String getActionName() {
      return MergeJoin2ShuffledHashJoinRewriter.class.getSimpleName();
    }

    /**
     * A join in both sets is left unchanged, so one optimized path is enough to keep it a merge
     * join.
     */
    private void replace(RelNode parent, int ordinal, RelNode node) {
      if (node instanceof OdpsPhysicalMergeJoin
          && degenerator.nonOptimizedNodes.contains(node)
          && !degenerator.shuffleOptimizedNodes.contains(node)) {
        RelNode mj = degenerator.rewrittenNodeMap.get(node);
        if (mj == null) {
          RelMetadataQuery mq = OdpsRelMetadataQuery.instance();
          // Index of the input with the largest estimated row count, with ties going to the later
          // input: counts 100 and 500 give 1, and 300 and 300 also give 1.
          int maxIdx = Ord.zip(node.getInputs())
              .stream()
              .reduce((i, o1) ->
                  mq.getRowCount(i.e) > mq.getRowCount(o1.e) ? i : o1)
              .get().i;
          // The copy keeps the same inputs but drops the collation trait, so it no longer claims
          // sorted output, and it takes maxIdx as an extra argument.
          mj = ((OdpsPhysicalMergeJoin) node).copy(
              node.getTraitSet().replace(RelCollations.EMPTY),
              node.getInputs(),
              maxIdx);
          degenerator.rewrittenNodeMap.put(node, mj);
        }
        // Because copies are reused, every parent of a shared join ends up pointing at the same
        // new node.
        replaceInput(parent, node, mj, null);
      }
    }
  }
}
