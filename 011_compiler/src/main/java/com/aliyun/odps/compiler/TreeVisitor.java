/*
 * Declares one visit overload per syntax tree node type, from statements and DDL through select
 * clauses, expressions and type declarations to job, task and operator nodes. Each node's accept
 * method calls v.visit(this, p), so Java picks the overload from the node's own class and the
 * visitor receives a typed node without casts. R is what a visit returns and P is an extra
 * argument passed unchanged through accept. TreeScanner supplies visit methods with these
 * signatures, and its subclasses override single ones, as TreeNoSubQueryScanner does for SubQuery.
 */
package com.aliyun.odps.compiler;

public interface TreeVisitor<R, P> {
  // Statement
  R visit(Script t, P p);
  /**
   * Adding a node type means adding an overload here and in every implementor, since the interface
   * has no default methods; the new node's accept override must also call v.visit(this, p) so that
   * overload is the one chosen.
   */
  R visit(CompoundStatement t, P p);
  R visit(IfStatement t, P p);
  R visit(LoopStatement t, P p);
  R visit(AssignmentStatement t, P p);
  R visit(FunctionDefinition t, P p);
  R visit(ParameterDefinition t, P p);

  R visit(EmptyStatement t, P p);

  <E extends SyntaxTreeNode> R visit(SyntaxTreeNodeList<E> t, P p);
  /**
   * Every statement kind gets its own overload rather than sharing one for Statement, so a visitor
   * can handle, for example, TruncateTableStatement apart from other DDL even though its
   * getCategory also reports DDL.
   */
  R visit(SwitchProjectStatement t, P p);
  R visit(SetProjectStatement t, P p);
  R visit(SetStatement t, P p);
  R visit(AlterTableMergeFiles t, P p);
  R visit(AlterPartitionMergeFiles t, P p);
  R visit(ReadStatement t, P p);
  R visit(MetaStoreCheckStatement t, P p);
  R visit(ExplainStatement t, P p);
  R visit(ShowStatement t, P p);
  R visit(ListStatement t, P p);
  R visit(ShowMetaStatement t, P p);
  R visit(ShowCreateTableStatement t, P p);
  R visit(TableVariableStatement t, P p);
  R visit(ExstoreStatement t, P p);
  R visit(TruncateTableStatement t, P p);
  R visit(UndoStatement t, P p);
  R visit(RedoStatement t, P p);
  R visit(PurgeStatement t, P p);
  R visit(LoadStatement t, P p);
  R visit(InstanceManagementStatement t, P p);
  R visit(ResourceManagementStatement t, P p);
  R visit(DropOfflineModelStatement t, P p);
  R visit(StatisticStatement t, P p);
  R visit(DeleteStatisticValueStatement t, P p);
  R visit(StatisticInfo t, P p);
  R visit(AnalyzeStatement t, P p);
  R visit(CountTableStatement t, P p);
  // DDL
  R visit(CreateTableStatement t, P p);
  R visit(CreateTableLikeStatement t, P p);
  R visit(CreateUserDefinedFunctionStatement t, P p);
  R visit(DropFunctionStatement t, P p);
  R visit(DropTableStatement t, P p);
  R visit(AlterTableAddColumns t, P p);
  R visit(AlterTablePartition t, P p);
  R visit(AlterTableMergePartition t, P p);
  R visit(AlterTableRename t, P p);
  R visit(AlterTableChangeColumn t, P p);
  R visit(AlterPartitionRename t, P p);
  R visit(AlterTableProperties t, P p);
  R visit(AlterTableShards t, P p);
  R visit(AlterTableClustered t, P p);
  R visit(AlterTableTouch t, P p);
  R visit(AlterPartitionProperties t, P p);
  R visit(AlterTableEnableHub t, P p);
  R visit(AlterTableChangeOwner t, P p);
  R visit(AlterPartitionLifecycle t, P p);
  R visit(AlterTableSetFileFormat t, P p);
  R visit(CreateViewStatement t, P p);
  R visit(AlterViewRename t, P p);
  R visit(AlterViewChangeOwner t, P p);
  R visit(AlterViewProperties t, P p);
  R visit(AlterViewChangeColumn t, P p);
  R visit(DropViewStatement t, P p);
  // DML
  R visit(InsertTableStatement t, P p);
  R visit(MultiInsertStatement t, P p);
  // Expression list statement
  R visit(ExpressionStatement t, P p);
  /**
   * The grant, revoke, role, user and other authorization statements sit after ExpressionStatement
   * with no heading of their own; TrustedProjectOperationStatement, which extends
   * AuthorizationStatement, is visited through its own overload here.
   */
  R visit(GrantRoleStatement t, P p);
  R visit(GrantPrivilegesStatement t, P p);
  R visit(RoleOperationStatement t, P p);
  R visit(RevokeRoleStatement t, P p);
  R visit(RevokePrivilegesStatement t, P p);
  R visit(PrivilegePrincipal t, P p);
  R visit(PrivilegeObject t, P p);
  R visit(Privilege t, P p);
  R visit(UserOperationStatement t, P p);
  R visit(GroupOperationStatement t, P p);
  R visit(DescribeStatement t, P p);
  R visit(WhoAmIStatement t, P p);
  R visit(TrustedProjectOperationStatement t, P p);
  R visit(PackageOperationStatement t, P p);
  R visit(PolicyManagementStatement t, P p);
  R visit(LabelManagementStatement t, P p);
  R visit(AccountProviderStatement t, P p);
  R visit(ShowPrivilegeStatusStatement t, P p);

