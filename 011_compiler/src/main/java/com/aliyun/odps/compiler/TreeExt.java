/*
 * Reads and writes named tags on syntax tree nodes through static getter and setter pairs, each
 * pair sharing one string key, so one pass can record a fact on a node and a later pass can read
 * it back. Object getters cast the stored tag to the expected type and give null when it is unset.
 * A tag written with another type fails with ClassCastException when read. Boolean getters turn an
 * unset tag into a default: false for every flag except nullable, which defaults to true. Keys
 * must match exactly between a getter and its setter.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.type.ErrorType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConverter;

import java.util.Set;

/**
 * What the passes learn about a node, kept in its tags: the type and value of an expression, the
 * resolved function of a call, the metadata of a table reference, the plan of a task, and flags.
 * Each accessor pair reads and writes one tag.
 */
public final class TreeExt {

  /**
   * No instances; every member is static.
   */
  private TreeExt() {
  }

  /**
   * A deep copy of the tree t, tags included.
   */
  public static <T extends SyntaxTreeNode> T clone(T t) {
    // Delegates to a new Clone instance on each call.
    return new Clone().clone(t);
  }

  /**
   * The type of a table expression; TableType.Err when it could not be typed (the expression error type).
   */
  public static TableType tableType(SyntaxTreeNode t) {
    // An unset type gives null, because casting null succeeds. The error type maps to
    // TableType.Err, and any other non-table type throws ClassCastException.
    Type type = type(t);
    return type == ErrorType.Err ? TableType.Err : (TableType) type;
  }

  public static boolean isSubQueryJoinKey(SyntaxTreeNode t) {
    // Boolean.TRUE.equals treats an unset tag and a stored false alike; both give false.
    return Boolean.TRUE.equals(t.getTag("sub_query_join_key"));
  }

  /**
   * Whether t was marked as an expression of a subquery that is not a join key.
   */
  public static boolean isSubQueryNonJoinKey(SyntaxTreeNode t) {
    return Boolean.TRUE.equals(t.getTag("sub_query_non_join_key"));
  }

  public static void setSubQueryNonJoinKey(SyntaxTreeNode t) {
    // Only ever stores true; nothing here clears the mark.
    t.setTag("sub_query_non_join_key", true);
  }

  public static void setSubQueryJoinKey(SyntaxTreeNode t, boolean joinKey) {
    // Unlike the non-join-key mark, this can store false as well as true.
    t.setTag("sub_query_join_key", joinKey);
  }

  /**
   * Counts one more reference to the operator.
   */
  public static void addRef(SyntaxTreeNode t) {
    // Reads and then writes: with no tag the count starts from 0, so the first call stores 1 and
    // the second stores 2.
    t.setTag("refs", refs(t) + 1);
  }

  public static int refs(SyntaxTreeNode t) {
    Integer refs = (Integer) t.getTag("refs");
    return refs == null ? 0 : refs;
  }

  public static Type type(SyntaxTreeNode t) {
    // Null when no type has been set; callers that need a table type use tableType.
    return (Type) t.getTag("type");
  }

  public static void setType(SyntaxTreeNode t, Type value) {
    t.setTag("type", value);
  }

  public static ResolvedFunctionSignature sig(SyntaxTreeNode t) {
    // Holds the resolved signature of a function call; a tag of another type fails the cast here.
    return (ResolvedFunctionSignature) t.getTag("sig");
  }

  public static void setSig(SyntaxTreeNode t, ResolvedFunctionSignature value) {
    t.setTag("sig", value);
  }

  public static Object value(SyntaxTreeNode t) {
    // Untyped: the stored value can be any object, and the result is null when unset.
    return t.getTag("value");
  }

  public static void setValue(SyntaxTreeNode t, Object value) {
    t.setTag("value", value);
  }

  public static TableTypeInfo tableTypeInfo(SyntaxTreeNode t) {
    return (TableTypeInfo) t.getTag("table_type_info");
  }

  public static void setTableTypeInfo(SyntaxTreeNode t, TableTypeInfo value) {
    t.setTag("table_type_info", value);
  }

  public static CorrelationContext correlation(SyntaxTreeNode t) {
    return (CorrelationContext) t.getTag("correlation");
  }

  public static void setCorrelation(SyntaxTreeNode t, CorrelationContext value) {
    t.setTag("correlation", value);
  }

  public static ColumnInfo colRef(ColumnVariableFactor t) {
    // Typed to ColumnVariableFactor, so through this pair only column variable nodes carry a
    // column reference.
    return (ColumnInfo) t.getTag("col_ref");
  }

