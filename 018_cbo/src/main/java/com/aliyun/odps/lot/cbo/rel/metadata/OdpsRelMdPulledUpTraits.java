/*
 * Computes, as a Calcite metadata handler, the candidate trait sets (a distribution plus a
 * collation) that a relational node's output may already carry. The reflective provider in SOURCE
 * sends each query to the traits overload that matches the node's class. Most overloads fetch
 * their inputs' candidates through OdpsRelMetadataQuery.pulledUpTraits, so the work recurses down
 * the tree, and then remap those candidates through a column mapping into the node's own output
 * positions. Table scans and Values produce the first candidates, while joins, aggregates and
 * windows also add a hash trait built on their own keys. The static apply, applyStrict and
 * partialApply helpers move one trait set or a list of them through a mapping, and the list forms
 * drop duplicates and trait sets that say nothing.
 */
package com.aliyun.odps.lot.cbo.rel.metadata;

import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.OdpsRelFieldCollation;
import com.aliyun.odps.lot.cbo.rel.RelOptPartition;
import com.aliyun.odps.lot.cbo.rel.odps.AbstractQueryableTableScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.trait.OdpsRelDistributions;
import com.aliyun.odps.lot.cbo.trait.RelTraitSetUtil;
import com.aliyun.odps.lot.cbo.trait.TraitAlignmentUtil;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.linq4j.tree.Types;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.RelTrait;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelCollations;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.SetOp;
import org.apache.calcite.rel.core.SortExchange;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.core.Window;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.MetadataHandler;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.MultiJoin;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.Util;
import org.apache.calcite.util.mapping.MappingType;
import org.apache.calcite.util.mapping.Mappings;

