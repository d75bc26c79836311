/*
 * Lifts unions without collation up through a physical plan, so single-input nodes above them are
 * copied once per union branch. transform first records every node's parents, then walks the plan
 * bottom-up. For each unprocessed node, the visitor runs the first applicable handler and falls
 * back to the default. Handlers record in a shared context the nodes that now stand for each
 * original node, and parents read those as their inputs. Streamline reads and writes and hash
 * joins stop or reshape the fan-out, and all copies of the root end under one virtual root.
 */
package com.aliyun.odps.lot.cbo.planner;

import com.aliyun.odps.lot.cbo.rel.core.HashJoin;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalVirtualRoot;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineRead;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalTableSink;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalUnion;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils.RelNode2ParentMapping;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelVisitor;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnionSplitTransformer implements Transformer {

  private final static Log LOG = LogFactory.getLog(UnionSplitTransformer.class);

  /**
   * Instances are made only through go.
   */
  private UnionSplitTransformer() {
  }

  private static class UnionSplitVisitor extends RelVisitor {

    private interface SplitHandler {

      void process(RelNode node, UnionSplitContext context);

      boolean isApplicable(RelNode relNode);
    }

    /**
     * Order matters: the first handler whose isApplicable matches wins, and nodes matching none
     * fall to DefaultHandler, which accepts everything.
     */
    private static final List<SplitHandler> specialHandler = Lists
        .newArrayList(
            StreamlineReadHandler.INSTANCE,
            UnionHandler.INSTANCE,
            HashJoinHandler.INSTANCE,
            StreamlineWriteHandler.INSTANCE,
            TableSinkHandler.INSTANCE);

    private static class UnionSplitContext {

      /**
       * Maps each original node to the nodes that replace it; a node absent here stands for
       * itself.
       */
      private Map<Object, List<RelNode>> node2Newnodes = Maps.newHashMap();
      /**
       * Holds originals and every recorded replacement, so copies and unions created during the
       * walk are not processed again.
       */
      private Set<RelNode> visitedNodes = Sets.newHashSet();
      private RelNode2ParentMapping relNode2ParentMapping;

      /**
       * Lets every copy of a table sink share the id first given to the original sink.
       */
      public Map<RelNode, Integer> tableSinkIdMap = Maps.newHashMap();
      private int tableSinkIdGenerator = 0;

      public int nextTableSinkId() {
        tableSinkIdGenerator += 1;
        return tableSinkIdGenerator;
      }

      public UnionSplitContext(RelNode2ParentMapping relNode2ParentMapping) {
        this.relNode2ParentMapping = relNode2ParentMapping;
      }

      /**
       * Returns a new single-element list for unrecorded nodes, but the stored list itself
       * otherwise, so a caller that changes it changes the map.
       */
      public List<RelNode> getNewNodes(RelNode node) {
        List<RelNode> newNodes = node2Newnodes.get(node);
        if (newNodes == null) {
          newNodes = Lists.newArrayList(node);
        }
        return newNodes;
      }

      /**
       * Flattens each input's replacements in order: for inputs [A, U] with U replaced by [B, C],
       * the result is [A, B, C]; a node without inputs yields an empty list.
       */
      protected List<RelNode> getInputs(RelNode node) {
        List<RelNode> newInputs = Lists.newArrayList();
        if (node.getInputs() != null) {
          for (RelNode in : node.getInputs()) {
            newInputs.addAll(getNewNodes(in));
          }
        }
        return newInputs;
      }

      /**
       * Appends rather than overwrites, so recording a node twice accumulates both lists; the node
       * and each new node are marked visited.
       */
      protected void updateNewNodes(RelNode node, List<RelNode> newNodes) {
        List<RelNode> nodeCopies = node2Newnodes.get(node);
        if (nodeCopies == null) {
          nodeCopies = Lists.newArrayList();
          node2Newnodes.put(node, nodeCopies);
        }
        nodeCopies.addAll(newNodes);
        visitedNodes.addAll(newNodes);
        visitedNodes.add(node);
      }

      public List<RelNode> getParents(RelNode node) {
        return relNode2ParentMapping.getParents(node);
      }

      public boolean visited(RelNode node) {
        return visitedNodes.contains(node);
      }
    }

    private UnionSplitContext context;

    public UnionSplitContext getContext() {
      return context;
    }

    public UnionSplitVisitor(RelNode2ParentMapping relNode2ParentMapping) {
      context = new UnionSplitContext(relNode2ParentMapping);
    }

    private static class DefaultHandler implements SplitHandler {

      public static final SplitHandler INSTANCE = new DefaultHandler();

      /**
       * Records the result of processNode as this node's replacements; subclasses reuse this by
       * overriding processNode only.
       */
      @Override
      public void process(RelNode node, UnionSplitContext context) {
        List<RelNode> newNodes = processNode(node, context);
        context.updateNewNodes(node, newNodes);
      }

      /**
       * When the input count grew, one copy is made per new input; only a node with a single
       * input is split, since each copy takes exactly one. Other nodes keep their inputs.
       */
      protected List<RelNode> processNode(RelNode node, UnionSplitContext context) {
        // Example: a filter over a union replaced by [B, C] has one old and two new inputs, so it
        // becomes two filter copies, one on B and one on C.
        List<RelNode> oldInputs = node.getInputs();
        List<RelNode> newInputs = context.getInputs(node);
        List<RelNode> newNodes = Lists.newArrayList();
        if (oldInputs == null || newInputs == null || oldInputs.size() == newInputs.size()
            || oldInputs.size() != 1) {
          newNodes.add(node);
        } else {
          for (RelNode input : newInputs) {
            RelNode rel = node.copy(node.getTraitSet(), ImmutableList.of(input));
            newNodes.add(rel);
          }
        }
        return newNodes;
      }

      @Override
      public boolean isApplicable(RelNode relNode) {
        // The visitor uses this handler only after every special handler declined.
        return true;
      }
    }

    private static class TableSinkHandler extends DefaultHandler {

      public static final SplitHandler INSTANCE = new TableSinkHandler();

      private TableSinkHandler() {
      }

      public boolean isApplicable(RelNode relNode) {
        return relNode instanceof OdpsPhysicalTableSink;
      }

      /**
       * Splits like the default handler, then stamps every resulting sink with one id: the first
       * sink processed gets 1, and all its copies carry 1 through setOriginId.
       */
      protected List<RelNode> processNode(RelNode node, UnionSplitContext context) {
        List<RelNode> newNodes = super.processNode(node, context);

        Integer id = context.tableSinkIdMap.get(node);
        if (id == null) {
          id = context.nextTableSinkId();
          context.tableSinkIdMap.put(node, id);
        }

        for (RelNode newNode : newNodes) {
          if (newNode instanceof OdpsPhysicalTableSink) {
            ((OdpsPhysicalTableSink) newNode).setOriginId(id);
            context.tableSinkIdMap.put(newNode, id);
          }
        }

        return newNodes;
      }

    }

    /**
     * merge union to parent
     */
    private static class UnionHandler extends DefaultHandler {

      public static final SplitHandler INSTANCE = new UnionHandler();

      private UnionHandler() {
      }

      @Override
      public boolean isApplicable(RelNode relNode) {
        // Unions with a collation fall to the default handler and stay in the plan.
        return relNode instanceof OdpsPhysicalUnion
            && ((OdpsPhysicalUnion) relNode).getCollation() == null;
      }

      @Override
      public void process(RelNode node, UnionSplitContext context) {
        // The union itself disappears, because its replacements are its inputs' replacements; a
        // union of A and a union of B and C becomes [A, B, C].
        List<RelNode> inputs = context.getInputs(node);
        context.updateNewNodes(node, inputs);
      }
    }

    private static class StreamlineWriteHandler extends DefaultHandler {

      public static final SplitHandler INSTANCE = new StreamlineWriteHandler();

      private StreamlineWriteHandler() {
      }

      @Override
      public boolean isApplicable(RelNode relNode) {
        // Only range-distributed writes, or singleton writes with a non-negative limit, qualify;
        // other writes go to the default handler and may be copied per input.
        if (!(relNode instanceof OdpsPhysicalStreamlineWrite)) {
          return false;
        }
        RelDistribution dist = ((OdpsPhysicalStreamlineWrite) relNode).getDistribution();
        if (dist.getType() == RelDistribution.Type.RANGE_DISTRIBUTED) {
          return true;
        }

        if (dist.getType() == RelDistribution.Type.SINGLETON
            && ((OdpsPhysicalStreamlineWrite) relNode).getLimit() >= 0) {
          return true;
        }

        return false;
      }

      /**
       * input是union的，为了不影响distribution key的hash 把RS 变为
       *                 Union
       *                  |
       *                  |
       *       ------------^------------
       *       |                        |
       *       RS                      RS
       */
      @Override
      public List<RelNode> processNode(RelNode node, UnionSplitContext context) {
        // When the single input was split, each piece gets its own hash streamline, and those are
        // unioned back below the write through the parent mapping, so the write stays one node and
        // its parents do not fan out.
        List<RelNode> oldInputs = node.getInputs();
        List<RelNode> newInputs = context.getInputs(node);
        List<RelNode> newNodes = Lists.newArrayList();
        if (oldInputs != null && newInputs != null && oldInputs.size() != newInputs.size()) {
          List<RelNode> hashStreamlines = Lists.newArrayList();
          for (RelNode input : newInputs) {
            hashStreamlines.add(OdpsRelOptUtils.createHashStreamline(input));
          }
          OdpsPhysicalUnion union = OdpsPhysicalUnion.create(hashStreamlines);
          //assert oldInput of RS is only one
          assert oldInputs.size() == 1;
          context.relNode2ParentMapping.replaceInput(node, oldInputs.get(0), union);
        }
        newNodes.add(node);
        return newNodes;
      }
    }

    private static class StreamlineReadHandler extends DefaultHandler {

      public static final SplitHandler INSTANCE = new StreamlineReadHandler();

      private StreamlineReadHandler() {
      }

      @Override
      public boolean isApplicable(RelNode relNode) {
        return relNode instanceof OdpsPhysicalStreamlineRead;
      }

      /**
       * split read to smaller reads and
       * replace the read in its parents with a union of the split reads
       */
      @Override
      public void process(RelNode node, UnionSplitContext context) {
        List<RelNode> newRSs = processNode(node, context);
        if (newRSs.size() > 1) {
          OdpsPhysicalUnion union = OdpsPhysicalUnion
              .create(newRSs, ((OdpsPhysicalStreamlineRead) node).getCollation());
          //replace rs in parents with union
          List<RelNode> parents = context.getParents(node);
          if (parents != null && parents.size() > 0) {
            // Parents are deduplicated so each is rewritten once; every input slot pointing at the
            // read is switched to the union in place.
            for (RelNode p : Sets.newHashSet(parents)) {
              for (int i = 0; i < p.getInputs().size(); i++) {
                if (p.getInput(i) == node) {
                  p.replaceInput(i, union);
                }
              }
            }
          }
          context.updateNewNodes(node, newRSs);
          // Marks the union visited and standing for itself, so UnionHandler never removes it, and
          // parents now reading the union see one input and are not copied.
          context.updateNewNodes(union, ImmutableList.<RelNode>of(union));
        } else {
          context.updateNewNodes(node, newRSs);
        }
      }
    }

    /**
     * make sure HashJoin doesn't have union child
     * try to move union of inputs to parent
     * may create multiple hash join
     */
    private static class HashJoinHandler extends DefaultHandler {

      public static final SplitHandler INSTANCE = new HashJoinHandler();

      private HashJoinHandler() {
      }

      @Override
      public boolean isApplicable(RelNode relNode) {
        return relNode instanceof HashJoin;
      }

      @Override
      public void process(RelNode node, UnionSplitContext context) {
        HashJoin hashJoin = (HashJoin) node;
        List<RelNode> smallInputs = Lists.newArrayList();
        List<RelNode> bigInputs = Lists.newArrayList();

        // TODO :logic for multiple right
        bigInputs.addAll(context.getNewNodes(hashJoin.getPrime()));
        for (int i = 0; i < node.getInputs().size(); i++) {
          if (i != hashJoin.getPrimeIdx()) {
            smallInputs.add(node.getInput(i));
          }
        }
        List<RelNode> newNodes = Lists.newArrayList();

        // Example: prime index 0 split into [P1, P2], with one other input S, gives joins (P1, S1)
        // and (P2, S2), where S1 and S2 are separate deep clones of S.
        if (bigInputs.size() > 1) {
          for (int i = 0; i < bigInputs.size(); i++) {
            RelNode bigInput = bigInputs.get(i);
            List<RelNode> inputsCopy = Lists.newLinkedList();
            for (RelNode smallInput : smallInputs) {
              inputsCopy.add(cloneNode(smallInput));
            }
            inputsCopy.add(hashJoin.getPrimeIdx(), bigInput);
            newNodes.add(node.copy(node.getTraitSet(), inputsCopy));
          }
        } else {
          // An unsplit prime keeps the original join with its original inputs.
          newNodes.add(node);
        }

        context.updateNewNodes(node, newNodes);
      }

      /**
       * union may create multiple paths, make a clone of the small input for each of them;
       * inputs of a streamline write are wrapped in a project instead of being cloned further
       */
      private RelNode cloneNode(RelNode node) {

        // Recursion stops at streamline writes: each input of a write is wrapped in a project, so
        // the subtree beneath it is shared by all clones; a leaf is copied with an empty input
        // list.
        List<RelNode> clonedInputs = Lists.newArrayList();
        if (node instanceof OdpsPhysicalStreamlineWrite) {
          for (int i = 0; i < node.getInputs().size(); i++) {
            clonedInputs.add(OdpsRelOptUtils.createProject(node.getInput(i)));
          }
        } else {
          List<RelNode> inputs = node.getInputs();
          if (inputs != null && inputs.size() > 0) {
            clonedInputs = Lists.newArrayList();
            for (RelNode in : inputs) {
              clonedInputs.add(cloneNode(in));
            }
          }
        }
        RelNode clonedNode = node.copy(node.getTraitSet(), clonedInputs);
        if (LOG.isDebugEnabled()) {
          LOG.debug("Clone node " + clonedNode + " from node " + node);
        }
        return clonedNode;
      }

    }

    @Override
    public void visit(RelNode node, int ordinal, RelNode parent) {
      // Children are handled first, so every input's replacements exist before this node reads
      // them; the visited check follows, so each child still runs its own check.
      super.visit(node, ordinal, parent);

      if (context.visited(node)) {
        return;
      }
      if (LOG.isTraceEnabled()) {
        LOG.trace("process: " + node + ", parent: " + parent);
      }

      for (SplitHandler handler : specialHandler) {
        if (handler.isApplicable(node)) {
          handler.process(node, context);
          return;
        }
      }
      DefaultHandler.INSTANCE.process(node, context);

    }

  }

  @Override
  public RelNode transform(RelNode root) {
    RelNode2ParentMapping relNode2ParentMapping = new RelNode2ParentMapping();
    // The parent mapping must exist before the walk, because the read and write handlers rely on
    // it.
    relNode2ParentMapping.go(root);

    UnionSplitVisitor visitor = new UnionSplitVisitor(relNode2ParentMapping);
    visitor.go(root);

    // If the root was split, each copy becomes a child of the virtual root; otherwise the list
    // holds just the root.
    List<RelNode> newRootSet = visitor.getContext().getNewNodes(root);

    return LogicalVirtualRoot.create(newRootSet);
  }

  public static RelNode go(RelNode roots) {
    // A fresh transformer, and so a fresh context, is made per call.
    UnionSplitTransformer unionSplitTransformer = new UnionSplitTransformer();
    return unionSplitTransformer.transform(roots);
  }

}