  public static void setColRef(ColumnVariableFactor t, ColumnInfo value) {
    t.setTag("col_ref", value);
  }

  public static boolean exists(SyntaxTreeNode t) {
    Boolean v = (Boolean) t.getTag("exists");
    // Guards the unboxing: an unset tag reads as false instead of throwing on a null Boolean.
    return v == null ? false : v;
  }

  public static void setExists(SyntaxTreeNode t, boolean value) {
    t.setTag("exists", value);
  }

  public static boolean smallTable(SyntaxTreeNode t) {
    Boolean v = (Boolean) t.getTag("small_table");
    // An unset tag reads as false, the same default as exists.
    return v == null ? false : v;
  }

  public static void setSmallTable(SyntaxTreeNode t, boolean value) {
    t.setTag("small_table", value);
  }

  @SuppressWarnings("unchecked")
  public static <T> T refiller(SyntaxTreeNode t) {
    // Unchecked cast: the caller chooses the type, so a mismatch shows up as ClassCastException
    // where the result is assigned, not here.
    return (T) t.getTag("refiller");
  }

  public static void setRefiller(SyntaxTreeNode t, Object value) {
    t.setTag("refiller", value);
  }

  /**
   * Metadata for a table reference node; null when nothing has been attached.
   */
  public static Table table(SyntaxTreeNode t) {
    return (Table) t.getTag("table");
  }

  public static void setTable(SyntaxTreeNode t, Table value) {
    t.setTag("table", value);
  }

  public static boolean isFromOuterTable(SyntaxTreeNode t) {
    Boolean v = (Boolean) t.getTag("from_outer_table");
    return v == null ? false : v;
  }

  public static void setFromOuterTable(SyntaxTreeNode t, boolean value) {
    t.setTag("from_outer_table", value);
  }

  @SuppressWarnings("unchecked")
  public static SyntaxTreeNodeList<PartitionWithLocation> expanded(SyntaxTreeNode t) {
    // Unchecked cast of the whole list; element types are not checked on read.
    return (SyntaxTreeNodeList<PartitionWithLocation>) t.getTag("expanded");
  }

  public static void setExpanded(SyntaxTreeNode t, SyntaxTreeNodeList<PartitionWithLocation> value) {
    t.setTag("expanded", value);
  }

  public static String getShadowId(SyntaxTreeNode t) {
    return (String) t.getTag("shadow_id");
  }

  /**
   * Writes the shadow_id tag that getShadowId reads.
   */
  public static void addShadowNode(SyntaxTreeNode t, String value) {
    t.setTag("shadow_id", value);
  }

  public static boolean topLevel(SyntaxTreeNode t) {
    Boolean v = (Boolean) t.getTag("top_level");
    return v == null ? false : v;
  }

  public static void setTopLevel(SyntaxTreeNode t, boolean value) {
    t.setTag("top_level", value);
  }

  /**
   * The physical and logical plans use separate keys, so setting one leaves the other as it was.
   */
  public static ExecutionPlan physicalPlan(SyntaxTreeNode t) {
    return (ExecutionPlan) t.getTag("physical_plan");
  }

  public static void setPhysicalPlan(SyntaxTreeNode t, ExecutionPlan value) {
    t.setTag("physical_plan", value);
  }

  public static ExecutionPlan logicalPlan(SyntaxTreeNode t) {
    return (ExecutionPlan) t.getTag("logical_plan");
  }

  public static void setLogicalPlan(SyntaxTreeNode t, ExecutionPlan value) {
    t.setTag("logical_plan", value);
  }

  public static String sinkOpDstTableVariableName(SyntaxTreeNode t) {
    // Read as a String; an unset tag gives null.
    return (String) t.getTag("sink_op_dst_table_variable_name");
  }

  public static void setSinkOpDstTableVariableName(SyntaxTreeNode t, String value) {
    t.setTag("sink_op_dst_table_variable_name", value);
  }

  public static boolean singleRow(SyntaxTreeNode t) {
    Boolean v = (Boolean) t.getTag("single_row");
    return v == null ? false : v;
  }

  public static void setSingleRow(SyntaxTreeNode t, boolean value) {
    t.setTag("single_row", value);
  }

  @SuppressWarnings("unchecked")
  public static <T> T physicalPlanGenerator(SyntaxTreeNode t) {
    // Unchecked generic cast, like refiller; the caller picks the result type.
    return (T) t.getTag("physical_plan_generator");
  }

  public static void setPhysicalPlanGenerator(SyntaxTreeNode t, Object value) {
    t.setTag("physical_plan_generator", value);
  }