@SuppressWarnings("unused")
public class OdpsRelMdPulledUpTraits
      implements MetadataHandler<OdpsMetadata.PulledUpTraits> {
   /**
    * Binds this handler to the single "traits" method of PulledUpTraits; reflective dispatch picks
    * the most specific overload below for each node class, falling back to the RelNode one.
    */
   public static final RelMetadataProvider SOURCE =
         ReflectiveRelMetadataProvider.reflectiveSource(new OdpsRelMdPulledUpTraits(),
                                                        new Method[]{Types.lookupMethod(OdpsMetadata.PulledUpTraits.class,
                                                                                        "traits", new Class[0])});

   /**
    * Shared immutable empty result; adding to it throws, so callers that want to extend a result
    * must copy it first.
    */
   private static ImmutableList<RelTraitSet> EMPTY = ImmutableList.of();

   @Override
   public MetadataDef<OdpsMetadata.PulledUpTraits> getDef() {
      return OdpsMetadata.PulledUpTraits.DEF;
   }

   /**
    * Fallback for node classes with no more specific overload: no candidates are reported.
    */
   public List<RelTraitSet> traits(RelNode rel, RelMetadataQuery mq) {
      return EMPTY;
   }

   /**
    * A subset is answered through its best member once one is chosen, otherwise through its
    * original node; Util.first returns the first argument unless it is null.
    */
   public List<RelTraitSet> traits(RelSubset rel, RelMetadataQuery mq) {
      assert mq instanceof OdpsRelMetadataQuery;
      OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
      return omq.pulledUpTraits(
            (RelNode) Util.first(rel.getBest(), rel.getOriginal()));
   }

   /**
    * Collects candidates from each input named by getDeliveredTraitInput that has equi-join keys.
    * Each input's candidates are remapped into join-wide column positions and a hash-on-keys trait
    * is added. An empty condition, a condition with no cross-input equalities, or no delivering
    * input gives an empty mutable list.
    */
   public List<RelTraitSet> traits(Join rel, RelMetadataQuery mq) {
      List<RexNode> rexList = new ArrayList<>();
      RelOptUtil.decomposeConjunction(rel.getCondition(), rexList);
      if (rexList.isEmpty()) {
         return Lists.newArrayList();
      }

      // Example: left has 3 fields, right has 2, and the condition is $1 = $4; the result is {0:
      // [{1}], 1: [{4}]}, and those positions are join-wide rather than input-local.
      Map<Integer, List<ImmutableBitSet>> joinKeys = resolveJoinKey(rel.getInputs(), rexList);
      if (joinKeys.isEmpty()) {
         return Lists.newArrayList();
      }

      List<Integer> deliveredInputs = OdpsRelOptUtils.getDeliveredTraitInput(rel);
      if (deliveredInputs.isEmpty()) {
         return Lists.newArrayList();
      }

      // The TreeMap is keyed by each input's row count, so after flattening, candidates from the
      // smaller input come first, and inputs with equal row counts share one bucket.
      OptimizerConfig config = OdpsRelContext.getInstance(rel.getCluster()).getConfig();
      TreeMap<Double, List<RelTraitSet>> traitsMap = Maps.newTreeMap();
      int fieldCnt = rel.getRowType().getFieldCount();
      // shift is the join-wide offset of the current input's first column; it must grow for every
      // input, skipped or not, or later key positions would point into the wrong input.
      int shift = 0;
      for (Ord<RelNode> ord : Ord.zip(rel.getInputs())) {
         if (!deliveredInputs.contains(ord.i)) {
            shift += ord.e.getRowType().getFieldCount();
            continue;
         }

         assert mq instanceof OdpsRelMetadataQuery;
         OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
         Double rowCount = omq.getRowCount(ord.e);

         RelNode input = rel.getInput(ord.getKey());
         List<RelTraitSet> inputTraits = omq.pulledUpTraits(input);
         // A binary join always gets an entry for both sides here, because resolveJoinKey records
         // only equalities between two different inputs.
         for (ImmutableBitSet keys : joinKeys.get(ord.getKey())) {
            Map<Integer, Integer> map = new HashMap<>();
            for (Integer k : keys.asList()) {
               // Maps an input-local column to its join-wide position; with the example above, the
               // right input (shift 3) gets {1 -> 4} and the left gets {1 -> 1}.
               map.put(k - shift, k);
            }

            Mappings.TargetMapping mapping = Mappings.target(map, fieldCnt, fieldCnt);
            List<RelTraitSet> traits = RelTraitSetUtil.deduceTraits(inputTraits,
                                                                    mapping, keys,
                                                                    config);
            // Besides what the input already carries, the join itself can deliver hash
            // distribution on these keys, so that trait is always appended as a candidate.
            RelTraitSet t = createTraitByKeys(rel.getTraitSet(), keys.asList());
            traits.add(t);

            // Merges into the existing bucket so two inputs with the same row count do not
            // overwrite each other's candidates.
            if (traitsMap.containsKey(rowCount)) {
               traitsMap.get(rowCount).addAll(traits);
            } else {
               traitsMap.put(rowCount, traits);
            }
         }

         shift += rel.getInput(ord.getKey()).getRowType().getFieldCount();
      }

      List<RelTraitSet> traits = Lists.newArrayList();
      traitsMap.values().forEach(traits::addAll);
      return RelTraitSetUtil.throttle(traits);
   }

   /**
    * Same flow as the binary join, but the keys come from the node itself: input 0 uses the
    * left-most parent join keys and input n uses join item n-1. An input with no keys contributes
    * nothing but still advances shift.
    */
   public List<RelTraitSet> traits(OdpsMultiJoin rel, RelMetadataQuery mq) {
      List<Integer> deliveredInputs = OdpsRelOptUtils.getDeliveredTraitInput(rel);
      if (deliveredInputs.isEmpty()) {
         return Lists.newArrayList();
      }

      OptimizerConfig config = OdpsRelContext.getInstance(rel.getCluster()).getConfig();
      assert mq instanceof OdpsRelMetadataQuery;
      OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;

      TreeMap<Double, List<RelTraitSet>> traitsMap = Maps.newTreeMap();
      int fieldCnt = rel.getRowType().getFieldCount();
      int shift = 0;
      for (Ord<RelNode> ord : Ord.zip(rel.getInputs())) {
         if (!deliveredInputs.contains(ord.i)) {
            shift += ord.e.getRowType().getFieldCount();
            continue;
         }

         RelNode input = rel.getInput(ord.getKey());
         Double rowCount = omq.getRowCount(ord.e);
         List<RelTraitSet> inputTraits = omq.pulledUpTraits(input);

         List<Integer> keys;
         if (ord.getKey() == 0) {
            keys = OdpsRelOptUtils.convertRexInputRefToKeys(rel.getLeftMostParentJoinKeys());
         } else {
            keys = OdpsRelOptUtils.convertRexInputRefToKeys(((OdpsJoinItem) rel.getJoinItems().get(ord.getKey() - 1)).getJoinKeys());
         }

         // Skipping here still moves shift past this input so the offsets of the following inputs
         // stay correct.
         if (keys.isEmpty()) {
            shift += ord.e.getRowType().getFieldCount();
            continue;
         }

         Map<Integer, Integer> map = new HashMap<>();
         for (Integer k : keys) {
            map.put(k - shift, k);
         }

         Mappings.TargetMapping mapping = Mappings.target(map , fieldCnt, fieldCnt);
         List<RelTraitSet> traits = RelTraitSetUtil.deduceTraits(inputTraits, mapping, ImmutableBitSet.of(keys), config);

         // 这里将join key的分布信息直接对齐,暂时不会影响功能,倒是会略微影响一点点性能的(多查询一次node，然后多对齐一次拷贝).
         RelTraitSet t = createTraitByKeys(rel.getTraitSet(), keys);
         traits.add(t);

         if (traitsMap.containsKey(rowCount)) {
            traitsMap.get(rowCount).addAll(traits);
         } else {
            traitsMap.put(rowCount, traits);
         }

         shift += rel.getInput(ord.getKey()).getRowType().getFieldCount();
      }

      List<RelTraitSet> traits = Lists.newArrayList();
      traitsMap.values().forEach(traits::addAll);
      return RelTraitSetUtil.throttle(traits);
   }

   /**
    * Groups the conjuncts of the form $a = $b whose two sides fall in different inputs, and
    * returns, for each input index, the distinct key bitsets it uses. Each bitset holds join-wide
    * positions, and there is one bitset for each input pair the input is joined with. Any other
    * conjunct is ignored.
    */
   private Map<Integer, List<ImmutableBitSet>> resolveJoinKey(
         List<RelNode> inputs, List<RexNode> rexList) {
      // 关于剩余条件, 由于不能推导出有用的分布信息，因此不进行处理.
      List<Integer> relShifts = new ArrayList<>();
      // relShifts holds each input's exclusive end offset; inputs of 3, 2 and 4 fields give [3, 5,
      // 9].
      int tmpShift = 0;
      for (RelNode node : inputs) {
         tmpShift += node.getRowType().getFieldCount();
         relShifts.add(tmpShift);
      }

      // Keyed by an (input, input) pair with the lower input first; insertion order is kept so the
      // output follows the order the conditions were seen.
      Map<Pair<Integer, Integer>, Set<Pair<Integer, Integer>>> edges = Maps.newLinkedHashMap();
      for (RexNode r : rexList) {
         if (r instanceof RexCall && r.getKind() == SqlKind.EQUALS) {
            RexCall call = (RexCall) r;
            List<RexNode> operands = call.getOperands();
            if ((operands.get(0) instanceof RexInputRef)
                && (operands.get(1) instanceof RexInputRef)) {
               int key1 = ((RexInputRef) operands.get(0)).getIndex();
               int key2 = ((RexInputRef) operands.get(1)).getIndex();
               // Ordering the pair makes $4 = $1 and $1 = $4 land in the same edge, and because
               // offsets increase it also gives e1 <= e2.
               if (key1 > key2) {
                  int tmp = key1;
                  key1 = key2;
                  key2 = tmp;
               }

               int e1 = -1;
               int e2 = -1;
               int i = 0;
               for (Integer s : relShifts) {
                  // The owning input is the first one whose end offset is greater than the key:
                  // with [3, 5, 9], key 4 belongs to input 1 and key 5 to input 2.
                  if (e1 == -1 && key1 < s) {
                     e1 = i;
                  }

                  if (e2 == -1 && key2 < s) {
                     e2 = i;
                  }

                  i++;
               }

               // Holds as long as every referenced column lies inside the concatenated inputs.
               assert e1 != -1 && e2 != -1;
               // An equality between two columns of the same input links no inputs, so it cannot
               // serve as a join key.
               if (e1 != e2) {
                  Set<Pair<Integer, Integer>> edge = edges.get(Pair.of(e1, e2));
                  if (edge == null) {
                     edge = Sets.newLinkedHashSet();
                  }

                  edge.add(Pair.of(key1, key2));
                  edges.put(Pair.of(e1, e2), edge);
               }
            }
         }
      }

      Map<Integer, List<ImmutableBitSet>> joinKeys = new HashMap<>();
      for (Map.Entry<Pair<Integer, Integer>, Set<Pair<Integer, Integer>>> entry : edges.entrySet()) {
         int left = entry.getKey().getKey();
         int right = entry.getKey().getValue();
         ImmutableBitSet.Builder leftBitSetBuilder = ImmutableBitSet.builder();
         ImmutableBitSet.Builder rightBitSetBuilder = ImmutableBitSet.builder();

         // Each pair keeps its lower key on the left side, and since e1 <= e2 that key belongs to
         // the left input of the edge.
         for (Pair<Integer, Integer> k : entry.getValue()) {
            leftBitSetBuilder.set(k.getKey());
            rightBitSetBuilder.set(k.getValue());
         }

         List<ImmutableBitSet> leftKeys = joinKeys.get(left);
         if (leftKeys == null) {
            leftKeys = new ArrayList<>();
         }

         ImmutableBitSet leftBitSet = leftBitSetBuilder.build();
         // Drops a duplicate bitset when the same key set ties an input to several other inputs,
         // so no candidate is computed twice.
         if (!leftKeys.contains(leftBitSet)) {
            leftKeys.add(leftBitSet);
         }

         (joinKeys).put(left, leftKeys);

         List<ImmutableBitSet> rightKeys = (joinKeys).get(right);
         if (rightKeys == null) {
            rightKeys = new ArrayList<>();
         }

         ImmutableBitSet rightBitSet = rightBitSetBuilder.build();
         if (!rightKeys.contains(rightBitSet)) {
            rightKeys.add(rightBitSet);
         }
         (joinKeys).put(right, rightKeys);
      }

      return joinKeys;
   }

   /**
    * Pools the inner join filter and every outer join condition into one conjunct list, then
    * proceeds like the binary join. Delivered inputs without any equi key are skipped, which can
    * happen here since there may be more than two inputs.
    */
   public List<RelTraitSet> traits(MultiJoin rel, RelMetadataQuery mq) {
      // full outer join不能演绎出有用信息
      if (rel.isFullOuterJoin()) {
         return Lists.newArrayList();
      }

      List<RexNode> rexList = new ArrayList<>();
      RelOptUtil.decomposeConjunction(rel.getJoinFilter(), rexList);
      for (RexNode r : rel.getOuterJoinConditions()) {
         RelOptUtil.decomposeConjunction(r, rexList);
      }

      if (rexList.isEmpty()) {
         return Lists.newArrayList();
      }

      Map<Integer, List<ImmutableBitSet>> joinKeys = resolveJoinKey(rel.getInputs(), rexList);
      if (joinKeys.isEmpty()) {
         return Lists.newArrayList();
      }

      List<Integer> deliveredInputs = OdpsRelOptUtils.getDeliveredTraitInput(rel);
      if (deliveredInputs.isEmpty()) {
         return Lists.newArrayList();
      }

      OptimizerConfig config = OdpsRelContext.getInstance(rel.getCluster()).getConfig();
      TreeMap<Double, List<RelTraitSet>> traitsMap = Maps.newTreeMap();
      int fieldCnt = rel.getRowType().getFieldCount();
      int shift = 0;
      for (Ord<RelNode> ord : Ord.zip(rel.getInputs())) {
         if (!deliveredInputs.contains(ord.getKey())) {
            shift += ord.e.getRowType().getFieldCount();
            continue;
         }

         assert mq instanceof OdpsRelMetadataQuery;
         OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
         Double rowCount = omq.getRowCount(ord.e);

         RelNode input = rel.getInput(ord.getKey());
         List<RelTraitSet> inputTraits = omq.pulledUpTraits(input);

         // With three or more inputs, a delivering input may take part in no cross-input equality;
         // shift is still advanced before skipping.
         if (joinKeys.get(ord.getKey()) == null) {
            shift += ord.e.getRowType().getFieldCount();
            continue;
         }

         for (ImmutableBitSet keys : joinKeys.get(ord.getKey())) {
            Map<Integer, Integer> map = new HashMap<>();
            for (Integer k : keys.asList()) {
               map.put(k - shift, k);
            }

            Mappings.TargetMapping mapping = Mappings.target(map, fieldCnt, fieldCnt);
            List<RelTraitSet> traits = RelTraitSetUtil.deduceTraits(inputTraits,
                                                                    mapping, keys,
                                                                    config);
            RelTraitSet t = createTraitByKeys(rel.getTraitSet(), keys.asList());
            traits.add(t);

            if (traitsMap.containsKey(rowCount)) {
               traitsMap.get(rowCount).addAll(traits);
            } else {

               traitsMap.put(rowCount, traits);
            }
         }

         shift += rel.getInput(ord.getKey()).getRowType().getFieldCount();
      }

      List<RelTraitSet> traits = Lists.newArrayList();
      traitsMap.values().forEach(traits::addAll);
      return RelTraitSetUtil.throttle(traits);
   }

   /**
    * Only active when cluster-table shuffle optimization is enabled. The table's clustering
    * becomes the single candidate unless its distribution is ANY. For a partitioned scan over
    * anything other than exactly one qualified partition, each partition's clustering is looked up
    * and the scan qualifies only if every partition yields the same trait set.
    */
   public List<RelTraitSet> traits(TableScan scan, RelMetadataQuery mq) {
      OptimizerConfig config = OdpsRelContext.getInstance(scan.getCluster()).getConfig();
      if (!config.enableClusterTableShuffleOptimization()) {
         return EMPTY;
      }

      RelTraitSet baseTrait = scan.getCluster().traitSet();
      OdpsRelOptTable table = (OdpsRelOptTable) scan.getTable();
      RelTraitSet traitSet;
      // Non-partitioned tables and partitioned tables pruned to exactly one partition take the
      // else branch; a null, empty, or multi-partition list takes this one.
      if (table.getTable().isPartitioned()
          && (table.getQualifiedPartitions() == null || table.getQualifiedPartitions().size() != 1)) {
         Map<RelTraitSet, List<Partition>> groupedPartitions = new LinkedHashMap<>();
         // A null list, or more partitions than getTableScanSplitNum, leaves the map empty and the
         // scan reports nothing.
         if (null != table.getQualifiedPartitions()
             && table.getQualifiedPartitions().size() <= config.getTableScanSplitNum()) {
            for (RelOptPartition partition: table.getQualifiedPartitions()) {
               Partition p = partition.getPartition().getInnerPartition();
               Pair<RelDistribution, RelCollation> subPair = table.getTraitForOnePartition(p.getCluster(), false);
               RelTraitSet subTrait = baseTrait.replace((RelTrait) subPair.getKey()).replace((RelTrait) subPair.getValue());
               // Partitions are grouped by trait-set equality, so partitions with identical
               // clustering share one key.
               List<Partition> partitions = groupedPartitions.computeIfAbsent(subTrait, k -> new ArrayList<>());
               partitions.add(p);
            }
         }

         // Zero groups or differing clusterings across partitions mean no single layout holds for
         // the whole scan.
         if (groupedPartitions.isEmpty() || groupedPartitions.size() != 1) {
            return EMPTY;
         }

         traitSet = groupedPartitions.keySet().iterator().next();
         assert traitSet != null;
      } else {
         // Takes only the first entry of the internal collation list, so that list is expected to
         // be non-empty here.
         traitSet = scan.getCluster().traitSet().replace(table.getInternalDistribution()).replace(
               (RelTrait) table.getInternalCollationList().get(0));
      }

      RelDistribution d = traitSet.getTrait(RelDistributionTraitDef.INSTANCE);
      if (d.getType() == RelDistribution.Type.ANY) {
         return EMPTY;
      }

      List<RelTraitSet> ret = Lists.newArrayList();
      ret.add(traitSet);
      return ret;
   }

   /**
    * Builds a mapping from input columns to output positions using only projections that are bare
    * input references; computed expressions map nothing. If one input column is projected twice,
    * the later position wins: projects [$2, $0, $2] give {2 -> 2, 0 -> 1}.
    */
   public List<RelTraitSet> traits(Project project, RelMetadataQuery mq) {
      RelNode input = project.getInput();
      assert mq instanceof OdpsRelMetadataQuery;
      Map<Integer, Integer> inputRefs = new HashMap<>();

      int i = 0;
      for (RexNode rexNode : project.getProjects()) {
         if (rexNode instanceof RexInputRef) {
            RexInputRef refNode = (RexInputRef) rexNode;
            inputRefs.put(refNode.getIndex(), i);
         }
         i++;
      }

      List<RelTraitSet> traitSets = ((OdpsRelMetadataQuery) mq).pulledUpTraits(input);
      final Mappings.TargetMapping mapping =
            Mappings.target(
                  inputRefs::get,
                  input.getRowType().getFieldCount(),
                  project.getRowType().getFieldCount());

      final OptimizerConfig config = OdpsRelContext.getInstance(project.getCluster()).getConfig();
      // The configured correlated-shuffle type picks between the partial and the full mapping
      // utility; the range-partial flag is forwarded either way.
      if (config.getCorrelatedShuffleType() == OptimizerConfig.CorrelatedShuffleType.AGGRESSIVE) {
         return RelTraitSetUtil.partialApply(traitSets, mapping,
                                             config.enableRangePartialPartitioning());
      } else {
         return RelTraitSetUtil.apply(traitSets, mapping,
                                      config.enableRangePartialPartitioning());
      }
   }

   /**
    * Moves one trait set through a mapping. If the mapped distribution is ANY, both traits come
    * back cleared. Otherwise the longest prefix of sort fields whose columns are mapped is kept:
    * collation [0, 2, 1] with 2 unmapped becomes [0].
    */
   public static RelTraitSet apply(RelTraitSet traits, Mappings.TargetMapping mapping) {
      RelDistribution d = traits.getTrait(RelDistributionTraitDef.INSTANCE);
      RelCollation c = traits.getTrait(RelCollationTraitDef.INSTANCE);
      RelTraitSet t = traits.replace(RelDistributions.ANY).replace(RelCollations.EMPTY);

      RelDistribution newDist = d.apply(mapping);
      if (newDist.getType() == RelDistribution.Type.ANY) {
         return t;
      }

      t = t.replace(newDist);

      List<OdpsRelFieldCollation> collations = Lists.newArrayList();
      for (RelFieldCollation ifc : c.getFieldCollations()) {
         int idx = OdpsRelOptUtils.getMappingTargetOpt(mapping,
                                                       ifc.getFieldIndex());
         // A negative index means the sort column is not in the mapping; later fields are dropped
         // too, because an ordering is only valid as a prefix.
         if (idx < 0) {
            break;
         }

         collations.add(OdpsRelFieldCollation.convert(ifc.copy(idx)));
      }

      RelCollation newColl = OdpsRelCollations.of(collations);
      t = t.replace(newColl);
      return t;
   }

   /**
    * Like apply, but when any sort field is unmapped the whole collation is dropped and only the
    * mapped distribution is kept: collation [0, 2, 1] with 2 unmapped gives an empty collation.
    */
   public static RelTraitSet applyStrict(RelTraitSet traits,
                                         Mappings.TargetMapping mapping) {
      RelDistribution d = traits.getTrait(RelDistributionTraitDef.INSTANCE);
      RelCollation c = traits.getTrait(RelCollationTraitDef.INSTANCE);
      RelTraitSet t = traits.replace(RelDistributions.ANY).replace(RelCollations.EMPTY);
      RelDistribution newDist = d.apply(mapping);
      if (newDist.getType() == RelDistribution.Type.ANY) {
         return t;
      }

      t = t.replace(newDist);
      List<OdpsRelFieldCollation> collations = Lists.newArrayList();
      for (RelFieldCollation ifc : c.getFieldCollations()) {
         int idx = OdpsRelOptUtils.getMappingTargetOpt(mapping,
                                                       ifc.getFieldIndex());
         if (idx < 0) {
            return t;
         }

         collations.add(OdpsRelFieldCollation.convert(ifc.copy(idx)));
      }

      RelCollation newColl = OdpsRelCollations.of(collations);
      t = t.replace(newColl);
      return t;
   }

   /**
    * Maps each trait set and keeps the distinct, non-naive results in input order. Range
    * distributions go through the full apply unless partial range is allowed; all other
    * distributions go through the partial form.
    */
   public static List<RelTraitSet> partialApply(List<RelTraitSet> traits, Mappings.TargetMapping mapping,
                                                boolean allowPartialRange) {
      List<RelTraitSet> deducedTraits = Lists.newArrayList();
      for (RelTraitSet traitSet : traits) {
         RelTraitSet tmp;
         RelDistribution distribution = traitSet.getTrait(RelDistributionTraitDef.INSTANCE);
         if (distribution.getType() == RelDistribution.Type.RANGE_DISTRIBUTED && !allowPartialRange) {
            tmp = apply(traitSet, mapping);
         } else {
            tmp = partialApply(traitSet, mapping);
         }

         if (!deducedTraits.contains(tmp) && !isNaive(tmp)) {
            deducedTraits.add(tmp);
         }
      }

      return deducedTraits;
   }

   /**
    * Applies the mapping, then appends an ascending sort on every cluster key the collation does
    * not already cover, in increasing index order: a mapped collation [3] with cluster keys {1, 3}
    * becomes [3, 1 ASC].
    */
   private static RelTraitSet deduceTrait(RelTraitSet traits, Mappings.TargetMapping mapping,
                                          ImmutableBitSet clusterKeys) {
      final RelTraitSet deduced = apply(traits, mapping);

      // 将排序字段中没有的簇key补齐.
      RelCollation collation = deduced.getTrait(RelCollationTraitDef.INSTANCE);
      final ImmutableBitSet.Builder sortKeys = ImmutableBitSet.builder();
      List<RelFieldCollation> fields = collation.getFieldCollations();
      fields.forEach(f -> sortKeys.set(f.getFieldIndex()));
      ImmutableBitSet looseEnds = clusterKeys.except(sortKeys.build());
      if (looseEnds.isEmpty()) {
         return deduced;
      }

      List<OdpsRelFieldCollation> newFields = Lists.newArrayList();
      newFields.addAll(OdpsRelFieldCollation.convert(fields));
      for (Integer i : looseEnds) {
         newFields.add(new OdpsRelFieldCollation(i, RelFieldCollation.Direction.ASCENDING));
      }

      return deduced.replace(OdpsRelCollations.of(newFields));
   }

   /**
    * Maps each trait set independently with the same mapping and cluster keys; unlike the list
    * apply, duplicates and naive results are kept.
    */
   private static List<RelTraitSet> deduceTraits(List<RelTraitSet> traits,
                                                 Mappings.TargetMapping mapping,
                                                 ImmutableBitSet clusterKeys) {
      return traits.stream().map(t -> deduceTrait(t, mapping, clusterKeys)).collect(Collectors.toList());
   }

   /**
    * Keeps the longest prefix of sort fields whose columns have a mapping target, renumbered to
    * those targets; an unmapped first field gives an empty collation.
    */
   public static RelCollation partialApplyCollation(RelCollation collation,
                                  Mappings.TargetMapping mapping) {
      List<OdpsRelFieldCollation> collations = Lists.newArrayList();
      for (RelFieldCollation ifc : collation.getFieldCollations()) {
         int idx = OdpsRelOptUtils.getMappingTargetOpt(mapping,
                                                       ifc.getFieldIndex());
         if (idx < 0) {
            break;
         }

         collations.add(OdpsRelFieldCollation.convert(ifc.copy(idx)));
      }

      return OdpsRelCollations.of(collations);
   }

   /**
    * Uses the partial distribution mapping from OdpsRelDistributions; an ANY result clears both
    * traits, otherwise the distribution is kept along with the mapped collation prefix.
    */
   public static RelTraitSet partialApply(RelTraitSet traits,
                                          Mappings.TargetMapping mapping) {
      final RelDistribution d = traits.getTrait(RelDistributionTraitDef.INSTANCE);
      final RelCollation c = traits.getTrait(RelCollationTraitDef.INSTANCE);
      final RelTraitSet t =  traits.replace(RelDistributions.ANY).replace(OdpsRelCollations.EMPTY);

      RelDistribution newDist = OdpsRelDistributions.partialApply(d, mapping);
      if (newDist.getType() == RelDistribution.Type.ANY) {
         return t;
      }

      RelCollation newCollation = partialApplyCollation(c, mapping);
      return t.replace(newDist).replace(newCollation);
   }

   /**
    * Full-apply counterpart of the list partialApply; duplicates are detected by trait-set
    * equality, and first occurrences win.
    */
   public static List<RelTraitSet> apply(List<RelTraitSet> traitSets,
                                         Mappings.TargetMapping mapping) {
      List<RelTraitSet> deducedTraits = Lists.newArrayList();
      for (RelTraitSet traitSet : traitSets) {
         RelTraitSet tmp = apply(traitSet, mapping);
         if (!deducedTraits.contains(tmp) && !isNaive(tmp)) {
            deducedTraits.add(tmp);
         }
      }

      return deducedTraits;
   }

   /**
    * True when the trait set has ANY distribution and no sort fields, which says nothing about
    * data layout.
    */
   public static boolean isNaive(RelTraitSet traits) {
      return traits.getTrait(RelDistributionTraitDef.INSTANCE).getType()
             == RelDistribution.Type.ANY
             && traits.getTrait(RelCollationTraitDef.INSTANCE)
                      .getFieldCollations()
                      .isEmpty();
   }

   /**
    * Literal rows are reported as broadcast-distributed, one candidate only.
    */
   public List<RelTraitSet> traits(Values values, RelMetadataQuery mq) {
      return ImmutableList.of(values.getCluster().traitSet().replace(OdpsRelDistributions.BROADCAST_DISTRIBUTED));
   }

   /**
    * Lists the exchange's own target layout first, including the collation for a sort exchange,
    * followed by those input candidates that already satisfy it, since they carry at least as much
    * as the target. The result is a new mutable list.
    */
   public List<RelTraitSet> traits(Exchange rel, RelMetadataQuery mq) {
      RelTraitSet required = rel.getCluster().traitSet().replace(rel.distribution);
      if (rel instanceof SortExchange) {
         required = required.replace(((SortExchange) rel).getCollation());
      }

      final RelTraitSet req = required;
      OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
      List<RelTraitSet> satisfied = omq.pulledUpTraits(rel.getInput()).stream().filter(t -> t.satisfies(req)).collect(
            Collectors.toList());
      List<RelTraitSet> traits = Lists.newArrayList();
      traits.add(required);
      traits.addAll(satisfied);
      return traits;
   }

   /**
    * Set operations other than Union, which has its own overload, report no candidates.
    */
   public List<RelTraitSet> traits(SetOp apply, RelMetadataQuery mq) {
      return EMPTY;
   }

   /**
    * Maps each group column to its output position, so group set {1, 4} yields 1 -> 0 and 4 -> 1,
    * and deduces input candidates with the group range as keys. A hash trait on all group outputs
    * is added unless the aggregate has no group keys.
    */
   public List<RelTraitSet> traits(Aggregate agg, RelMetadataQuery mq) {
      RelNode input = agg.getInput();
      assert mq instanceof OdpsRelMetadataQuery;
      List<RelTraitSet> traitSets = ((OdpsRelMetadataQuery) mq).pulledUpTraits(input);
      final Mappings.TargetMapping mapping =
            Mappings.create(
                  MappingType.INVERSE_SURJECTION,
                  input.getRowType().getFieldCount(),
                  agg.getGroupCount());

      List<Integer> groupSet = agg.getGroupSet().asList();
      for (int i = 0; i < agg.getGroupCount(); i++) {
         mapping.set(groupSet.get(i), i);
      }

      OptimizerConfig config = OdpsRelContext.getInstance(input.getCluster()).getConfig();
      List<RelTraitSet> ret = RelTraitSetUtil.deduceTraits(traitSets, mapping,
                                                           ImmutableBitSet.range(0, agg.getGroupCount()), config);
      List<Integer> keys = ImmutableBitSet.range(0, agg.getGroupCount()).toList();
      if (!keys.isEmpty()) {
         ret.add(createTraitByKeys(input.getCluster().traitSet(), keys));
      }

      return RelTraitSetUtil.throttle(ret);
   }

   /**
    * Hash distribution on the keys plus a collation over the same keys in the same order, each
    * built with the single-index OdpsRelFieldCollation constructor.
    */
   private RelTraitSet createTraitByKeys(RelTraitSet traitSet, List<Integer> distKeys) {
      RelCollation order = OdpsRelCollations.of(
            distKeys.stream().map(OdpsRelFieldCollation::new).collect(Collectors.toList()));
      return createTraitByKeys(traitSet, distKeys, order);
   }

   private RelTraitSet createTraitByKeys(RelTraitSet traitSet,
                                         List<Integer> distKeys,
                                         RelCollation order) {
      return traitSet.replace(OdpsRelDistributions.hash(distKeys)).
            replace(order);
   }

   /**
    * Only the first window group is considered, so the window is expected to have at least one
    * group. Partition keys keep their positions through an identity mapping restricted to those
    * keys. Partition keys missing from the order keys are placed in front of them: partition by
    * {0, 2} with order [2 DESC] gives [0, 2 DESC].
    */
   public List<RelTraitSet> traits(Window window, RelMetadataQuery mq) {
      RelNode input = window.getInput();
      Window.Group group = window.groups.get(0);
      assert mq instanceof OdpsRelMetadataQuery;
      List<RelTraitSet> traitSets = ((OdpsRelMetadataQuery) mq).pulledUpTraits(input);

      int maxFieldCnt = input.getRowType().getFieldCount();
      final Mappings.TargetMapping mapping =
            Mappings.create(
                  MappingType.INVERSE_SURJECTION,
                  maxFieldCnt,
                  maxFieldCnt);

      for (Integer i : group.keys) {
         mapping.set(i, i);
      }

      OptimizerConfig config = OdpsRelContext.getInstance(window.getCluster()).getConfig();
      List<RelTraitSet> ret = RelTraitSetUtil.deduceTraits(traitSets, mapping, group.keys, config);
      List<Integer> keys = group.keys.toList();
      RelCollation order = group.orderKeys;
      // 不是这么直观, order by中没出现的key，都补上去同时设置升序.
      // order by a as b. over(partition by a, order by b). 这种key对a, b都需要排序，也就是说，a上面的取值，在每个partition中是有序的(大数排在子文件的尾部).
      ImmutableBitSet orderKeys = TraitAlignmentUtil.getCollationKeys(order);

      ImmutableBitSet unordered = ImmutableBitSet.of(keys).except(orderKeys);
      if (!unordered.isEmpty()) {
         List<OdpsRelFieldCollation> newCollationFields = Lists.newArrayList();
         unordered.forEach(n -> newCollationFields.add(new OdpsRelFieldCollation(n)));
         newCollationFields.addAll(OdpsRelFieldCollation.convert(order.getFieldCollations()));
         order = OdpsRelCollations.of(newCollationFields);
      }

      if (!keys.isEmpty()) {
         ret.add(createTraitByKeys(input.getCluster().traitSet(), keys, order));
      }

      return RelTraitSetUtil.throttle(ret);
   }

   /**
    * A filter removes rows but keeps columns and row placement, so the input's candidates pass
    * through unchanged.
    */
   public List<RelTraitSet> traits(Filter rel, RelMetadataQuery mq) {
      assert mq instanceof OdpsRelMetadataQuery;
      OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
      return omq.pulledUpTraits(rel.getInput());
   }

   /**
    * Answers with the candidates of the node returned by getRoot.
    */
   public List<RelTraitSet> traits(AbstractQueryableTableScan rel, RelMetadataQuery mq) {
      OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
      return omq.pulledUpTraits(rel.getRoot());
   }

   /**
    * Concatenates every input's candidates in input order before throttling; nothing here checks
    * that the inputs agree on a layout.
    */
   public List<RelTraitSet> traits(Union rel, RelMetadataQuery mq) {
      assert mq instanceof OdpsRelMetadataQuery;
      OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
      List<RelTraitSet> traitSets = Lists.newArrayList();
      for (RelNode input : rel.getInputs()) {
         traitSets.addAll(omq.pulledUpTraits(input));
      }

      return RelTraitSetUtil.throttle(traitSets);
   }
}

// End OdpsRelMdPulledUpTraits.java
