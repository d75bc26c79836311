/*
 * Moves computed join keys out of a multi join. Each equality key that is a call rather than a
 * plain column reference is appended as an extra column to the input it reads, and the join then
 * compares those columns by reference. getRewriteJoinKeys collects the expressions per input
 * index, rewriteJoinInputs wraps inputs in a project that appends them, and rewriteJoin remaps
 * every key, filter and non-equal condition to ordinals in the widened inputs. The remapping
 * helpers find an old ordinal by walking the field counts of old and new inputs side by side, so
 * both lists must keep the same order. A final project drops the appended columns again.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.hasher.TypeHasher;
import com.aliyun.odps.lot.cbo.rel.OdpsJoin;
import com.aliyun.odps.lot.cbo.rel.OdpsRelFieldCollation;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalProject;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.trait.OdpsRelDistributions;
import com.aliyun.odps.lot.cbo.type.OdpsSqlStdOperatorTable;
import com.aliyun.odps.lot.cbo.utils.OdpsRexUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.util.Pair;

/**
 *  Project inside Join with External sub expr:
 *  expression join keys are projected into the join inputs and referenced as input refs.
 */
public class JoinRewriter {
  /**
   * Names each appended key column as this prefix plus the column's position in its input's
   * expression list, so numbering restarts at 0 for every input.
   */
  private static final String PREFIX = "sel4join_";  // rewrite multi-join prefix

  /**
   * The steps must run in this order: the map built first fixes which columns each input gains
   * and, through list positions, the ordinals the rewritten keys point to.
   */
  public static RelNode rewrite(OdpsMultiJoin node){
    Map<Integer, List<Pair<RexNode, RexNode>>> externalKeysMap = getRewriteJoinKeys(node);
    List<RelNode> newInputs = rewriteJoinInputs(externalKeysMap, node);
    return rewriteJoin(newInputs, node, externalKeysMap);
  }