  public static Partition partition(SyntaxTreeNode t) {
    // The partition metadata uses a key apart from the table, so both can be set on one node.
    return (Partition) t.getTag("partition");
  }

  public static void setPartition(SyntaxTreeNode t, Partition value) {
    t.setTag("partition", value);
  }

  public static boolean nullable(SyntaxTreeNode t) {
    Boolean v = (Boolean) t.getTag("nullable");
    // Unlike the other flags, an unset nullable tag reads as true, so a node counts as nullable
    // until a pass stores false.
    return v == null ? true : v;
  }

  public static void setNullable(SyntaxTreeNode t, boolean value) {
    t.setTag("nullable", value);
  }

  public static boolean isGenerated(SyntaxTreeNode t) {
    Boolean v = (Boolean) t.getTag("generated");
    return v == null ? false : v;
  }

  public static void setGenerated(SyntaxTreeNode t, boolean value) {
    // May store false explicitly, which reads the same as unset.
    t.setTag("generated", value);
  }

  public static Integer id(SyntaxTreeNode t) {
    // Returned boxed, so null means no id has been set.
    return (Integer) t.getTag("id");
  }

  public static void setId(SyntaxTreeNode t, Integer value) {
    t.setTag("id", value);
  }

  @SuppressWarnings("unchecked")
  public static Set<Statement> dependency(SyntaxTreeNode t) {
    return (Set<Statement>) t.getTag("dependency");
  }

  public static void setDependency(SyntaxTreeNode t, Set<Statement> value) {
    t.setTag("dependency", value);
  }

  public static TypeConverter converter(SyntaxTreeNode t) {
    // Null when unset, like the other object tags.
    return (TypeConverter) t.getTag("converter");
  }

  public static void setConverter(SyntaxTreeNode t, TypeConverter value) {
    t.setTag("converter", value);
  }

  @SuppressWarnings("unchecked")
  public static <T> T pprCandidateInfo(SyntaxTreeNode t) {
    // Unchecked generic cast; the caller picks the type.
    return (T) t.getTag("ppr_candidate_info");
  }

  public static void setPprCandidateInfo(SyntaxTreeNode t, Object value) {
    t.setTag("ppr_candidate_info", value);
  }

  public static String originStatDef(SyntaxTreeNode t) {
    return (String) t.getTag("origin_stat_def");
  }

  public static void setOriginStatDef(SyntaxTreeNode t, String value) {
    t.setTag("origin_stat_def", value);
  }

  public static DataOp lotOp(SyntaxTreeNode t) {
    // Null when unset; a tag holding another operator type fails the cast.
    return (DataOp) t.getTag("lot_op");
  }

  public static void setLotOp(SyntaxTreeNode t, DataOp value) {
    t.setTag("lot_op", value);
  }

  public static boolean isInsertShim(SyntaxTreeNode t) {
    Boolean v = (Boolean) t.getTag("insert_shim");
    // Reads false when unset, so a node is not an insert shim unless marked.
    return v == null ? false : v;
  }

  public static void setIsInsertShim(SyntaxTreeNode t, boolean value) {
    t.setTag("insert_shim", value);
  }

  @SuppressWarnings("unchecked")
  public static Set<TableNameRef> inputs(SyntaxTreeNode t) {
    return (Set<TableNameRef>) t.getTag("inputs");
  }

  public static void setInputs(SyntaxTreeNode t, Set<TableNameRef> value) {
    t.setTag("inputs", value);
  }

  @SuppressWarnings("unchecked")
  public static Set<TableNameRef> outputs(SyntaxTreeNode t) {
    // Outputs and inputs use separate keys on the same node.
    return (Set<TableNameRef>) t.getTag("outputs");
  }

  public static void setOutputs(SyntaxTreeNode t, Set<TableNameRef> value) {
    t.setTag("outputs", value);
  }

  public static String expandedViewText(SyntaxTreeNode t) {
    // Null when no expanded text was stored.
    return (String) t.getTag("expanded_view_text");
  }

  public static void setExpandedViewText(SyntaxTreeNode t, String value) {
    t.setTag("expanded_view_text", value);
  }

  @SuppressWarnings("unchecked")
  public static <T> T dataTaskGenContext(SyntaxTreeNode t) {
    // Unchecked generic cast; the caller's target type is not checked here.
    return (T) t.getTag("data_task_gen_context");
  }

  public static void setDataTaskGenContext(SyntaxTreeNode t, Object value) {
    t.setTag("data_task_gen_context", value);
  }

