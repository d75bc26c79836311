/*
 * Declares the callback contract for syntax tree nodes: every method receives one node plus a
 * caller-chosen value of type P and returns nothing. Two generic hooks accept any SyntaxTreeNode,
 * and 214 further enter/exit pairs each accept one concrete node class. The pairs are sorted by
 * class name, with each enter method directly above its exit partner. Because nothing is returned,
 * a listener can only keep results in its own fields or in the object passed as P. With no default
 * methods, every implementor must define all 430 methods, so adding a pair here breaks each
 * implementing class until it is updated.
 */
package com.aliyun.odps.compiler;

/**
 * P is unbounded and appears in every method, so one listener instance works with a single context
 * type. Binding P to Void leaves null as the only argument callers can pass. A counter or
 * accumulator needs a mutable holder, because a boxed Integer cannot be changed in place and no
 * hook can hand back a replacement value. With 430 abstract methods this is not a functional
 * interface, so it cannot be implemented by a lambda or method reference; a named or anonymous
 * class is required.
 */
public interface TreeListener<P> {
  
  /**
   * Takes the widest parameter type, SyntaxTreeNode, so it accepts an instance of any class
   * derived from it, including the concrete types used by the typed hooks below. Its partner is
   * the generic exit that follows.
   */
  void enter(SyntaxTreeNode node, P parameter);
  