  /**
   * Only equality pairs are checked; a computed expression that appears only in a filter or a
   * non-equal condition does not trigger a rewrite.
   */
  public static boolean needRewrite(OdpsMultiJoin node){
    for (OdpsJoinItem joinItem : node.getJoinItems()) {
      List<OdpsJoinItem.EqualExprs> equalExprsList = joinItem.getEqualExprs();
      for (OdpsJoinItem.EqualExprs equalExprs : equalExprsList) {
        if(needRewrite(equalExprs.getLeftReference())
        || needRewrite(equalExprs.getRightReference())){
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Any call counts, whatever its operator; input refs, literals and other node kinds return
   * false.
   */
  public static boolean needRewrite(RexNode node){
    if (node instanceof RexCall) {
      return true;
    }
    return false;
  }

  /**
   * Keys of the result are input indexes. Each value pairs the original expression, written over
   * multi join ordinals, with the version ShiftShuffle produces from the input offsets, which
   * becomes the appended column. Left-most parent keys and each item's join keys are gathered
   * before the equal expressions, and addColumn drops repeats.
   */
  private static Map<Integer, List<Pair<RexNode, RexNode>>> getRewriteJoinKeys(OdpsMultiJoin mergeJoin){
    Map<Integer, List<Pair<RexNode, RexNode>>> newKeysMap = Maps.newHashMap();
    List<Integer> offsets = OdpsRelOptUtils.getOffsets(mergeJoin);
    addExternalColumns(mergeJoin.getLeftMostParentJoinKeys(), offsets, newKeysMap);
    for (OdpsJoinItem joinItem : mergeJoin.getJoinItems()) {
      addExternalColumns(joinItem.getJoinKeys(), offsets, newKeysMap);
      // only the left references of the equal expressions are added here
      for (OdpsJoinItem.EqualExprs equalExprs : joinItem.getEqualExprs()) {
        addExternalColumn(equalExprs.getLeftReference(), offsets, newKeysMap);
      }
    }
    return newKeysMap;
  }

  private static void addExternalColumns(List<RexNode> joinKeys, List<Integer> offsets, Map<Integer, List<Pair<RexNode, RexNode>>> rewriteItems) {
    for(RexNode rexNode : joinKeys){
      addExternalColumn(rexNode, offsets, rewriteItems);
    }
  }

  /**
   * rewrite inside item external ref expr into input ref expr
   */
  private static void addExternalColumn(RexNode rexNode, List<Integer> offsets, Map<Integer, List<Pair<RexNode, RexNode>>> newKeysMap) {
    // Plain references and other non-call keys need no extra column and are skipped.
    if (rexNode instanceof RexCall) {
      OdpsRexUtil.ShiftShuffle shuffle = new OdpsRexUtil.ShiftShuffle(offsets);
      RexNode newNode = rexNode.accept(shuffle);
      // Read only after accept has visited the expression; the index it then reports picks the map
      // entry the shifted node is stored under.
      int nthInput = shuffle.getInput();
      List<Pair<RexNode, RexNode>> keyList = newKeysMap.getOrDefault(nthInput, Lists.newArrayList());
      addColumn(keyList, Pair.of(rexNode, newNode));
      // put is needed because getOrDefault returns a fresh list that is not yet in the map when
      // the input has no entry.
      newKeysMap.put(nthInput, keyList);
    }
  }

  /**
   * Deduplicates on the original expression with RexUtil.eq, so one expression used by several
   * keys yields a single column; getNewKeyIndex then finds that one entry for all of them.
   */
  private static void addColumn(List<Pair<RexNode, RexNode>> keys, Pair<RexNode, RexNode> newKey){
    for(Pair<RexNode, RexNode> pair : keys){
      if(RexUtil.eq(pair.getKey(), newKey.getKey())){
        return;
      }
    }
    keys.add(newKey);
  }

  private static RelNode createProject(RelNode input, List<RexNode> projects, List<String> fieldNames){
    RelDataType relDataType = RexUtil.createStructType(input.getCluster().getTypeFactory(), projects, fieldNames);
    return OdpsLogicalProject.create(input, projects, relDataType);
  }

  /**
   * Keeps every existing field at its old ordinal and name, then appends the expressions. For an
   * input of 3 fields and two expressions, fields 0 to 2 stay, sel4join_0 is field 3 and
   * sel4join_1 is field 4; getNewJoinKeys relies on this old-count-plus-position layout.
   */
  private static RelNode addProject(RelNode input, List<RexNode> externalCols) {
    RexBuilder builder = input.getCluster().getRexBuilder();
    List<RexNode> projects = Lists.newArrayList();
    List<String> fieldNames = Lists.newArrayList();
    for(RelDataTypeField field : input.getRowType().getFieldList()){
      projects.add(builder.makeInputRef(input, field.getIndex()));
      fieldNames.add(field.getName());
    }
    for(Ord<RexNode> ord: Ord.zip(externalCols)){
      projects.add(ord.e);
      fieldNames.add(PREFIX + ord.i);
    }
    return createProject(input, projects, fieldNames);
  }



  /**
   * Input 0 is looked up under key 0 and every other input under its join item's parent index,
   * matching how getRewriteJoinKeys keyed the map. rewriteJoin pairs the returned list by position
   * with multiJoin.getInputs(), so entry i must stand for input i.
   */
  private static List<RelNode> rewriteJoinInputs(Map<Integer, List<Pair<RexNode, RexNode>>> externalKeysMap,
      OdpsMultiJoin multiJoin){
    List<RelNode> newInputs = Lists.newArrayList();
    int leftMostPos = 0;
    List<Pair<RexNode, RexNode>> tempCastKeyPairList = externalKeysMap.get(leftMostPos);
    RelNode newInput = createNewInput(tempCastKeyPairList == null ? ImmutableList.of() : tempCastKeyPairList,
        multiJoin.getInput(0));
    newInputs.add(newInput);

    for (OdpsJoinItem joinItem : multiJoin.getJoinItems()) {
      RelNode orgInput = multiJoin.getItemParent(joinItem);
      tempCastKeyPairList = externalKeysMap.get(joinItem.getParent());
      newInput = createNewInput(tempCastKeyPairList == null ? ImmutableList.of() : tempCastKeyPairList,
          orgInput);
      newInputs.add(newInput);
    }
    return newInputs;
  }

  private static RelNode createNewInput(List<Pair<RexNode, RexNode>> externalKeyPair, RelNode orgInput) {
    assert externalKeyPair != null;
    RelNode newInput = orgInput;
    // An input with no computed keys is reused as is, with no project on top.
    if (!externalKeyPair.isEmpty()) {
      newInput = addProject(orgInput, Pair.right(externalKeyPair));
    }
    assert newInput != null;
    return newInput;
  }

  /**
   * Builds a hash distribution over ordinals local to one rewritten input. A column reference
   * becomes its index minus the input's base ordinal, and a call becomes the old field count plus
   * its position in externalKeys. With base 5, old count 4 and externalKeys [f(x)], the keys $6
   * and f(x) give [1, 4]. Any other key kind throws.
   */
  private static RelDistribution getNewDistribution(List<RexNode> oldJoinKeys, int oldOrdinalBase,
                                                    int oldFieldCount,
                                                    List<RexNode> externalKeys){
    List<Integer> keys = Lists.newArrayList();
    for (RexNode rexNode : oldJoinKeys) {
      if (rexNode instanceof RexInputRef) {
        int localOrdinal = ((RexInputRef) rexNode).getIndex() - oldOrdinalBase;
        keys.add(localOrdinal);
      } else if (rexNode instanceof RexCall) {
        keys.add(oldFieldCount + getNewKeyIndex(rexNode, externalKeys));
      } else {
        throw new RuntimeException("unsupported join key type: " + rexNode.getClass().toString());
      }
    }
    return OdpsRelDistributions.hash(keys, -1, true, TypeHasher.getDefaultVersion());
  }

  /**
   * Uses the same ordinal mapping as getNewDistribution, but yields one field collation per key,
   * in key order.
   */
  private static RelCollation getNewCollation(List<RexNode> oldJoinKeys, int oldOrdinalBase,
      int oldFieldCount,
      List<RexNode> externalKeys){
    ImmutableList.Builder<OdpsRelFieldCollation> fieldCollations = ImmutableList.builder();
    for (RexNode rexNode : oldJoinKeys) {
      if (rexNode instanceof RexInputRef) {
        int localOrdinal = ((RexInputRef) rexNode).getIndex() - oldOrdinalBase;
        fieldCollations.add(new OdpsRelFieldCollation(localOrdinal));
      } else if (rexNode instanceof RexCall) {
        fieldCollations.add(new OdpsRelFieldCollation(oldFieldCount + getNewKeyIndex(rexNode, externalKeys)));
      } else {
        throw new RuntimeException("unsupported join key type: " + rexNode.getClass().toString());
      }
    }
    return OdpsRelCollations.of(fieldCollations.build());
  }

  /**
   * Rebuilds keys, filters and conditions against newInputs, derives the widened row type, copies
   * the multi join onto it, then projects back to the original columns.
   */
  private static RelNode rewriteJoin(List<RelNode> newInputs, OdpsMultiJoin multiJoin,
      Map<Integer, List<Pair<RexNode, RexNode>>> newKeysMap){
    RexBuilder builder = multiJoin.getCluster().getRexBuilder();

    List<RexNode> newLeftMostParentJoinKeys = getNewJoinKeys(multiJoin.getLeftMostParentJoinKeys(),
        newInputs, multiJoin.getInputs(), newKeysMap);



    List<OdpsJoinItem> newJoinItems = Lists.newArrayList();
    for(OdpsJoinItem joinItem : multiJoin.getJoinItems()){
      JoinRelType joinType = joinItem.getJoinType();
      List<OdpsJoinItem.EqualExprs> newEqualExprs = getNewEqualExprs(joinItem.getEqualExprs(),
          newInputs, multiJoin.getInputs(), newKeysMap);
      List<RexNode> newLeftFilters = getNewFilter(joinItem.getLeftFilter(), newInputs, multiJoin.getInputs());
      List<RexNode> newRightFilters = getNewFilter(joinItem.getRightFilter(), newInputs, multiJoin.getInputs());
      List<RexNode> newNonEqualExprs = getNewNonEqualExprs(joinItem.getNonEqualExprs(), newInputs, multiJoin.getInputs());
      // The item's right join keys are taken from the rewritten equal expressions, so they carry
      // the new ordinals.
      List<RexNode> newRightJoinKeys = getNewRightJoinKeys(newEqualExprs);
      RexNode newCondition = getNewCondition(builder, newEqualExprs, newLeftFilters, newRightFilters, newNonEqualExprs);
      newJoinItems.add(new OdpsJoinItem(joinItem.getParent(), joinType, newCondition, newEqualExprs,
          newLeftFilters, newRightFilters, newNonEqualExprs, newRightJoinKeys, joinItem.getSemiJoinType()));
    }
    RelDataType newRowType = deriveJoinRowType(multiJoin.getCluster().getTypeFactory(), newInputs, newJoinItems);
    RelNode newJoin = multiJoin.copy(newLeftMostParentJoinKeys, newJoinItems, newInputs, newRowType);
    // Project
    List<RexNode> projects = Lists.newArrayList();
    List<String> fieldNames = Lists.newArrayList();
    List<RelDataTypeField> relDataTypeFields = new ArrayList<>();
    // indexBase is the ordinal in the join row where the current input's fields start.
    int indexBase = 0;
    for(int i = 0; i < newInputs.size(); i++){
      RelNode newInput = newInputs.get(i);
      int originFieldCount = multiJoin.getInput(i).getRowType().getFieldCount();

      // semi-anti join -> add all fields except the right table that is semi joined
      if (i == 0 || multiJoin.getJoinItems().get(i-1).getSemiJoinType() == null) {
        // Only the first originFieldCount fields are projected, dropping the input's appended
        // sel4join columns. For example, old counts 2 and 3 with one extra column on input 0 give
        // a 6-field join row and projected ordinals 0, 1, 3, 4, 5.
        for(int j = 0; j < originFieldCount; j++){
          int index = j + indexBase;
          projects.add(builder.makeInputRef(newJoin, index));
          fieldNames.add(newJoin.getRowType().getFieldNames().get(index));
          relDataTypeFields.add(newJoin.getRowType().getFieldList().get(index));
        }
        // Advances by the new field count, appended columns included. A semi-joined input adds
        // nothing here, matching deriveJoinRowType, which passes null as its row type.
        indexBase += newInput.getRowType().getFieldCount();
      }
    }

    // Field types and names come from the join row, not from the original inputs.
    RelDataTypeFactory.FieldInfoBuilder typeBuilder = newJoin.getCluster().getRexBuilder().getTypeFactory().builder();
    return OdpsLogicalProject.create(newJoin,
        projects,
        typeBuilder.addAll(relDataTypeFields).build());
  }

  /**
   * Remaps each key to an input ref in the widened join row. The owning input is found from the
   * first input ref in the key, so a call is taken to read only one input. A reference shifts by
   * the gap between the new and old start ordinals; a call becomes a reference to its appended
   * column at new start + old field count + position. With old inputs of 2 and 3 fields and one
   * column added to input 0, $3 becomes $4, and the call at position 0 on input 0 becomes $2.
   */
  private static List<RexNode> getNewJoinKeys(List<RexNode> oldJoinKeys, List<RelNode> newInputs,
                                              List<RelNode> oldInputs, Map<Integer, List<Pair<RexNode, RexNode>>> newKeysMap){
    RexBuilder rexBuilder = newInputs.get(0).getCluster().getRexBuilder();
    List<RexNode> newJoinKeys = Lists.newArrayList();
    for (RexNode oldKey : oldJoinKeys) {

      int oldTotalFieldNum = 0;
      int newTotalFieldNum = 0;
      RexInputRef oldInputRef = (RexInputRef)OdpsRelOptUtils.findAllInputRef(oldKey).get(0);
      for (int i = 0; i < oldInputs.size(); ++i) {
        int oldInputFieldNum = oldInputs.get(i).getRowType().getFieldCount();
        int newInputFieldNum = newInputs.get(i).getRowType().getFieldCount();

        if (oldInputRef.getIndex() >= oldTotalFieldNum && oldInputRef.getIndex() < oldTotalFieldNum + oldInputFieldNum) {
          if(oldKey instanceof RexInputRef){
            newJoinKeys.add(RexUtil.shift(oldKey, newTotalFieldNum - oldTotalFieldNum));
          } else if(oldKey instanceof RexCall){
            int nthExternalCall = getNewKeyIndex(oldKey,
                Pair.left(newKeysMap.get(i)));

            int newOrdinal = newTotalFieldNum + oldInputFieldNum + nthExternalCall;
            // The type is read from the appended field itself, which carries the projected
            // expression's type.
            RelDataType type =  newInputs.get(i).getRowType().getFieldList().get(oldInputFieldNum + nthExternalCall).getType();
            newJoinKeys.add(rexBuilder.makeInputRef(type, newOrdinal));
          }
          break;
        }

        oldTotalFieldNum += oldInputFieldNum;
        newTotalFieldNum += newInputFieldNum;
      }
    }
    return newJoinKeys;
  }

  /**
   * Linear search by structural equality that returns the first matching position; with assertions
   * disabled, a missing expression yields -1.
   */
  private static int getNewKeyIndex(RexNode node, List<RexNode> newKeys) {
    int nthExternalCall = -1;
    for (Ord<RexNode> ord : Ord.zip(newKeys)) {
      if (RexUtil.eq(ord.e, node)) {
        nthExternalCall = ord.i;
        break;
      }
    }
    assert nthExternalCall != -1;
    return nthExternalCall;
  }

  /**
   * Left and right sides are remapped as separate lists and rejoined by position, keeping each
   * pair's isComparingNulls flag. The casts hold because getNewJoinKeys emits only input refs.
   */
  private static List<OdpsJoinItem.EqualExprs> getNewEqualExprs(List<OdpsJoinItem.EqualExprs> old,
                                                 List<RelNode> newInputs,
                                                 List<RelNode> oldInputs,
                                                 Map<Integer, List<Pair<RexNode, RexNode>>> newKeysMap){
    List<OdpsJoinItem.EqualExprs> newEqualExprs = Lists.newArrayList();
    List<RexNode> oldLeftJoinKeys = Lists.newArrayList();
    List<RexNode> oldRightJoinKeys = Lists.newArrayList();
    for(OdpsJoinItem.EqualExprs expr : old){
      oldLeftJoinKeys.add(expr.getLeftReference());
      oldRightJoinKeys.add(expr.getRightReference());
    }
    List<RexNode> newLeftJoinKeys = getNewJoinKeys(oldLeftJoinKeys, newInputs, oldInputs, newKeysMap);
    List<RexNode> newRightJoinKeys = getNewJoinKeys(oldRightJoinKeys, newInputs, oldInputs, newKeysMap);

    for(int i = 0; i < old.size(); ++i){
      newEqualExprs.add(new OdpsJoinItem.EqualExprs((RexInputRef)newLeftJoinKeys.get(i),
          (RexInputRef)newRightJoinKeys.get(i), old.get(i).isComparingNulls()));
    }
    return newEqualExprs;
  }

  /**
   * Filters keep their expressions; RexReplacer only renumbers the column references inside them,
   * so computed parts here are not moved into the inputs.
   */
  private static List<RexNode> getNewFilter(List<RexNode> oldFilters, List<RelNode> newInputs,
                                            List<RelNode> oldInputs) {
    return new RexReplacer(newInputs, oldInputs).apply(oldFilters);
  }

  private static List<RexNode> getNewNonEqualExprs(List<RexNode> oldExprs, List<RelNode> newInputs,
      List<RelNode> oldInputs) {
    return new RexReplacer(newInputs, oldInputs).apply(oldExprs);
  }

  private static List<RexNode> getNewRightJoinKeys(List<OdpsJoinItem.EqualExprs> newEqualExprs){
    return newEqualExprs.stream().map(OdpsJoinItem.EqualExprs::getRightReference).collect(Collectors.toList());
  }

  /**
   * ANDs one EQ call per equality pair with the left filters, right filters and non-equal
   * conditions, in that order. With nullOnEmpty set, an item with none of these gets a null
   * condition.
   */
  private static RexNode getNewCondition(RexBuilder builder, List<OdpsJoinItem.EqualExprs> equalExprs,
                                         List<RexNode> leftFilters, List<RexNode> rightFilters,
                                         List<RexNode> nonEqualExprs) {

    List<RexNode> rexNodes = Lists.newArrayList();
    for (OdpsJoinItem.EqualExprs equalExpr : equalExprs) {
      rexNodes.add(builder
          .makeCall(OdpsSqlStdOperatorTable.EQ, equalExpr.getLeftReference(), equalExpr.getRightReference()));
    }
    rexNodes.addAll(leftFilters);
    rexNodes.addAll(rightFilters);
    rexNodes.addAll(nonEqualExprs);
    return RexUtil.composeConjunction(builder, rexNodes, true);
  }

  /**
   * Folds the row type left to right, combining the accumulated type with the next input's type
   * under each item's join type. For a semi join item the right type passed is null, and the final
   * project in rewriteJoin likewise skips that input's fields.
   */
  public static RelDataType deriveJoinRowType(RelDataTypeFactory typeFactory, List<RelNode> inputs, List<OdpsJoinItem> joinItems) {
    RelDataType leftType = inputs.get(0).getRowType();
    for(int i = 0; i < joinItems.size(); i++){
      RelDataType rightType = joinItems.get(i).getSemiJoinType() != null ? null : inputs.get(i + 1).getRowType();
      leftType = OdpsJoin.deriveJoinRowType(leftType, rightType, joinItems.get(i).getJoinType(),
          typeFactory, Collections.emptyList());
    }
    return leftType;
  }

  /**
   * Renumbers column references in arbitrary expressions from old multi join ordinals to new ones
   * and leaves every other node as the base shuttle visits it.
   */
  private static class RexReplacer extends RexShuttle{
    private List<RelNode> newInputs;
    private List<RelNode> oldInputs;
    RexReplacer(List<RelNode> newInputs, List<RelNode> oldInputs){
      this.newInputs = newInputs;
      this.oldInputs = oldInputs;
    }

    @Override
    public RexNode visitInputRef(RexInputRef inputRef) {
      return getNewInputRef(inputRef);
    }

    /**
     * Walks the inputs with running old and new start ordinals; the reference keeps its local
     * index because addProject leaves original fields in place. With old counts 2 and 3 and new
     * counts 3 and 3, $4 lies in input 1 at local 2 and becomes $5. Returns null if the index lies
     * beyond every input.
     */
    private RexInputRef getNewInputRef(RexInputRef oldRef) {
      int oldTotalFieldNum = 0;
      int newTotalFieldNum = 0;

      RexInputRef newRef = null;
      for (int i = 0; i < oldInputs.size(); ++i) {
        int oldInputFieldNum = oldInputs.get(i).getRowType().getFieldCount();
        int newInputFieldNum = newInputs.get(i).getRowType().getFieldCount();

        if (oldRef.getIndex() >= oldTotalFieldNum && oldRef.getIndex() < oldTotalFieldNum + oldInputFieldNum) {
          int newOrdinal = newTotalFieldNum + oldRef.getIndex() - oldTotalFieldNum;
          RexBuilder rexBuilder = oldInputs.get(i).getCluster().getRexBuilder();
          RelDataType type = newInputs.get(i).getRowType().getFieldList().get(oldRef.getIndex() - oldTotalFieldNum).getType();

          newRef = rexBuilder.makeInputRef(type, newOrdinal);
          break;
        }
        oldTotalFieldNum += oldInputFieldNum;
        newTotalFieldNum += newInputFieldNum;
      }
      return newRef;
    }
  }
}