  public static FunctionDefinition def(SyntaxTreeNode t) {
    // Null when no definition was attached to the node.
    return (FunctionDefinition) t.getTag("def");
  }

  public static void setDef(SyntaxTreeNode t, FunctionDefinition value) {
    t.setTag("def", value);
  }

  public static SyntaxTreeNode decl(SyntaxTreeNode t) {
    return (SyntaxTreeNode) t.getTag("decl");
  }

  public static void setDecl(SyntaxTreeNode t, SyntaxTreeNode value) {
    t.setTag("decl", value);
  }

  public static String varOriginalName(SyntaxTreeNode t) {
    return (String) t.getTag("var_original_name");
  }

  public static void setVarOriginalName(SyntaxTreeNode t, String value) {
    t.setTag("var_original_name", value);
  }

  public static SymbolTable symbols(SyntaxTreeNode t) {
    return (SymbolTable) t.getTag("symbols");
  }

  public static void setSymbols(SyntaxTreeNode t, SymbolTable value) {
    t.setTag("symbols", value);
  }

  public static Function metaFunction(SyntaxTreeNode t) {
    // Function metadata, kept apart from the resolved signature stored under sig.
    return (Function) t.getTag("meta_function");
  }

  public static void setMetaFunction(SyntaxTreeNode t, Function value) {
    t.setTag("meta_function", value);
  }

  public static Object variableComplexity(SyntaxTreeNode t) {
    // Kept as Object; callers cast it themselves.
    return t.getTag("variable_complexity");
  }

  public static void setVariableComplexity(SyntaxTreeNode t, Object value) {
    t.setTag("variable_complexity", value);
  }

  public static boolean isTable(SyntaxTreeNode t) {
    Boolean v = (Boolean) t.getTag("is_table");
    return v == null ? false : v;
  }

  public static void setIsTable(SyntaxTreeNode t, boolean value) {
    // isTable and isView use separate keys, so a node can carry both flags or neither.
    t.setTag("is_table", value);
  }

  public static boolean isView(SyntaxTreeNode t) {
    Boolean v = (Boolean) t.getTag("is_view");
    return v == null ? false : v;
  }

  public static void setIsView(SyntaxTreeNode t, boolean value) {
    t.setTag("is_view", value);
  }

  public static boolean unresolved(SyntaxTreeNode t) {
    Boolean v = (Boolean) t.getTag("unresolved");
    return v == null ? false : v;
  }

  public static void setUnresolved(SyntaxTreeNode t, boolean value) {
    t.setTag("unresolved", value);
  }

  public static boolean isIgnore(SyntaxTreeNode t) {
    Boolean v = (Boolean) t.getTag("ignore");
    return v == null ? false : v;
  }

  public static void setIgnore(SyntaxTreeNode t, boolean value) {
    t.setTag("ignore", value);
  }

  public static boolean hasUserMapjoinHint(SyntaxTreeNode t) {
    // Marker flags like this one are only ever set to TRUE; reading gives false when the tag is
    // unset.
    return Boolean.TRUE.equals(t.getTag("user_mapjoin_hint"));
  }

  public static void setUserMapjoinHint(SyntaxTreeNode t) {
    // Stores TRUE with no way to clear it through this class.
    t.setTag("user_mapjoin_hint", Boolean.TRUE);
  }

  public static boolean requireBuiltIn(SyntaxTreeNode t) {
    return Boolean.TRUE.equals(t.getTag("require_built_in"));
  }

  public static void setRequireBuiltIn(SyntaxTreeNode t) {
    // Marker only: it is set and never cleared here.
    t.setTag("require_built_in", Boolean.TRUE);
  }

  public static boolean isUsingDot(SyntaxTreeNode t) {
    return Boolean.TRUE.equals(t.getTag("using_dot"));
  }

  public static void setUsingDot(SyntaxTreeNode t) {
    t.setTag("using_dot", Boolean.TRUE);
  }

  public static boolean isTempFunction(SyntaxTreeNode t) {
    return Boolean.TRUE.equals(t.getTag("temp_function"));
  }

  public static void setTempFunction(SyntaxTreeNode t) {
    t.setTag("temp_function", Boolean.TRUE);
  }

  public static boolean isPrunable(SyntaxTreeNode t) {
    return Boolean.TRUE.equals(t.getTag("prunable"));
  }

  public static void setPrunable(SyntaxTreeNode t) {
    // Like the other markers, this stores TRUE and cannot be unset through TreeExt.
    t.setTag("prunable", Boolean.TRUE);
  }
}