  // Table components
  R visit(NameType t, P p);
  R visit(NullableSpec t, P p);
  R visit(DefaultValueSpec t, P p);
  R visit(ClusteredByClause t, P p);
  R visit(TableFileFormat t, P p);
  R visit(TableRowFormat t, P p);
  R visit(StoredByClause t, P p);
  R visit(LifecycleClause t, P p);
  R visit(KeyValueProperty t, P p);
  R visit(TablePartition t, P p);
  R visit(PartitionWithLocation t, P p);
  R visit(InsertTable t, P p);
  R visit(InsertTableClause t, P p);
  R visit(ValuesTable t, P p);
  R visit(PartitionExpression t, P p);
  R visit(SkewInfo t, P p);

  // Select
  R visit(Select t, P p);
  R visit(SelectClause t, P p);
  R visit(From t, P p);
  R visit(LateralView t, P p);
  R visit(PreSelectClauses t, P p);
  R visit(PostSelectClauses t, P p);
  /**
   * MapJoinHint has its own overload next to the generic Hint<A> one; which is called depends on
   * the static type that the node's accept passes as this.
   */
  R visit(MapJoinHint t, P p);
  <A extends SyntaxTreeNode> R visit(Hint<A> t, P p);
  R visit(TableFactor t, P p);
  R visit(TableNameRef t, P p);
  R visit(TableAsRef t, P p);
  R visit(TableVariableRef t, P p);
  R visit(TableFunctionRef t, P p);
  /**
   * TreeNoSubQueryScanner overrides this overload to return null without visiting any children
   * from it; InSubQuery, ExistsExpression and ScalarSubQuery have separate overloads below, so
   * that override does not apply to them.
   */
  R visit(SubQuery t, P p);
  R visit(Filter t, P p);
  R visit(GroupByClause t, P p);
  R visit(OrderByClause t, P p);
  R visit(OrderByExpression t, P p);
  R visit(DistributeByClause t, P p);
  R visit(ClusterByClause t, P p);
  R visit(SortByClause t, P p);
  R visit(LimitClause t, P p);
  R visit(Join t, P p);
  R visit(UserDefinedJoin t, P p);
  R visit(SetOperation t, P p);
  R visit(WithTableExpression t, P p);
  R visit(WithClause t, P p);
  R visit(WithAsClause t, P p);
  R visit(SelectTransformColumnSpec t, P p);
  R visit(Operator t, P p);
  R visit(WindowClause t, P p);
  R visit(WindowAsClause t, P p);
  R visit(WindowSpec t, P p);
  R visit(WindowingRangeClause t, P p);
  R visit(WindowingBoundary t, P p);

  // ColumnSpec
  R visit(UdtMethodCall t, P p);
  R visit(PartitionByClause t, P p);
  R visit(ExpressionColumnSpec t, P p);
  R visit(TableValuedColumnSpec t, P p);
  R visit(RegexColumnExpression t, P p);
  R visit(WildCardColumnExpression t, P p);
  R visit(Variable t, P p);
  R visit(ColumnVariableFactor t, P p);
  R visit(FunctionNameReference t, P p);
  R visit(LambdaExpression t, P p);
  R visit(QualifiedName t, P p);
  R visit(Identifier t, P p);
  R visit(UdtTypeNameRef t, P p);

  // Expressions
  R visit(UnaryExpression t, P p);
  R visit(BinaryExpression t, P p);
  R visit(IsNull t, P p);
  R visit(InExpression t, P p);
  R visit(InSubQuery t, P p);
  R visit(ExistsExpression t, P p);
  R visit(ScalarSubQuery t, P p);
  R visit(FieldExpression t, P p);
  R visit(CaseWhen t, P p);
  R visit(VariableFactor t, P p);
  R visit(Literal t, P p);
  R visit(FunctionCall t, P p);
  R visit(VariableCall t, P p);
  R visit(WindowFunctionCall t, P p);
  R visit(CastFunction t, P p);
  R visit(NewExpression t, P p);
  R visit(PlaceholderExpression t, P p);

  // TypeDeclarations
  R visit(PrimitiveTypeDeclaration t, P p);
  R visit(DecimalTypeDeclaration t, P p);
  R visit(CharTypeDeclaration t, P p);
  R visit(VarCharTypeDeclaration t, P p);
  R visit(TableTypeDeclaration t, P p);
  R visit(ArrayTypeDeclaration t, P p);
  R visit(MapTypeDeclaration t, P p);
  R visit(StructTypeDeclaration t, P p);
  R visit(FieldDeclaration t, P p);
  R visit(UdtTypeDeclaration t, P p);
  R visit(FunctionTypeDeclaration t, P p);
  R visit(ErrorTypeDeclaration t, P p);

  /**
   * Job, task and operator node types are visited through the same interface as parse tree nodes,
   * so the same visitor and accept pattern covers them too.
   */
  R visit(OdpsDataJob t, P p);
  R visit(OdpsDataTask t, P p);
  R visit(TableScanOp t, P p);
  R visit(TableSinkOp t, P p);
  R visit(JoinOp t, P p);
  R visit(UnionAllOp t, P p);
  R visit(ApplyOp t, P p);
  R visit(WindowOp t, P p);
  R visit(AggOp t, P p);
  R visit(SelectOp t, P p);
  R visit(FilterOp t, P p);
  R visit(SortOp t, P p);
  R visit(DistributeOp t, P p);
  R visit(LimitOp t, P p);
  R visit(TableAliasOp t, P p);
  R visit(CreateTableAsOp t, P p);
  R visit(DdlTaskOp t, P p);
  R visit(OperationalOp t, P p);
  R visit(IfOp t, P p);
}