  /**
   * Closes the generic pair. The interface fixes no call order between this pair and the typed
   * hooks, so any ordering a listener relies on, such as enter before exit for the same node,
   * comes from the code that drives these calls.
   */
  void exit(SyntaxTreeNode node, P parameter);
  /**
   * From here each typed hook is an enter/exit pair for one node class, sorted by class name. Keep
   * a new pair adjacent and in that order. Each typed method has its own name, so the caller picks
   * which hook a node reaches; Java overload resolution plays no part, and passing a node to the
   * wrong hook is only caught if its static type does not match.
   */
  void enterAbstractAlterTableStatement(AbstractAlterTableStatement node, P parameter);
  void exitAbstractAlterTableStatement(AbstractAlterTableStatement node, P parameter);
  /**
   * Hooks for the Abstract-prefixed types are separate methods from those for similarly named
   * types further down, such as AlterTableStatement. Nothing in this interface links the two, so
   * an implementor handling both must not assume that a call to one implies a call to the other.
   */
  void enterAbstractColumnsClause(AbstractColumnsClause node, P parameter);
  void exitAbstractColumnsClause(AbstractColumnsClause node, P parameter);
  /**
   * No hook declares a checked exception. An implementation that must abort therefore has to throw
   * an unchecked exception, which leaves the hook and propagates into whatever invoked it,
   * possibly skipping the matching exit call that would otherwise follow.
   */
  void enterAccountProviderStatement(AccountProviderStatement node, P parameter);
  void exitAccountProviderStatement(AccountProviderStatement node, P parameter);
  /**
   * Types ending in Op are interleaved with statement and clause types, because the listing sorts
   * by the whole class name rather than grouping by suffix. There are twenty such pairs, from
   * AggOp here to WindowOp near the end.
   */
  void enterAggOp(AggOp node, P parameter);
  void exitAggOp(AggOp node, P parameter);
  /**
   * The five pairs from here share the AlterPartition prefix. Even an implementor with no interest
   * in them must define all ten methods, usually with empty bodies, because the interface provides
   * no defaults.
   */
  void enterAlterPartitionLifecycle(AlterPartitionLifecycle node, P parameter);
  void exitAlterPartitionLifecycle(AlterPartitionLifecycle node, P parameter);
  void enterAlterPartitionMergeFiles(AlterPartitionMergeFiles node, P parameter);
  void exitAlterPartitionMergeFiles(AlterPartitionMergeFiles node, P parameter);
  void enterAlterPartitionProperties(AlterPartitionProperties node, P parameter);
  void exitAlterPartitionProperties(AlterPartitionProperties node, P parameter);
  void enterAlterPartitionRename(AlterPartitionRename node, P parameter);
  void exitAlterPartitionRename(AlterPartitionRename node, P parameter);
  void enterAlterPartitionStatement(AlterPartitionStatement node, P parameter);
  void exitAlterPartitionStatement(AlterPartitionStatement node, P parameter);
  /**
   * The fourteen AlterTable pairs start here and end at AlterTableTouch. Their order follows
   * character codes: AlterTableAddColumns precedes AlterTableChangeColumn because 'A' is less than
   * 'C' at the first differing position.
   */
  void enterAlterTableAddColumns(AlterTableAddColumns node, P parameter);
  void exitAlterTableAddColumns(AlterTableAddColumns node, P parameter);
  void enterAlterTableChangeColumn(AlterTableChangeColumn node, P parameter);
  void exitAlterTableChangeColumn(AlterTableChangeColumn node, P parameter);
  void enterAlterTableChangeOwner(AlterTableChangeOwner node, P parameter);
  void exitAlterTableChangeOwner(AlterTableChangeOwner node, P parameter);
  void enterAlterTableClustered(AlterTableClustered node, P parameter);
  void exitAlterTableClustered(AlterTableClustered node, P parameter);
  void enterAlterTableEnableHub(AlterTableEnableHub node, P parameter);
  void exitAlterTableEnableHub(AlterTableEnableHub node, P parameter);
  void enterAlterTableMergeFiles(AlterTableMergeFiles node, P parameter);
  void exitAlterTableMergeFiles(AlterTableMergeFiles node, P parameter);
  void enterAlterTableMergePartition(AlterTableMergePartition node, P parameter);
  void exitAlterTableMergePartition(AlterTableMergePartition node, P parameter);
  void enterAlterTablePartition(AlterTablePartition node, P parameter);
  void exitAlterTablePartition(AlterTablePartition node, P parameter);
  void enterAlterTableProperties(AlterTableProperties node, P parameter);
  void exitAlterTableProperties(AlterTableProperties node, P parameter);
  void enterAlterTableRename(AlterTableRename node, P parameter);
  void exitAlterTableRename(AlterTableRename node, P parameter);
  void enterAlterTableSetFileFormat(AlterTableSetFileFormat node, P parameter);
  void exitAlterTableSetFileFormat(AlterTableSetFileFormat node, P parameter);
  void enterAlterTableShards(AlterTableShards node, P parameter);
  void exitAlterTableShards(AlterTableShards node, P parameter);
  /**
   * AlterTableStatement sorts after AlterTableShards and before AlterTableTouch. Compared
   * character by character, 'Sh' is less than 'St', and 'St' is less than 'To'.
   */
  void enterAlterTableStatement(AlterTableStatement node, P parameter);
  void exitAlterTableStatement(AlterTableStatement node, P parameter);
  void enterAlterTableTouch(AlterTableTouch node, P parameter);
  void exitAlterTableTouch(AlterTableTouch node, P parameter);
  /**
   * The five AlterView pairs are distinct methods from the AlterTable ones above, even where the
   * suffixes match, as in ChangeColumn, ChangeOwner, Properties and Rename. Changing how a view
   * hook is handled therefore leaves the table hooks untouched.
   */
  void enterAlterViewChangeColumn(AlterViewChangeColumn node, P parameter);
  void exitAlterViewChangeColumn(AlterViewChangeColumn node, P parameter);
  void enterAlterViewChangeOwner(AlterViewChangeOwner node, P parameter);
  void exitAlterViewChangeOwner(AlterViewChangeOwner node, P parameter);
  void enterAlterViewProperties(AlterViewProperties node, P parameter);
  void exitAlterViewProperties(AlterViewProperties node, P parameter);
  void enterAlterViewRename(AlterViewRename node, P parameter);
  void exitAlterViewRename(AlterViewRename node, P parameter);
  void enterAlterViewStatement(AlterViewStatement node, P parameter);
  void exitAlterViewStatement(AlterViewStatement node, P parameter);
  /**
   * AnalyzeStatement follows AlterViewStatement because 'n' is greater than 'l' at the second
   * character; the capital A they share does not affect the comparison.
   */
  void enterAnalyzeStatement(AnalyzeStatement node, P parameter);
  void exitAnalyzeStatement(AnalyzeStatement node, P parameter);
  void enterApplyOp(ApplyOp node, P parameter);
  void exitApplyOp(ApplyOp node, P parameter);
  void enterArrayTypeDeclaration(ArrayTypeDeclaration node, P parameter);
  void exitArrayTypeDeclaration(ArrayTypeDeclaration node, P parameter);
  void enterAssignmentStatement(AssignmentStatement node, P parameter);
  void exitAssignmentStatement(AssignmentStatement node, P parameter);
  void enterAuthorizationStatement(AuthorizationStatement node, P parameter);
  void exitAuthorizationStatement(AuthorizationStatement node, P parameter);
  /**
   * BinaryExpression precedes BinaryTableExpression because 'E' is less than 'T', and
   * BinaryTableExpression precedes BinaryTableOp because 'E' is less than 'O'. The Unary
   * counterparts further down follow the same pattern.
   */
  void enterBinaryExpression(BinaryExpression node, P parameter);
  void exitBinaryExpression(BinaryExpression node, P parameter);
  void enterBinaryTableExpression(BinaryTableExpression node, P parameter);
  void exitBinaryTableExpression(BinaryTableExpression node, P parameter);
  void enterBinaryTableOp(BinaryTableOp node, P parameter);
  void exitBinaryTableOp(BinaryTableOp node, P parameter);
  void enterCaseWhen(CaseWhen node, P parameter);
  void exitCaseWhen(CaseWhen node, P parameter);
  void enterCastFunction(CastFunction node, P parameter);
  void exitCastFunction(CastFunction node, P parameter);
  void enterCharTypeDeclaration(CharTypeDeclaration node, P parameter);
  void exitCharTypeDeclaration(CharTypeDeclaration node, P parameter);
  /**
   * ClusterByClause precedes ClusteredByClause because 'B' has a lower character code than 'e'.
   * Under plain character ordering every capital letter sorts before every lowercase letter, which
   * explains several placements in this listing.
   */
  void enterClusterByClause(ClusterByClause node, P parameter);
  void exitClusterByClause(ClusterByClause node, P parameter);
  void enterClusteredByClause(ClusteredByClause node, P parameter);
  void exitClusteredByClause(ClusteredByClause node, P parameter);
  void enterColumnSpec(ColumnSpec node, P parameter);
  void exitColumnSpec(ColumnSpec node, P parameter);
  void enterColumnVariableFactor(ColumnVariableFactor node, P parameter);
  void exitColumnVariableFactor(ColumnVariableFactor node, P parameter);
  void enterCompoundStatement(CompoundStatement node, P parameter);
  void exitCompoundStatement(CompoundStatement node, P parameter);
  void enterCountTableStatement(CountTableStatement node, P parameter);
  void exitCountTableStatement(CountTableStatement node, P parameter);
  void enterCreateTableAsOp(CreateTableAsOp node, P parameter);
  void exitCreateTableAsOp(CreateTableAsOp node, P parameter);
  void enterCreateTableLikeStatement(CreateTableLikeStatement node, P parameter);
  void exitCreateTableLikeStatement(CreateTableLikeStatement node, P parameter);
  void enterCreateTableStatement(CreateTableStatement node, P parameter);
  void exitCreateTableStatement(CreateTableStatement node, P parameter);
  /**
   * Exit receives the same two kinds of argument as enter but no value produced by it. Data that
   * must survive from enter to the matching exit for the same node therefore has to be stored in
   * the P object or in the listener's own fields, for example a stack pushed in enter and popped
   * in exit.
   */
  void enterCreateUserDefinedFunctionStatement(CreateUserDefinedFunctionStatement node, P parameter);
  void exitCreateUserDefinedFunctionStatement(CreateUserDefinedFunctionStatement node, P parameter);
  void enterCreateViewStatement(CreateViewStatement node, P parameter);
  void exitCreateViewStatement(CreateViewStatement node, P parameter);
  void enterDataOp(DataOp node, P parameter);
  void exitDataOp(DataOp node, P parameter);
  void enterDdlTaskOp(DdlTaskOp node, P parameter);
  void exitDdlTaskOp(DdlTaskOp node, P parameter);
  void enterDecimalTypeDeclaration(DecimalTypeDeclaration node, P parameter);
  void exitDecimalTypeDeclaration(DecimalTypeDeclaration node, P parameter);
  void enterDefaultValueSpec(DefaultValueSpec node, P parameter);
  void exitDefaultValueSpec(DefaultValueSpec node, P parameter);
  void enterDeleteStatisticValueStatement(DeleteStatisticValueStatement node, P parameter);
  void exitDeleteStatisticValueStatement(DeleteStatisticValueStatement node, P parameter);
  void enterDescribeStatement(DescribeStatement node, P parameter);
  void exitDescribeStatement(DescribeStatement node, P parameter);
  void enterDistributeByClause(DistributeByClause node, P parameter);
  void exitDistributeByClause(DistributeByClause node, P parameter);
  void enterDistributeOp(DistributeOp node, P parameter);
  void exitDistributeOp(DistributeOp node, P parameter);
  /**
   * The five Drop pairs from here are ordered DropFunction, DropOffline, DropStatement, DropTable,
   * DropView, following the characters after "Drop". Note that DropStatement falls in the middle
   * rather than at the head of the group.
   */
  void enterDropFunctionStatement(DropFunctionStatement node, P parameter);
  void exitDropFunctionStatement(DropFunctionStatement node, P parameter);
  void enterDropOfflineModelStatement(DropOfflineModelStatement node, P parameter);
  void exitDropOfflineModelStatement(DropOfflineModelStatement node, P parameter);
  void enterDropStatement(DropStatement node, P parameter);
  void exitDropStatement(DropStatement node, P parameter);
  void enterDropTableStatement(DropTableStatement node, P parameter);
  void exitDropTableStatement(DropTableStatement node, P parameter);
  void enterDropViewStatement(DropViewStatement node, P parameter);
  void exitDropViewStatement(DropViewStatement node, P parameter);
  void enterEmptyStatement(EmptyStatement node, P parameter);
  void exitEmptyStatement(EmptyStatement node, P parameter);
  void enterErrorTypeDeclaration(ErrorTypeDeclaration node, P parameter);
  void exitErrorTypeDeclaration(ErrorTypeDeclaration node, P parameter);
  void enterExistsExpression(ExistsExpression node, P parameter);
  void exitExistsExpression(ExistsExpression node, P parameter);
  void enterExplainStatement(ExplainStatement node, P parameter);
  void exitExplainStatement(ExplainStatement node, P parameter);
  /**
   * Expression precedes ExpressionColumnSpec because a name that is a prefix of another sorts
   * first. ExpressionStatement comes next, and ExstoreStatement follows it because 'p' is less
   * than 's' at the third character.
   */
  void enterExpression(Expression node, P parameter);
  void exitExpression(Expression node, P parameter);
  void enterExpressionColumnSpec(ExpressionColumnSpec node, P parameter);
  void exitExpressionColumnSpec(ExpressionColumnSpec node, P parameter);
  void enterExpressionStatement(ExpressionStatement node, P parameter);
  void exitExpressionStatement(ExpressionStatement node, P parameter);
  void enterExstoreStatement(ExstoreStatement node, P parameter);
  void exitExstoreStatement(ExstoreStatement node, P parameter);
  void enterFactor(Factor node, P parameter);
  void exitFactor(Factor node, P parameter);
  void enterFieldDeclaration(FieldDeclaration node, P parameter);
  void exitFieldDeclaration(FieldDeclaration node, P parameter);
  void enterFieldExpression(FieldExpression node, P parameter);
  void exitFieldExpression(FieldExpression node, P parameter);
  void enterFilter(Filter node, P parameter);
  void exitFilter(Filter node, P parameter);
  void enterFilterOp(FilterOp node, P parameter);
  void exitFilterOp(FilterOp node, P parameter);
  void enterFrom(From node, P parameter);
  void exitFrom(From node, P parameter);
  /**
   * FunctionCall, FunctionDefinition, FunctionNameReference and FunctionTypeDeclaration sort by
   * the letter after "Function": C, D, N, T. A new Function-prefixed pair belongs at the point
   * where its next letter fits.
   */
  void enterFunctionCall(FunctionCall node, P parameter);
  void exitFunctionCall(FunctionCall node, P parameter);
  void enterFunctionDefinition(FunctionDefinition node, P parameter);
  void exitFunctionDefinition(FunctionDefinition node, P parameter);
  void enterFunctionNameReference(FunctionNameReference node, P parameter);
  void exitFunctionNameReference(FunctionNameReference node, P parameter);
  void enterFunctionTypeDeclaration(FunctionTypeDeclaration node, P parameter);
  void exitFunctionTypeDeclaration(FunctionTypeDeclaration node, P parameter);
  void enterGrantPrivilegesStatement(GrantPrivilegesStatement node, P parameter);
  void exitGrantPrivilegesStatement(GrantPrivilegesStatement node, P parameter);
  void enterGrantRoleStatement(GrantRoleStatement node, P parameter);
  void exitGrantRoleStatement(GrantRoleStatement node, P parameter);
  void enterGroupByClause(GroupByClause node, P parameter);
  void exitGroupByClause(GroupByClause node, P parameter);
  void enterGroupOperationStatement(GroupOperationStatement node, P parameter);
  void exitGroupOperationStatement(GroupOperationStatement node, P parameter);
  void enterHint(Hint node, P parameter);
  void exitHint(Hint node, P parameter);
  /**
   * The node parameter carries no nullability contract here. An implementation that dereferences
   * it depends on the caller never passing null, which holds equally for every typed hook.
   */
  void enterIdentifier(Identifier node, P parameter);
  void exitIdentifier(Identifier node, P parameter);
  void enterIfOp(IfOp node, P parameter);
  void exitIfOp(IfOp node, P parameter);
  void enterIfStatement(IfStatement node, P parameter);
  void exitIfStatement(IfStatement node, P parameter);
  /**
   * InExpression, InSubQuery and InsertTable show that ordering is by character code: 'E' (69) and
   * 'S' (83) both come before 's' (115). InstanceManagementStatement follows InsertTableStatement
   * because 'e' is less than 't'.
   */
  void enterInExpression(InExpression node, P parameter);
  void exitInExpression(InExpression node, P parameter);
  void enterInSubQuery(InSubQuery node, P parameter);
  void exitInSubQuery(InSubQuery node, P parameter);
  void enterInsertTable(InsertTable node, P parameter);
  void exitInsertTable(InsertTable node, P parameter);
  void enterInsertTableClause(InsertTableClause node, P parameter);
  void exitInsertTableClause(InsertTableClause node, P parameter);
  void enterInsertTableStatement(InsertTableStatement node, P parameter);
  void exitInsertTableStatement(InsertTableStatement node, P parameter);
  void enterInstanceManagementStatement(InstanceManagementStatement node, P parameter);
  void exitInstanceManagementStatement(InstanceManagementStatement node, P parameter);
  /**
   * IsNull follows the In group because 's' is greater than 'n' at the second character, so it
   * does not sit next to the other expression-like hooks.
   */
  void enterIsNull(IsNull node, P parameter);
  void exitIsNull(IsNull node, P parameter);
  void enterJoin(Join node, P parameter);
  void exitJoin(Join node, P parameter);
  void enterJoinOp(JoinOp node, P parameter);
  void exitJoinOp(JoinOp node, P parameter);
  void enterKeyValueProperty(KeyValueProperty node, P parameter);
  void exitKeyValueProperty(KeyValueProperty node, P parameter);
  void enterLabelManagementStatement(LabelManagementStatement node, P parameter);
  void exitLabelManagementStatement(LabelManagementStatement node, P parameter);
  void enterLambdaExpression(LambdaExpression node, P parameter);
  void exitLambdaExpression(LambdaExpression node, P parameter);
  void enterLateralView(LateralView node, P parameter);
  void exitLateralView(LateralView node, P parameter);
  void enterLifecycleClause(LifecycleClause node, P parameter);
  void exitLifecycleClause(LifecycleClause node, P parameter);
  void enterLimitClause(LimitClause node, P parameter);
  void exitLimitClause(LimitClause node, P parameter);
  void enterLimitOp(LimitOp node, P parameter);
  void exitLimitOp(LimitOp node, P parameter);
  void enterListStatement(ListStatement node, P parameter);
  void exitListStatement(ListStatement node, P parameter);
  /**
   * Literal follows LimitOp and ListStatement because "Lit" sorts after both "Lim" and "Lis" ('t'
   * is greater than 'm' and 's'). LoadStatement and LoopStatement then follow, since 'o' is
   * greater than 'i'.
   */
  void enterLiteral(Literal node, P parameter);
  void exitLiteral(Literal node, P parameter);
  void enterLoadStatement(LoadStatement node, P parameter);
  void exitLoadStatement(LoadStatement node, P parameter);
  void enterLoopStatement(LoopStatement node, P parameter);
  void exitLoopStatement(LoopStatement node, P parameter);
  void enterMapJoinHint(MapJoinHint node, P parameter);
  void exitMapJoinHint(MapJoinHint node, P parameter);
  void enterMapTypeDeclaration(MapTypeDeclaration node, P parameter);
  void exitMapTypeDeclaration(MapTypeDeclaration node, P parameter);
  void enterMetaStoreCheckStatement(MetaStoreCheckStatement node, P parameter);
  void exitMetaStoreCheckStatement(MetaStoreCheckStatement node, P parameter);
  void enterMultiInsertStatement(MultiInsertStatement node, P parameter);
  void exitMultiInsertStatement(MultiInsertStatement node, P parameter);
  void enterNameType(NameType node, P parameter);
  void exitNameType(NameType node, P parameter);
  void enterNewExpression(NewExpression node, P parameter);
  void exitNewExpression(NewExpression node, P parameter);
  void enterNullableSpec(NullableSpec node, P parameter);
  void exitNullableSpec(NullableSpec node, P parameter);
  /**
   * OdpsDataJob precedes OperationalOp because 'd' is less than 'p'. OperationalOp precedes
   * Operator because "Operatio" and "Operator" first differ at 'i' versus 'o'.
   */
  void enterOdpsDataJob(OdpsDataJob node, P parameter);
  void exitOdpsDataJob(OdpsDataJob node, P parameter);
  void enterOdpsDataTask(OdpsDataTask node, P parameter);
  void exitOdpsDataTask(OdpsDataTask node, P parameter);
  void enterOperationalOp(OperationalOp node, P parameter);
  void exitOperationalOp(OperationalOp node, P parameter);
  void enterOperator(Operator node, P parameter);
  void exitOperator(Operator node, P parameter);
  void enterOrderByClause(OrderByClause node, P parameter);
  void exitOrderByClause(OrderByClause node, P parameter);
  void enterOrderByExpression(OrderByExpression node, P parameter);
  void exitOrderByExpression(OrderByExpression node, P parameter);
  void enterPackageOperationStatement(PackageOperationStatement node, P parameter);
  void exitPackageOperationStatement(PackageOperationStatement node, P parameter);
  void enterParameterDefinition(ParameterDefinition node, P parameter);
  void exitParameterDefinition(ParameterDefinition node, P parameter);
  void enterPartitionByClause(PartitionByClause node, P parameter);
  void exitPartitionByClause(PartitionByClause node, P parameter);
  void enterPartitionExpression(PartitionExpression node, P parameter);
  void exitPartitionExpression(PartitionExpression node, P parameter);
  void enterPartitionWithLocation(PartitionWithLocation node, P parameter);
  void exitPartitionWithLocation(PartitionWithLocation node, P parameter);
  /**
   * Each pair is independent. Implementing PlaceholderExpression with real logic while leaving
   * others empty does not change which methods a caller invokes; selecting the hook remains
   * entirely the caller's job.
   */
  void enterPlaceholderExpression(PlaceholderExpression node, P parameter);
  void exitPlaceholderExpression(PlaceholderExpression node, P parameter);
  void enterPolicyManagementStatement(PolicyManagementStatement node, P parameter);
  void exitPolicyManagementStatement(PolicyManagementStatement node, P parameter);
  void enterPostSelectClauses(PostSelectClauses node, P parameter);
  void exitPostSelectClauses(PostSelectClauses node, P parameter);
  void enterPreSelectClauses(PreSelectClauses node, P parameter);
  void exitPreSelectClauses(PreSelectClauses node, P parameter);
  void enterPrimitiveTypeDeclaration(PrimitiveTypeDeclaration node, P parameter);
  void exitPrimitiveTypeDeclaration(PrimitiveTypeDeclaration node, P parameter);
  void enterPrivilege(Privilege node, P parameter);
  void exitPrivilege(Privilege node, P parameter);
  void enterPrivilegeObject(PrivilegeObject node, P parameter);
  void exitPrivilegeObject(PrivilegeObject node, P parameter);
  void enterPrivilegePrincipal(PrivilegePrincipal node, P parameter);
  void exitPrivilegePrincipal(PrivilegePrincipal node, P parameter);
  void enterPurgeStatement(PurgeStatement node, P parameter);
  void exitPurgeStatement(PurgeStatement node, P parameter);
  /**
   * QualifiedName is the only Q-prefixed type. A new pair whose name starts with Q, R or any other
   * letter slots in purely by character comparison against its neighbours.
   */
  void enterQualifiedName(QualifiedName node, P parameter);
  void exitQualifiedName(QualifiedName node, P parameter);
  void enterReadStatement(ReadStatement node, P parameter);
  void exitReadStatement(ReadStatement node, P parameter);
  void enterRedoStatement(RedoStatement node, P parameter);
  void exitRedoStatement(RedoStatement node, P parameter);
  void enterRegexColumnExpression(RegexColumnExpression node, P parameter);
  void exitRegexColumnExpression(RegexColumnExpression node, P parameter);
  void enterResourceManagementStatement(ResourceManagementStatement node, P parameter);
  void exitResourceManagementStatement(ResourceManagementStatement node, P parameter);
  void enterRevokePrivilegesStatement(RevokePrivilegesStatement node, P parameter);
  void exitRevokePrivilegesStatement(RevokePrivilegesStatement node, P parameter);
  void enterRevokeRoleStatement(RevokeRoleStatement node, P parameter);
  void exitRevokeRoleStatement(RevokeRoleStatement node, P parameter);
  void enterRoleOperationStatement(RoleOperationStatement node, P parameter);
  void exitRoleOperationStatement(RoleOperationStatement node, P parameter);
  void enterScalarSubQuery(ScalarSubQuery node, P parameter);
  void exitScalarSubQuery(ScalarSubQuery node, P parameter);
  /**
   * Script precedes Select because 'c' is less than 'e'. The four Select-prefixed pairs then
   * follow in the order Select, SelectClause, SelectOp, SelectTransformColumnSpec, the bare name
   * sorting first as a prefix.
   */
  void enterScript(Script node, P parameter);
  void exitScript(Script node, P parameter);
  void enterSelect(Select node, P parameter);
  void exitSelect(Select node, P parameter);
  void enterSelectClause(SelectClause node, P parameter);
  void exitSelectClause(SelectClause node, P parameter);
  void enterSelectOp(SelectOp node, P parameter);
  void exitSelectOp(SelectOp node, P parameter);
  void enterSelectTransformColumnSpec(SelectTransformColumnSpec node, P parameter);
  void exitSelectTransformColumnSpec(SelectTransformColumnSpec node, P parameter);
  /**
   * SetOperation, SetProjectStatement and SetStatement precede the Show group because "Se" sorts
   * before "Sh". Within the Set group, 'O' is less than 'P', which is less than 'S'.
   */
  void enterSetOperation(SetOperation node, P parameter);
  void exitSetOperation(SetOperation node, P parameter);
  void enterSetProjectStatement(SetProjectStatement node, P parameter);
  void exitSetProjectStatement(SetProjectStatement node, P parameter);
  void enterSetStatement(SetStatement node, P parameter);
  void exitSetStatement(SetStatement node, P parameter);
  void enterShowCreateTableStatement(ShowCreateTableStatement node, P parameter);
  void exitShowCreateTableStatement(ShowCreateTableStatement node, P parameter);
  void enterShowMetaStatement(ShowMetaStatement node, P parameter);
  void exitShowMetaStatement(ShowMetaStatement node, P parameter);
  void enterShowPrivilegeStatusStatement(ShowPrivilegeStatusStatement node, P parameter);
  void exitShowPrivilegeStatusStatement(ShowPrivilegeStatusStatement node, P parameter);
  void enterShowStatement(ShowStatement node, P parameter);
  void exitShowStatement(ShowStatement node, P parameter);
  void enterSkewInfo(SkewInfo node, P parameter);
  void exitSkewInfo(SkewInfo node, P parameter);
  void enterSortByClause(SortByClause node, P parameter);
  void exitSortByClause(SortByClause node, P parameter);
  void enterSortOp(SortOp node, P parameter);
  void exitSortOp(SortOp node, P parameter);
  /**
   * Statement appears here as its own pair, separate from the many types whose names end in
   * Statement. An implementor must not assume that handling this hook covers those, since each is
   * a distinct method.
   */
  void enterStatement(Statement node, P parameter);
  void exitStatement(Statement node, P parameter);
  void enterStatisticInfo(StatisticInfo node, P parameter);
  void exitStatisticInfo(StatisticInfo node, P parameter);
  void enterStatisticStatement(StatisticStatement node, P parameter);
  void exitStatisticStatement(StatisticStatement node, P parameter);
  void enterStoredByClause(StoredByClause node, P parameter);
  void exitStoredByClause(StoredByClause node, P parameter);
  void enterStructTypeDeclaration(StructTypeDeclaration node, P parameter);
  void exitStructTypeDeclaration(StructTypeDeclaration node, P parameter);
  void enterSubQuery(SubQuery node, P parameter);
  void exitSubQuery(SubQuery node, P parameter);
  void enterSwitchProjectStatement(SwitchProjectStatement node, P parameter);
  void exitSwitchProjectStatement(SwitchProjectStatement node, P parameter);
  /**
   * SyntaxTreeNodeList has a dedicated pair, while SyntaxTreeNode itself uses only the generic
   * enter and exit. A list node can therefore arrive at either pair, depending on which method the
   * caller chooses.
   */
  void enterSyntaxTreeNodeList(SyntaxTreeNodeList node, P parameter);
  void exitSyntaxTreeNodeList(SyntaxTreeNodeList node, P parameter);
  /**
   * Sixteen Table-prefixed pairs run from TableAliasOp to TableVariableStatement.
   * TableValuedColumnSpec precedes TableVariableRef because "Valu" is less than "Vari", with 'l'
   * less than 'r'.
   */
  void enterTableAliasOp(TableAliasOp node, P parameter);
  void exitTableAliasOp(TableAliasOp node, P parameter);
  void enterTableAsRef(TableAsRef node, P parameter);
  void exitTableAsRef(TableAsRef node, P parameter);
  void enterTableExpression(TableExpression node, P parameter);
  void exitTableExpression(TableExpression node, P parameter);
  void enterTableFactor(TableFactor node, P parameter);
  void exitTableFactor(TableFactor node, P parameter);
  void enterTableFileFormat(TableFileFormat node, P parameter);
  void exitTableFileFormat(TableFileFormat node, P parameter);
  void enterTableFunctionRef(TableFunctionRef node, P parameter);
  void exitTableFunctionRef(TableFunctionRef node, P parameter);
  void enterTableNameRef(TableNameRef node, P parameter);
  void exitTableNameRef(TableNameRef node, P parameter);
  void enterTablePartition(TablePartition node, P parameter);
  void exitTablePartition(TablePartition node, P parameter);
  void enterTableRef(TableRef node, P parameter);
  void exitTableRef(TableRef node, P parameter);
  void enterTableRowFormat(TableRowFormat node, P parameter);
  void exitTableRowFormat(TableRowFormat node, P parameter);
  void enterTableScanOp(TableScanOp node, P parameter);
  void exitTableScanOp(TableScanOp node, P parameter);
  void enterTableSinkOp(TableSinkOp node, P parameter);
  void exitTableSinkOp(TableSinkOp node, P parameter);
  void enterTableTypeDeclaration(TableTypeDeclaration node, P parameter);
  void exitTableTypeDeclaration(TableTypeDeclaration node, P parameter);
  void enterTableValuedColumnSpec(TableValuedColumnSpec node, P parameter);
  void exitTableValuedColumnSpec(TableValuedColumnSpec node, P parameter);
  void enterTableVariableRef(TableVariableRef node, P parameter);
  void exitTableVariableRef(TableVariableRef node, P parameter);
  void enterTableVariableStatement(TableVariableStatement node, P parameter);
  void exitTableVariableStatement(TableVariableStatement node, P parameter);
  void enterTruncateTableStatement(TruncateTableStatement node, P parameter);
  void exitTruncateTableStatement(TruncateTableStatement node, P parameter);
  void enterTrustedProjectOperationStatement(TrustedProjectOperationStatement node, P parameter);
  void exitTrustedProjectOperationStatement(TrustedProjectOperationStatement node, P parameter);
  /**
   * TrustedProjectOperationStatement precedes TypeDeclaration because 'r' is less than 'y'.
   * TruncateTableStatement precedes both, since "Trun" is less than "Trus".
   */
  void enterTypeDeclaration(TypeDeclaration node, P parameter);
  void exitTypeDeclaration(TypeDeclaration node, P parameter);
  /**
   * The three Udt pairs precede the Unary and Undo pairs because 'd' is less than 'n' at the
   * second character.
   */
  void enterUdtMethodCall(UdtMethodCall node, P parameter);
  void exitUdtMethodCall(UdtMethodCall node, P parameter);
  void enterUdtTypeDeclaration(UdtTypeDeclaration node, P parameter);
  void exitUdtTypeDeclaration(UdtTypeDeclaration node, P parameter);
  void enterUdtTypeNameRef(UdtTypeNameRef node, P parameter);
  void exitUdtTypeNameRef(UdtTypeNameRef node, P parameter);
  void enterUnaryExpression(UnaryExpression node, P parameter);
  void exitUnaryExpression(UnaryExpression node, P parameter);
  void enterUnaryTableExpression(UnaryTableExpression node, P parameter);
  void exitUnaryTableExpression(UnaryTableExpression node, P parameter);
  void enterUnaryTableOp(UnaryTableOp node, P parameter);
  void exitUnaryTableOp(UnaryTableOp node, P parameter);
  void enterUndoStatement(UndoStatement node, P parameter);
  void exitUndoStatement(UndoStatement node, P parameter);
  void enterUnionAllOp(UnionAllOp node, P parameter);
  void exitUnionAllOp(UnionAllOp node, P parameter);
  void enterUserDefinedJoin(UserDefinedJoin node, P parameter);
  void exitUserDefinedJoin(UserDefinedJoin node, P parameter);
  void enterUserOperationStatement(UserOperationStatement node, P parameter);
  void exitUserOperationStatement(UserOperationStatement node, P parameter);
  void enterValuesTable(ValuesTable node, P parameter);
  void exitValuesTable(ValuesTable node, P parameter);
  /**
   * VarCharTypeDeclaration precedes Variable because 'C' (67) is less than 'i' (105). This is
   * another case where a capital letter sorts ahead of a lowercase one.
   */
  void enterVarCharTypeDeclaration(VarCharTypeDeclaration node, P parameter);
  void exitVarCharTypeDeclaration(VarCharTypeDeclaration node, P parameter);
  void enterVariable(Variable node, P parameter);
  void exitVariable(Variable node, P parameter);
  void enterVariableCall(VariableCall node, P parameter);
  void exitVariableCall(VariableCall node, P parameter);
  void enterVariableFactor(VariableFactor node, P parameter);
  void exitVariableFactor(VariableFactor node, P parameter);
  /**
   * WhoAmIStatement precedes WildCardColumnExpression because 'h' is less than 'i'. WildCard
   * precedes the Window group because "Wil" is less than "Win".
   */
  void enterWhoAmIStatement(WhoAmIStatement node, P parameter);
  void exitWhoAmIStatement(WhoAmIStatement node, P parameter);
  void enterWildCardColumnExpression(WildCardColumnExpression node, P parameter);
  void exitWildCardColumnExpression(WildCardColumnExpression node, P parameter);
  /**
   * The seven pairs for the Window and Windowing types follow capital-first ordering. WindowSpec
   * precedes WindowingBoundary because 'S' is less than 'i', so the two Windowing pairs come last
   * in the group.
   */
  void enterWindowAsClause(WindowAsClause node, P parameter);
  void exitWindowAsClause(WindowAsClause node, P parameter);
  void enterWindowClause(WindowClause node, P parameter);
  void exitWindowClause(WindowClause node, P parameter);
  void enterWindowFunctionCall(WindowFunctionCall node, P parameter);
  void exitWindowFunctionCall(WindowFunctionCall node, P parameter);
  void enterWindowOp(WindowOp node, P parameter);
  void exitWindowOp(WindowOp node, P parameter);
  void enterWindowSpec(WindowSpec node, P parameter);
  void exitWindowSpec(WindowSpec node, P parameter);
  void enterWindowingBoundary(WindowingBoundary node, P parameter);
  void exitWindowingBoundary(WindowingBoundary node, P parameter);
  void enterWindowingRangeClause(WindowingRangeClause node, P parameter);
  void exitWindowingRangeClause(WindowingRangeClause node, P parameter);
  /**
   * The three With pairs close the listing: WithAsClause, WithClause, then WithTableExpression,
   * ordered by 'A', 'C' and 'T'.
   */
  void enterWithAsClause(WithAsClause node, P parameter);
  void exitWithAsClause(WithAsClause node, P parameter);
  void enterWithClause(WithClause node, P parameter);
  void exitWithClause(WithClause node, P parameter);
  /**
   * This is the last pair in sort order. A new type whose name sorts after WithTableExpression
   * goes below its exit method, and adding it requires updating every implementor, since no
   * default bodies exist.
   */
  void enterWithTableExpression(WithTableExpression node, P parameter);
  void exitWithTableExpression(WithTableExpression node, P parameter);
}
