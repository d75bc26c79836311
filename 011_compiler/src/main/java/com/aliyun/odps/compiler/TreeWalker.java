/*
 * Turns the visitor-style scan inherited from TreeScanner into a stream of listener callbacks, so
 * that a TreeListener can react to a node through any category it is reported under without
 * checking its type. The static walk method builds a walker around the listener and starts the
 * inherited scan at the root. Each overridden visit surrounds the inherited visit with calls that
 * name the node's own kind and the categories this class reports it under. The walker keeps no
 * state besides the listener; the caller's argument p goes unchanged into every callback and into
 * the inherited visit. Each visit returns null because the result type is Void.
 */
package com.aliyun.odps.compiler;

/**
 * Walks a syntax tree and reports each node to a {@link TreeListener}. For every node the
 * listener's enter callbacks run from the most general node type to the most specific one
 * before the children are scanned, and the exit callbacks run in the reverse order afterwards.
 */
public class TreeWalker<P> extends TreeScanner<Void, P> {
  /**
   * Receives every callback of a walk; one walker uses the same listener for the whole tree, so
   * any stack of open nodes or other context must be kept by the listener itself or carried in p.
   */
  protected TreeListener<P> listener;

  /**
   * Protected, so outside this package only subclasses create walkers directly; other callers go
   * through walk, and a subclass can override single visits to change the callbacks a node kind
   * receives.
   */
  protected TreeWalker(TreeListener<P> listener) {
    this.listener = listener;
  }

  /**
   * Builds a new walker on each call, so two walks share only the listener and p. Example: walking
   * a Script root gives enter(root), enterScript(root), the callbacks of whatever the inherited
   * scan reaches below it, then exitScript(root) and exit(root).
   */
  public static <P> void walk(SyntaxTreeNode ast, TreeListener<P> listener, P p) {
    new TreeWalker<P>(listener).scan(ast, p);
  }

  /**
   * Reports this node as a Statement and an AuthorizationStatement: 4 enter and 4 exit calls. No
   * try/finally surrounds the calls, so if any callback throws, the remaining callbacks for this
   * node, including all its exits, do not run.
   */
  @Override
  public Void visit(AccountProviderStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAuthorizationStatement(t, p);
    listener.enterAccountProviderStatement(t, p);
    // The inherited visit is where the walk goes below this node, so listeners see the children
    // inside this node's brackets; moving this call before the enters or after the exits would
    // change that for every listener.
    super.visit(t, p);
    listener.exitAccountProviderStatement(t, p);
    listener.exitAuthorizationStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reports this node as Expression, TableExpression, DataOp and UnaryTableOp. That is 6 enter and
   * 6 exit calls, 12 in all, and a listener on enterUnaryTableOp sees this node and every other
   * unary table op handled below.
   */
  @Override
  public Void visit(AggOp t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterDataOp(t, p);
    listener.enterUnaryTableOp(t, p);
    listener.enterAggOp(t, p);
    // Whatever the inherited visit reaches below this node runs after enterAggOp and ends before
    // exitAggOp, so a listener can push state on the enter and pop it on the matching exit.
    super.visit(t, p);
    listener.exitAggOp(t, p);
    listener.exitUnaryTableOp(t, p);
    listener.exitDataOp(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Partition alterations are reported under AlterPartitionStatement and not under
   * AlterTableStatement; both of these share AbstractAlterTableStatement, so a listener on that
   * callback sees partition and table alterations alike.
   */
  @Override
  public Void visit(AlterPartitionLifecycle t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAbstractAlterTableStatement(t, p);
    listener.enterAlterPartitionStatement(t, p);
    listener.enterAlterPartitionLifecycle(t, p);
    super.visit(t, p);
    listener.exitAlterPartitionLifecycle(t, p);
    listener.exitAlterPartitionStatement(t, p);
    listener.exitAbstractAlterTableStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Same chain as the other partition alterations: Statement, AbstractAlterTableStatement,
   * AlterPartitionStatement, then this node's own callback, 5 enters in all.
   */
  @Override
  public Void visit(AlterPartitionMergeFiles t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAbstractAlterTableStatement(t, p);
    listener.enterAlterPartitionStatement(t, p);
    listener.enterAlterPartitionMergeFiles(t, p);
    super.visit(t, p);
    listener.exitAlterPartitionMergeFiles(t, p);
    listener.exitAlterPartitionStatement(t, p);
    listener.exitAbstractAlterTableStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Partition property changes follow the partition alteration chain, so a listener on
   * enterAlterPartitionStatement sees them next to lifecycle, merge and rename changes.
   */
  @Override
  public Void visit(AlterPartitionProperties t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAbstractAlterTableStatement(t, p);
    listener.enterAlterPartitionStatement(t, p);
    listener.enterAlterPartitionProperties(t, p);
    super.visit(t, p);
    listener.exitAlterPartitionProperties(t, p);
    listener.exitAlterPartitionStatement(t, p);
    listener.exitAbstractAlterTableStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * A partition rename is reported as an AlterPartitionStatement; a listener for table renames
   * must hook the AlterTableRename callback, which this node does not reach.
   */
  @Override
  public Void visit(AlterPartitionRename t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAbstractAlterTableStatement(t, p);
    listener.enterAlterPartitionStatement(t, p);
    listener.enterAlterPartitionRename(t, p);
    super.visit(t, p);
    listener.exitAlterPartitionRename(t, p);
    listener.exitAlterPartitionStatement(t, p);
    listener.exitAbstractAlterTableStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Table alterations are reported under AlterTableStatement inside AbstractAlterTableStatement,
   * giving 5 enters and 5 exits for each node of this kind.
   */
  @Override
  public Void visit(AlterTableAddColumns t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAbstractAlterTableStatement(t, p);
    listener.enterAlterTableStatement(t, p);
    listener.enterAlterTableAddColumns(t, p);
    super.visit(t, p);
    listener.exitAlterTableAddColumns(t, p);
    listener.exitAlterTableStatement(t, p);
    listener.exitAbstractAlterTableStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Same five-level chain as the other table alterations; a listener that only overrides
   * enterAlterTableStatement sees this node without knowing which column change it is.
   */
  @Override
  public Void visit(AlterTableChangeColumn t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAbstractAlterTableStatement(t, p);
    listener.enterAlterTableStatement(t, p);
    listener.enterAlterTableChangeColumn(t, p);
    super.visit(t, p);
    listener.exitAlterTableChangeColumn(t, p);
    listener.exitAlterTableStatement(t, p);
    listener.exitAbstractAlterTableStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Ownership change on a table uses the table alteration chain; the view counterpart,
   * AlterViewChangeOwner, is handled by a separate chain that does not include
   * AbstractAlterTableStatement.
   */
  @Override
  public Void visit(AlterTableChangeOwner t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAbstractAlterTableStatement(t, p);
    listener.enterAlterTableStatement(t, p);
    listener.enterAlterTableChangeOwner(t, p);
    super.visit(t, p);
    listener.exitAlterTableChangeOwner(t, p);
    listener.exitAlterTableStatement(t, p);
    listener.exitAbstractAlterTableStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under the table alteration chain; this is a statement node, separate from the
   * ClusteredByClause and ClusterByClause clause nodes handled further below.
   */
  @Override
  public Void visit(AlterTableClustered t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAbstractAlterTableStatement(t, p);
    listener.enterAlterTableStatement(t, p);
    listener.enterAlterTableClustered(t, p);
    super.visit(t, p);
    listener.exitAlterTableClustered(t, p);
    listener.exitAlterTableStatement(t, p);
    listener.exitAbstractAlterTableStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Table alteration chain: Statement, AbstractAlterTableStatement, AlterTableStatement, then the
   * node's own callback.
   */
  @Override
  public Void visit(AlterTableEnableHub t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAbstractAlterTableStatement(t, p);
    listener.enterAlterTableStatement(t, p);
    listener.enterAlterTableEnableHub(t, p);
    super.visit(t, p);
    listener.exitAlterTableEnableHub(t, p);
    listener.exitAlterTableStatement(t, p);
    listener.exitAbstractAlterTableStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Table-level merge files; the partition-level form is AlterPartitionMergeFiles, which goes
   * through AlterPartitionStatement instead of AlterTableStatement.
   */
  @Override
  public Void visit(AlterTableMergeFiles t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAbstractAlterTableStatement(t, p);
    listener.enterAlterTableStatement(t, p);
    listener.enterAlterTableMergeFiles(t, p);
    super.visit(t, p);
    listener.exitAlterTableMergeFiles(t, p);
    listener.exitAlterTableStatement(t, p);
    listener.exitAbstractAlterTableStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported as an AlterTableStatement even though it concerns partitions; only the nodes named
   * AlterPartition handled above go through AlterPartitionStatement.
   */
  @Override
  public Void visit(AlterTableMergePartition t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAbstractAlterTableStatement(t, p);
    listener.enterAlterTableStatement(t, p);
    listener.enterAlterTableMergePartition(t, p);
    super.visit(t, p);
    listener.exitAlterTableMergePartition(t, p);
    listener.exitAlterTableStatement(t, p);
    listener.exitAbstractAlterTableStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Also reported under AlterTableStatement, not AlterPartitionStatement, whatever partition it
   * touches.
   */
  @Override
  public Void visit(AlterTablePartition t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAbstractAlterTableStatement(t, p);
    listener.enterAlterTableStatement(t, p);
    listener.enterAlterTablePartition(t, p);
    super.visit(t, p);
    listener.exitAlterTablePartition(t, p);
    listener.exitAlterTableStatement(t, p);
    listener.exitAbstractAlterTableStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Table property changes; the partition and view counterparts each go through their own chains
   * above and below.
   */
  @Override
  public Void visit(AlterTableProperties t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAbstractAlterTableStatement(t, p);
    listener.enterAlterTableStatement(t, p);
    listener.enterAlterTableProperties(t, p);
    super.visit(t, p);
    listener.exitAlterTableProperties(t, p);
    listener.exitAlterTableStatement(t, p);
    listener.exitAbstractAlterTableStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Table rename through the table alteration chain; views and partitions have their own rename
   * nodes with different chains.
   */
  @Override
  public Void visit(AlterTableRename t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAbstractAlterTableStatement(t, p);
    listener.enterAlterTableStatement(t, p);
    listener.enterAlterTableRename(t, p);
    super.visit(t, p);
    listener.exitAlterTableRename(t, p);
    listener.exitAlterTableStatement(t, p);
    listener.exitAbstractAlterTableStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Table alteration chain with 5 enters and 5 exits around the inherited visit.
   */
  @Override
  public Void visit(AlterTableSetFileFormat t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAbstractAlterTableStatement(t, p);
    listener.enterAlterTableStatement(t, p);
    listener.enterAlterTableSetFileFormat(t, p);
    super.visit(t, p);
    listener.exitAlterTableSetFileFormat(t, p);
    listener.exitAlterTableStatement(t, p);
    listener.exitAbstractAlterTableStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Table alteration chain; a listener on enterStatement sees this node like any other statement.
   */
  @Override
  public Void visit(AlterTableShards t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAbstractAlterTableStatement(t, p);
    listener.enterAlterTableStatement(t, p);
    listener.enterAlterTableShards(t, p);
    super.visit(t, p);
    listener.exitAlterTableShards(t, p);
    listener.exitAlterTableStatement(t, p);
    listener.exitAbstractAlterTableStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Last of the table alteration kinds handled here; all of them share the same five-level chain,
   * differing only in the innermost callback.
   */
  @Override
  public Void visit(AlterTableTouch t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAbstractAlterTableStatement(t, p);
    listener.enterAlterTableStatement(t, p);
    listener.enterAlterTableTouch(t, p);
    super.visit(t, p);
    listener.exitAlterTableTouch(t, p);
    listener.exitAlterTableStatement(t, p);
    listener.exitAbstractAlterTableStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * View alterations are reported under AlterViewStatement directly below Statement, with no
   * AbstractAlterTableStatement, so listeners for table alterations do not see them.
   */
  @Override
  public Void visit(AlterViewChangeColumn t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAlterViewStatement(t, p);
    listener.enterAlterViewChangeColumn(t, p);
    super.visit(t, p);
    listener.exitAlterViewChangeColumn(t, p);
    listener.exitAlterViewStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * View chain: Statement, AlterViewStatement, then this node's own callback, 4 enters and 4
   * exits.
   */
  @Override
  public Void visit(AlterViewChangeOwner t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAlterViewStatement(t, p);
    listener.enterAlterViewChangeOwner(t, p);
    super.visit(t, p);
    listener.exitAlterViewChangeOwner(t, p);
    listener.exitAlterViewStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * View property changes follow the view chain and stay apart from AlterTableProperties and
   * AlterPartitionProperties.
   */
  @Override
  public Void visit(AlterViewProperties t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAlterViewStatement(t, p);
    listener.enterAlterViewProperties(t, p);
    super.visit(t, p);
    listener.exitAlterViewProperties(t, p);
    listener.exitAlterViewStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * View rename through the view chain; 8 callbacks in all around the inherited visit.
   */
  @Override
  public Void visit(AlterViewRename t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAlterViewStatement(t, p);
    listener.enterAlterViewRename(t, p);
    super.visit(t, p);
    listener.exitAlterViewRename(t, p);
    listener.exitAlterViewStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported only under Statement besides its own kind, so 3 enters and 3 exits.
   */
  @Override
  public Void visit(AnalyzeStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAnalyzeStatement(t, p);
    super.visit(t, p);
    listener.exitAnalyzeStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Unary table op chain: Expression, TableExpression, DataOp, UnaryTableOp, then ApplyOp, 12
   * callbacks in all.
   */
  @Override
  public Void visit(ApplyOp t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterDataOp(t, p);
    listener.enterUnaryTableOp(t, p);
    listener.enterApplyOp(t, p);
    super.visit(t, p);
    listener.exitApplyOp(t, p);
    listener.exitUnaryTableOp(t, p);
    listener.exitDataOp(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Type declarations are reported under TypeDeclaration alone, not under Expression, so
   * expression listeners do not see type nodes such as this one.
   */
  @Override
  public Void visit(ArrayTypeDeclaration t, P p) {
    listener.enter(t, p);
    listener.enterTypeDeclaration(t, p);
    listener.enterArrayTypeDeclaration(t, p);
    super.visit(t, p);
    listener.exitArrayTypeDeclaration(t, p);
    listener.exitTypeDeclaration(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Plain statement with 3 enters and 3 exits; a listener on enterStatement sees it like every
   * other statement kind.
   */
  @Override
  public Void visit(AssignmentStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAssignmentStatement(t, p);
    super.visit(t, p);
    listener.exitAssignmentStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported as an Expression but not as a Factor. Example: if the inherited visit reaches two
   * Literal operands, the sequence is enter, enterExpression, enterBinaryExpression, then for each
   * literal enter, enterExpression, enterFactor, enterLiteral and the matching exits, then
   * exitBinaryExpression, exitExpression, exit.
   */
  @Override
  public Void visit(BinaryExpression t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterBinaryExpression(t, p);
    super.visit(t, p);
    listener.exitBinaryExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under Factor inside Expression; a listener on enterFactor sees this node together
   * with literals, function calls and the other factor kinds.
   */
  @Override
  public Void visit(CaseWhen t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterFactor(t, p);
    listener.enterCaseWhen(t, p);
    super.visit(t, p);
    listener.exitCaseWhen(t, p);
    listener.exitFactor(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * A cast is reported as a Factor but not under FunctionCall, so listeners that track function
   * calls do not see it.
   */
  @Override
  public Void visit(CastFunction t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterFactor(t, p);
    listener.enterCastFunction(t, p);
    super.visit(t, p);
    listener.exitCastFunction(t, p);
    listener.exitFactor(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Type declaration chain: TypeDeclaration then this node's own callback, 3 enters in all.
   */
  @Override
  public Void visit(CharTypeDeclaration t, P p) {
    listener.enter(t, p);
    listener.enterTypeDeclaration(t, p);
    listener.enterCharTypeDeclaration(t, p);
    super.visit(t, p);
    listener.exitCharTypeDeclaration(t, p);
    listener.exitTypeDeclaration(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Column clauses of this kind are reported under AbstractColumnsClause, shared with the
   * distribute, order, partition and sort clauses.
   */
  @Override
  public Void visit(ClusterByClause t, P p) {
    listener.enter(t, p);
    listener.enterAbstractColumnsClause(t, p);
    listener.enterClusterByClause(t, p);
    super.visit(t, p);
    listener.exitClusterByClause(t, p);
    listener.exitAbstractColumnsClause(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Unlike ClusterByClause, this node gets no AbstractColumnsClause callback, only the generic
   * pair and its own pair.
   */
  @Override
  public Void visit(ClusteredByClause t, P p) {
    listener.enter(t, p);
    listener.enterClusteredByClause(t, p);
    super.visit(t, p);
    listener.exitClusteredByClause(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Factor chain: Expression, Factor, then this node, 4 enters and 4 exits.
   */
  @Override
  public Void visit(ColumnVariableFactor t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterFactor(t, p);
    listener.enterColumnVariableFactor(t, p);
    super.visit(t, p);
    listener.exitColumnVariableFactor(t, p);
    listener.exitFactor(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported as a Statement; statements inside it are reported by their own visits between
   * enterCompoundStatement and exitCompoundStatement.
   */
  @Override
  public Void visit(CompoundStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterCompoundStatement(t, p);
    super.visit(t, p);
    listener.exitCompoundStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Statement chain with 3 enters and 3 exits.
   */
  @Override
  public Void visit(CountTableStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterCountTableStatement(t, p);
    super.visit(t, p);
    listener.exitCountTableStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Although it creates a table, this node is reported on the unary table op chain and not under
   * Statement, so statement listeners do not see it.
   */
  @Override
  public Void visit(CreateTableAsOp t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterDataOp(t, p);
    listener.enterUnaryTableOp(t, p);
    listener.enterCreateTableAsOp(t, p);
    super.visit(t, p);
    listener.exitCreateTableAsOp(t, p);
    listener.exitUnaryTableOp(t, p);
    listener.exitDataOp(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Statement chain; it does not share a category callback with CreateTableStatement beyond
   * Statement itself.
   */
  @Override
  public Void visit(CreateTableLikeStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterCreateTableLikeStatement(t, p);
    super.visit(t, p);
    listener.exitCreateTableLikeStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Statement chain with 3 enters and 3 exits around the inherited visit.
   */
  @Override
  public Void visit(CreateTableStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterCreateTableStatement(t, p);
    super.visit(t, p);
    listener.exitCreateTableStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Statement chain; the function definition nodes beneath it, if any, are reported by
   * FunctionDefinition's own visit.
   */
  @Override
  public Void visit(CreateUserDefinedFunctionStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterCreateUserDefinedFunctionStatement(t, p);
    super.visit(t, p);
    listener.exitCreateUserDefinedFunctionStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Statement chain; the CREATE VIEW node is not under AlterViewStatement, which covers only the
   * alter kinds.
   */
  @Override
  public Void visit(CreateViewStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterCreateViewStatement(t, p);
    super.visit(t, p);
    listener.exitCreateViewStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under DataOp but not UnaryTableOp, so a listener on enterUnaryTableOp does not see
   * it; 5 enters and 5 exits.
   */
  @Override
  public Void visit(DdlTaskOp t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterDataOp(t, p);
    listener.enterDdlTaskOp(t, p);
    super.visit(t, p);
    listener.exitDdlTaskOp(t, p);
    listener.exitDataOp(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Type declaration chain with 3 enters and 3 exits.
   */
  @Override
  public Void visit(DecimalTypeDeclaration t, P p) {
    listener.enter(t, p);
    listener.enterTypeDeclaration(t, p);
    listener.enterDecimalTypeDeclaration(t, p);
    super.visit(t, p);
    listener.exitDecimalTypeDeclaration(t, p);
    listener.exitTypeDeclaration(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback: only enter, enterDefaultValueSpec and the matching exits, 4 calls in
   * all.
   */
  @Override
  public Void visit(DefaultValueSpec t, P p) {
    listener.enter(t, p);
    listener.enterDefaultValueSpec(t, p);
    super.visit(t, p);
    listener.exitDefaultValueSpec(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Statement chain; no shared callback with StatisticStatement other than Statement.
   */
  @Override
  public Void visit(DeleteStatisticValueStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterDeleteStatisticValueStatement(t, p);
    super.visit(t, p);
    listener.exitDeleteStatisticValueStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Statement chain with 3 enters and 3 exits.
   */
  @Override
  public Void visit(DescribeStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterDescribeStatement(t, p);
    super.visit(t, p);
    listener.exitDescribeStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under AbstractColumnsClause; the op form, DistributeOp, goes through the unary table
   * op chain instead.
   */
  @Override
  public Void visit(DistributeByClause t, P p) {
    listener.enter(t, p);
    listener.enterAbstractColumnsClause(t, p);
    listener.enterDistributeByClause(t, p);
    super.visit(t, p);
    listener.exitDistributeByClause(t, p);
    listener.exitAbstractColumnsClause(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Unary table op chain, 12 callbacks in all.
   */
  @Override
  public Void visit(DistributeOp t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterDataOp(t, p);
    listener.enterUnaryTableOp(t, p);
    listener.enterDistributeOp(t, p);
    super.visit(t, p);
    listener.exitDistributeOp(t, p);
    listener.exitUnaryTableOp(t, p);
    listener.exitDataOp(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under DropStatement inside Statement, shared with the table and view drop kinds.
   */
  @Override
  public Void visit(DropFunctionStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterDropStatement(t, p);
    listener.enterDropFunctionStatement(t, p);
    super.visit(t, p);
    listener.exitDropFunctionStatement(t, p);
    listener.exitDropStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under Statement but not DropStatement, so a listener on enterDropStatement does not
   * see this node.
   */
  @Override
  public Void visit(DropOfflineModelStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterDropOfflineModelStatement(t, p);
    super.visit(t, p);
    listener.exitDropOfflineModelStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Drop chain: Statement, DropStatement, then the node's own callback, 4 enters and 4 exits.
   */
  @Override
  public Void visit(DropTableStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterDropStatement(t, p);
    listener.enterDropTableStatement(t, p);
    super.visit(t, p);
    listener.exitDropTableStatement(t, p);
    listener.exitDropStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Drop chain; a listener on enterDropStatement sees it together with the table and function drop
   * kinds.
   */
  @Override
  public Void visit(DropViewStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterDropStatement(t, p);
    listener.enterDropViewStatement(t, p);
    super.visit(t, p);
    listener.exitDropViewStatement(t, p);
    listener.exitDropStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * An empty statement still gets the full statement chain, so listeners counting statements count
   * it too.
   */
  @Override
  public Void visit(EmptyStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterEmptyStatement(t, p);
    super.visit(t, p);
    listener.exitEmptyStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under TypeDeclaration, so listeners on enterTypeDeclaration see this node next to the
   * valid type kinds.
   */
  @Override
  public Void visit(ErrorTypeDeclaration t, P p) {
    listener.enter(t, p);
    listener.enterTypeDeclaration(t, p);
    listener.enterErrorTypeDeclaration(t, p);
    super.visit(t, p);
    listener.exitErrorTypeDeclaration(t, p);
    listener.exitTypeDeclaration(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Factor chain: Expression, Factor, then this node.
   */
  @Override
  public Void visit(ExistsExpression t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterFactor(t, p);
    listener.enterExistsExpression(t, p);
    super.visit(t, p);
    listener.exitExistsExpression(t, p);
    listener.exitFactor(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Statement chain; the statement inside it, if the inherited visit reaches one, is reported
   * between enterExplainStatement and exitExplainStatement.
   */
  @Override
  public Void visit(ExplainStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterExplainStatement(t, p);
    super.visit(t, p);
    listener.exitExplainStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under ColumnSpec, shared with SelectTransformColumnSpec and TableValuedColumnSpec.
   */
  @Override
  public Void visit(ExpressionColumnSpec t, P p) {
    listener.enter(t, p);
    listener.enterColumnSpec(t, p);
    listener.enterExpressionColumnSpec(t, p);
    super.visit(t, p);
    listener.exitExpressionColumnSpec(t, p);
    listener.exitColumnSpec(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported as a Statement and not as an Expression; the expression it holds, if reached, gets
   * its own Expression callbacks.
   */
  @Override
  public Void visit(ExpressionStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterExpressionStatement(t, p);
    super.visit(t, p);
    listener.exitExpressionStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Statement chain with 3 enters and 3 exits.
   */
  @Override
  public Void visit(ExstoreStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterExstoreStatement(t, p);
    super.visit(t, p);
    listener.exitExstoreStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(FieldDeclaration t, P p) {
    listener.enter(t, p);
    listener.enterFieldDeclaration(t, p);
    super.visit(t, p);
    listener.exitFieldDeclaration(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported as an Expression without Factor, so factor listeners do not see it.
   */
  @Override
  public Void visit(FieldExpression t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterFieldExpression(t, p);
    super.visit(t, p);
    listener.exitFieldExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under TableExpression but not DataOp, unlike FilterOp, so listeners on enterDataOp
   * see FilterOp nodes and not this one.
   */
  @Override
  public Void visit(Filter t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterFilter(t, p);
    super.visit(t, p);
    listener.exitFilter(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Unary table op chain, 12 callbacks in all.
   */
  @Override
  public Void visit(FilterOp t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterDataOp(t, p);
    listener.enterUnaryTableOp(t, p);
    listener.enterFilterOp(t, p);
    super.visit(t, p);
    listener.exitFilterOp(t, p);
    listener.exitUnaryTableOp(t, p);
    listener.exitDataOp(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under UnaryTableExpression, which is a different callback from UnaryTableOp; a
   * listener wanting both must override both.
   */
  @Override
  public Void visit(From t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterUnaryTableExpression(t, p);
    listener.enterFrom(t, p);
    super.visit(t, p);
    listener.exitFrom(t, p);
    listener.exitUnaryTableExpression(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under Factor; the call kinds further down (UdtMethodCall, NewExpression,
   * VariableCall, WindowFunctionCall) also reach enterFunctionCall.
   */
  @Override
  public Void visit(FunctionCall t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterFactor(t, p);
    listener.enterFunctionCall(t, p);
    super.visit(t, p);
    listener.exitFunctionCall(t, p);
    listener.exitFactor(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(FunctionDefinition t, P p) {
    listener.enter(t, p);
    listener.enterFunctionDefinition(t, p);
    super.visit(t, p);
    listener.exitFunctionDefinition(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Factor chain: Expression, Factor, then this node, but not FunctionCall.
   */
  @Override
  public Void visit(FunctionNameReference t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterFactor(t, p);
    listener.enterFunctionNameReference(t, p);
    super.visit(t, p);
    listener.exitFunctionNameReference(t, p);
    listener.exitFactor(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Type declaration chain with 3 enters and 3 exits.
   */
  @Override
  public Void visit(FunctionTypeDeclaration t, P p) {
    listener.enter(t, p);
    listener.enterTypeDeclaration(t, p);
    listener.enterFunctionTypeDeclaration(t, p);
    super.visit(t, p);
    listener.exitFunctionTypeDeclaration(t, p);
    listener.exitTypeDeclaration(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Authorization chain: Statement, AuthorizationStatement, then this node, 4 enters and 4 exits.
   */
  @Override
  public Void visit(GrantPrivilegesStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAuthorizationStatement(t, p);
    listener.enterGrantPrivilegesStatement(t, p);
    super.visit(t, p);
    listener.exitGrantPrivilegesStatement(t, p);
    listener.exitAuthorizationStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Authorization chain shared with the grant, revoke and other access statement kinds.
   */
  @Override
  public Void visit(GrantRoleStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAuthorizationStatement(t, p);
    listener.enterGrantRoleStatement(t, p);
    super.visit(t, p);
    listener.exitGrantRoleStatement(t, p);
    listener.exitAuthorizationStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No AbstractColumnsClause callback, unlike the distribute, order, partition and sort clauses.
   */
  @Override
  public Void visit(GroupByClause t, P p) {
    listener.enter(t, p);
    listener.enterGroupByClause(t, p);
    super.visit(t, p);
    listener.exitGroupByClause(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Authorization chain with 4 enters and 4 exits.
   */
  @Override
  public Void visit(GroupOperationStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAuthorizationStatement(t, p);
    listener.enterGroupOperationStatement(t, p);
    super.visit(t, p);
    listener.exitGroupOperationStatement(t, p);
    listener.exitAuthorizationStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Generic over the hint's element type; the element type is not checked, so every Hint reaching
   * this overload gets the same two-level callbacks.
   */
  @Override
  public <E extends SyntaxTreeNode> Void visit(Hint<E> t, P p) {
    listener.enter(t, p);
    listener.enterHint(t, p);
    super.visit(t, p);
    listener.exitHint(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(Identifier t, P p) {
    listener.enter(t, p);
    listener.enterIdentifier(t, p);
    super.visit(t, p);
    listener.exitIdentifier(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under DataOp but not UnaryTableOp, 5 enters and 5 exits.
   */
  @Override
  public Void visit(IfOp t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterDataOp(t, p);
    listener.enterIfOp(t, p);
    super.visit(t, p);
    listener.exitIfOp(t, p);
    listener.exitDataOp(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Statement chain; the IfOp handled above is a table expression and shares no callback with this
   * node besides the generic pair.
   */
  @Override
  public Void visit(IfStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterIfStatement(t, p);
    super.visit(t, p);
    listener.exitIfStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Factor chain: Expression, Factor, then this node.
   */
  @Override
  public Void visit(InExpression t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterFactor(t, p);
    listener.enterInExpression(t, p);
    super.visit(t, p);
    listener.exitInExpression(t, p);
    listener.exitFactor(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported as a Factor, unlike ScalarSubQuery, which is an Expression without Factor, and
   * SubQuery, which is a TableExpression.
   */
  @Override
  public Void visit(InSubQuery t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterFactor(t, p);
    listener.enterInSubQuery(t, p);
    super.visit(t, p);
    listener.exitInSubQuery(t, p);
    listener.exitFactor(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(InsertTable t, P p) {
    listener.enter(t, p);
    listener.enterInsertTable(t, p);
    super.visit(t, p);
    listener.exitInsertTable(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; the statement that may hold it is reported by InsertTableStatement's
   * visit.
   */
  @Override
  public Void visit(InsertTableClause t, P p) {
    listener.enter(t, p);
    listener.enterInsertTableClause(t, p);
    super.visit(t, p);
    listener.exitInsertTableClause(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Statement chain with 3 enters and 3 exits.
   */
  @Override
  public Void visit(InsertTableStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterInsertTableStatement(t, p);
    super.visit(t, p);
    listener.exitInsertTableStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under Statement but not AuthorizationStatement.
   */
  @Override
  public Void visit(InstanceManagementStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterInstanceManagementStatement(t, p);
    super.visit(t, p);
    listener.exitInstanceManagementStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Factor chain: Expression, Factor, then this node.
   */
  @Override
  public Void visit(IsNull t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterFactor(t, p);
    listener.enterIsNull(t, p);
    super.visit(t, p);
    listener.exitIsNull(t, p);
    listener.exitFactor(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under BinaryTableExpression, shared with SetOperation; the op form, JoinOp, goes
   * through BinaryTableOp instead.
   */
  @Override
  public Void visit(Join t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterBinaryTableExpression(t, p);
    listener.enterJoin(t, p);
    super.visit(t, p);
    listener.exitJoin(t, p);
    listener.exitBinaryTableExpression(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under DataOp and BinaryTableOp, 6 enters and 6 exits, shared with UnionAllOp.
   */
  @Override
  public Void visit(JoinOp t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterDataOp(t, p);
    listener.enterBinaryTableOp(t, p);
    listener.enterJoinOp(t, p);
    super.visit(t, p);
    listener.exitJoinOp(t, p);
    listener.exitBinaryTableOp(t, p);
    listener.exitDataOp(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(KeyValueProperty t, P p) {
    listener.enter(t, p);
    listener.enterKeyValueProperty(t, p);
    super.visit(t, p);
    listener.exitKeyValueProperty(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Authorization chain with 4 enters and 4 exits.
   */
  @Override
  public Void visit(LabelManagementStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAuthorizationStatement(t, p);
    listener.enterLabelManagementStatement(t, p);
    super.visit(t, p);
    listener.exitLabelManagementStatement(t, p);
    listener.exitAuthorizationStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported as an Expression without Factor.
   */
  @Override
  public Void visit(LambdaExpression t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterLambdaExpression(t, p);
    super.visit(t, p);
    listener.exitLambdaExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under UnaryTableExpression, shared with From.
   */
  @Override
  public Void visit(LateralView t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterUnaryTableExpression(t, p);
    listener.enterLateralView(t, p);
    super.visit(t, p);
    listener.exitLateralView(t, p);
    listener.exitUnaryTableExpression(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(LifecycleClause t, P p) {
    listener.enter(t, p);
    listener.enterLifecycleClause(t, p);
    super.visit(t, p);
    listener.exitLifecycleClause(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; the op form, LimitOp, goes through the unary table op chain.
   */
  @Override
  public Void visit(LimitClause t, P p) {
    listener.enter(t, p);
    listener.enterLimitClause(t, p);
    super.visit(t, p);
    listener.exitLimitClause(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Unary table op chain, 12 callbacks in all.
   */
  @Override
  public Void visit(LimitOp t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterDataOp(t, p);
    listener.enterUnaryTableOp(t, p);
    listener.enterLimitOp(t, p);
    super.visit(t, p);
    listener.exitLimitOp(t, p);
    listener.exitUnaryTableOp(t, p);
    listener.exitDataOp(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Statement chain with 3 enters and 3 exits.
   */
  @Override
  public Void visit(ListStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterListStatement(t, p);
    super.visit(t, p);
    listener.exitListStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Factor chain, 4 enters and 4 exits; literals are among the nodes a listener on enterFactor
   * sees.
   */
  @Override
  public Void visit(Literal t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterFactor(t, p);
    listener.enterLiteral(t, p);
    super.visit(t, p);
    listener.exitLiteral(t, p);
    listener.exitFactor(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Statement chain with 3 enters and 3 exits.
   */
  @Override
  public Void visit(LoadStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterLoadStatement(t, p);
    super.visit(t, p);
    listener.exitLoadStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Statement chain; statements in the loop body, if reached, are reported between
   * enterLoopStatement and exitLoopStatement.
   */
  @Override
  public Void visit(LoopStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterLoopStatement(t, p);
    super.visit(t, p);
    listener.exitLoopStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * This overload is chosen instead of the generic Hint one, so it calls enterHint itself to keep
   * listeners on enterHint seeing map-join hints too; 3 enters and 3 exits.
   */
  @Override
  public Void visit(MapJoinHint t, P p) {
    listener.enter(t, p);
    listener.enterHint(t, p);
    listener.enterMapJoinHint(t, p);
    super.visit(t, p);
    listener.exitMapJoinHint(t, p);
    listener.exitHint(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Type declaration chain with 3 enters and 3 exits.
   */
  @Override
  public Void visit(MapTypeDeclaration t, P p) {
    listener.enter(t, p);
    listener.enterTypeDeclaration(t, p);
    listener.enterMapTypeDeclaration(t, p);
    super.visit(t, p);
    listener.exitMapTypeDeclaration(t, p);
    listener.exitTypeDeclaration(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Statement chain with 3 enters and 3 exits.
   */
  @Override
  public Void visit(MetaStoreCheckStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterMetaStoreCheckStatement(t, p);
    super.visit(t, p);
    listener.exitMetaStoreCheckStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Statement chain; the InsertTable nodes it may hold are reported by their own visits.
   */
  @Override
  public Void visit(MultiInsertStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterMultiInsertStatement(t, p);
    super.visit(t, p);
    listener.exitMultiInsertStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(NameType t, P p) {
    listener.enter(t, p);
    listener.enterNameType(t, p);
    super.visit(t, p);
    listener.exitNameType(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * The longest expression chain here: Expression, Factor, FunctionCall, UdtMethodCall, then
   * NewExpression, 12 callbacks in all, so listeners on enterFunctionCall or enterUdtMethodCall
   * also see this node.
   */
  @Override
  public Void visit(NewExpression t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterFactor(t, p);
    listener.enterFunctionCall(t, p);
    listener.enterUdtMethodCall(t, p);
    listener.enterNewExpression(t, p);
    super.visit(t, p);
    listener.exitNewExpression(t, p);
    listener.exitUdtMethodCall(t, p);
    listener.exitFunctionCall(t, p);
    listener.exitFactor(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(NullableSpec t, P p) {
    listener.enter(t, p);
    listener.enterNullableSpec(t, p);
    super.visit(t, p);
    listener.exitNullableSpec(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Not reported as a Statement; listeners see it only through the generic pair and its own pair.
   */
  @Override
  public Void visit(OdpsDataJob t, P p) {
    listener.enter(t, p);
    listener.enterOdpsDataJob(t, p);
    super.visit(t, p);
    listener.exitOdpsDataJob(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(OdpsDataTask t, P p) {
    listener.enter(t, p);
    listener.enterOdpsDataTask(t, p);
    super.visit(t, p);
    listener.exitOdpsDataTask(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under DataOp but not UnaryTableOp, 5 enters and 5 exits.
   */
  @Override
  public Void visit(OperationalOp t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterDataOp(t, p);
    listener.enterOperationalOp(t, p);
    super.visit(t, p);
    listener.exitOperationalOp(t, p);
    listener.exitDataOp(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; operator nodes are not reported as Expression.
   */
  @Override
  public Void visit(Operator t, P p) {
    listener.enter(t, p);
    listener.enterOperator(t, p);
    super.visit(t, p);
    listener.exitOperator(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under AbstractColumnsClause; the order-by items are OrderByExpression nodes with
   * their own visit.
   */
  @Override
  public Void visit(OrderByClause t, P p) {
    listener.enter(t, p);
    listener.enterAbstractColumnsClause(t, p);
    listener.enterOrderByClause(t, p);
    super.visit(t, p);
    listener.exitOrderByClause(t, p);
    listener.exitAbstractColumnsClause(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback and not reported as an Expression.
   */
  @Override
  public Void visit(OrderByExpression t, P p) {
    listener.enter(t, p);
    listener.enterOrderByExpression(t, p);
    super.visit(t, p);
    listener.exitOrderByExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Authorization chain with 4 enters and 4 exits.
   */
  @Override
  public Void visit(PackageOperationStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAuthorizationStatement(t, p);
    listener.enterPackageOperationStatement(t, p);
    super.visit(t, p);
    listener.exitPackageOperationStatement(t, p);
    listener.exitAuthorizationStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(ParameterDefinition t, P p) {
    listener.enter(t, p);
    listener.enterParameterDefinition(t, p);
    super.visit(t, p);
    listener.exitParameterDefinition(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under AbstractColumnsClause with 3 enters and 3 exits.
   */
  @Override
  public Void visit(PartitionByClause t, P p) {
    listener.enter(t, p);
    listener.enterAbstractColumnsClause(t, p);
    listener.enterPartitionByClause(t, p);
    super.visit(t, p);
    listener.exitPartitionByClause(t, p);
    listener.exitAbstractColumnsClause(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback and not reported as an Expression.
   */
  @Override
  public Void visit(PartitionExpression t, P p) {
    listener.enter(t, p);
    listener.enterPartitionExpression(t, p);
    super.visit(t, p);
    listener.exitPartitionExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(PartitionWithLocation t, P p) {
    listener.enter(t, p);
    listener.enterPartitionWithLocation(t, p);
    super.visit(t, p);
    listener.exitPartitionWithLocation(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported as an Expression without Factor.
   */
  @Override
  public Void visit(PlaceholderExpression t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterPlaceholderExpression(t, p);
    super.visit(t, p);
    listener.exitPlaceholderExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under Statement but not AuthorizationStatement, so listeners on
   * enterAuthorizationStatement do not see it.
   */
  @Override
  public Void visit(PolicyManagementStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterPolicyManagementStatement(t, p);
    super.visit(t, p);
    listener.exitPolicyManagementStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(PostSelectClauses t, P p) {
    listener.enter(t, p);
    listener.enterPostSelectClauses(t, p);
    super.visit(t, p);
    listener.exitPostSelectClauses(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(PreSelectClauses t, P p) {
    listener.enter(t, p);
    listener.enterPreSelectClauses(t, p);
    super.visit(t, p);
    listener.exitPreSelectClauses(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Type declaration chain with 3 enters and 3 exits.
   */
  @Override
  public Void visit(PrimitiveTypeDeclaration t, P p) {
    listener.enter(t, p);
    listener.enterTypeDeclaration(t, p);
    listener.enterPrimitiveTypeDeclaration(t, p);
    super.visit(t, p);
    listener.exitPrimitiveTypeDeclaration(t, p);
    listener.exitTypeDeclaration(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; the grant and revoke statements that may hold it have their own chains.
   */
  @Override
  public Void visit(Privilege t, P p) {
    listener.enter(t, p);
    listener.enterPrivilege(t, p);
    super.visit(t, p);
    listener.exitPrivilege(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(PrivilegeObject t, P p) {
    listener.enter(t, p);
    listener.enterPrivilegeObject(t, p);
    super.visit(t, p);
    listener.exitPrivilegeObject(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(PrivilegePrincipal t, P p) {
    listener.enter(t, p);
    listener.enterPrivilegePrincipal(t, p);
    super.visit(t, p);
    listener.exitPrivilegePrincipal(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Statement chain; not reported as a DropStatement.
   */
  @Override
  public Void visit(PurgeStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterPurgeStatement(t, p);
    super.visit(t, p);
    listener.exitPurgeStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(QualifiedName t, P p) {
    listener.enter(t, p);
    listener.enterQualifiedName(t, p);
    super.visit(t, p);
    listener.exitQualifiedName(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Statement chain with 3 enters and 3 exits.
   */
  @Override
  public Void visit(ReadStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterReadStatement(t, p);
    super.visit(t, p);
    listener.exitReadStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Statement chain, reported separately from UndoStatement.
   */
  @Override
  public Void visit(RedoStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterRedoStatement(t, p);
    super.visit(t, p);
    listener.exitRedoStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported as an Expression without Factor, shared with WildCardColumnExpression in that
   * respect.
   */
  @Override
  public Void visit(RegexColumnExpression t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterRegexColumnExpression(t, p);
    super.visit(t, p);
    listener.exitRegexColumnExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under Statement but not AuthorizationStatement.
   */
  @Override
  public Void visit(ResourceManagementStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterResourceManagementStatement(t, p);
    super.visit(t, p);
    listener.exitResourceManagementStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Authorization chain with 4 enters and 4 exits.
   */
  @Override
  public Void visit(RevokePrivilegesStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAuthorizationStatement(t, p);
    listener.enterRevokePrivilegesStatement(t, p);
    super.visit(t, p);
    listener.exitRevokePrivilegesStatement(t, p);
    listener.exitAuthorizationStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Authorization chain with 4 enters and 4 exits.
   */
  @Override
  public Void visit(RevokeRoleStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAuthorizationStatement(t, p);
    listener.enterRevokeRoleStatement(t, p);
    super.visit(t, p);
    listener.exitRevokeRoleStatement(t, p);
    listener.exitAuthorizationStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Authorization chain with 4 enters and 4 exits.
   */
  @Override
  public Void visit(RoleOperationStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAuthorizationStatement(t, p);
    listener.enterRoleOperationStatement(t, p);
    super.visit(t, p);
    listener.exitRoleOperationStatement(t, p);
    listener.exitAuthorizationStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported as an Expression but not as a Factor, unlike InSubQuery and ExistsExpression.
   */
  @Override
  public Void visit(ScalarSubQuery t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterScalarSubQuery(t, p);
    super.visit(t, p);
    listener.exitScalarSubQuery(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Not reported as a Statement; a walk started at a Script opens with enter and enterScript and
   * closes with exitScript and exit, as traced at walk.
   */
  @Override
  public Void visit(Script t, P p) {
    listener.enter(t, p);
    listener.enterScript(t, p);
    super.visit(t, p);
    listener.exitScript(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under TableExpression but not DataOp; the op form, SelectOp, goes through the unary
   * table op chain.
   */
  @Override
  public Void visit(Select t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterSelect(t, p);
    super.visit(t, p);
    listener.exitSelect(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(SelectClause t, P p) {
    listener.enter(t, p);
    listener.enterSelectClause(t, p);
    super.visit(t, p);
    listener.exitSelectClause(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Unary table op chain, 12 callbacks in all.
   */
  @Override
  public Void visit(SelectOp t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterDataOp(t, p);
    listener.enterUnaryTableOp(t, p);
    listener.enterSelectOp(t, p);
    super.visit(t, p);
    listener.exitSelectOp(t, p);
    listener.exitUnaryTableOp(t, p);
    listener.exitDataOp(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under ColumnSpec, shared with ExpressionColumnSpec and TableValuedColumnSpec.
   */
  @Override
  public Void visit(SelectTransformColumnSpec t, P p) {
    listener.enter(t, p);
    listener.enterColumnSpec(t, p);
    listener.enterSelectTransformColumnSpec(t, p);
    super.visit(t, p);
    listener.exitSelectTransformColumnSpec(t, p);
    listener.exitColumnSpec(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under BinaryTableExpression, shared with Join; the op form of union goes through
   * BinaryTableOp.
   */
  @Override
  public Void visit(SetOperation t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterBinaryTableExpression(t, p);
    listener.enterSetOperation(t, p);
    super.visit(t, p);
    listener.exitSetOperation(t, p);
    listener.exitBinaryTableExpression(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Statement chain with 3 enters and 3 exits.
   */
  @Override
  public Void visit(SetProjectStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterSetProjectStatement(t, p);
    super.visit(t, p);
    listener.exitSetProjectStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Statement chain with 3 enters and 3 exits.
   */
  @Override
  public Void visit(SetStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterSetStatement(t, p);
    super.visit(t, p);
    listener.exitSetStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Statement chain, not under ShowStatement.
   */
  @Override
  public Void visit(ShowCreateTableStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterShowCreateTableStatement(t, p);
    super.visit(t, p);
    listener.exitShowCreateTableStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Statement chain, not under ShowStatement.
   */
  @Override
  public Void visit(ShowMetaStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterShowMetaStatement(t, p);
    super.visit(t, p);
    listener.exitShowMetaStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under AuthorizationStatement, not under ShowStatement, so listeners on
   * enterShowStatement do not see it.
   */
  @Override
  public Void visit(ShowPrivilegeStatusStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAuthorizationStatement(t, p);
    listener.enterShowPrivilegeStatusStatement(t, p);
    super.visit(t, p);
    listener.exitShowPrivilegeStatusStatement(t, p);
    listener.exitAuthorizationStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Statement chain; the other show kinds do not reach enterShowStatement.
   */
  @Override
  public Void visit(ShowStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterShowStatement(t, p);
    super.visit(t, p);
    listener.exitShowStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(SkewInfo t, P p) {
    listener.enter(t, p);
    listener.enterSkewInfo(t, p);
    super.visit(t, p);
    listener.exitSkewInfo(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under AbstractColumnsClause with 3 enters and 3 exits.
   */
  @Override
  public Void visit(SortByClause t, P p) {
    listener.enter(t, p);
    listener.enterAbstractColumnsClause(t, p);
    listener.enterSortByClause(t, p);
    super.visit(t, p);
    listener.exitSortByClause(t, p);
    listener.exitAbstractColumnsClause(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Unary table op chain, 12 callbacks in all.
   */
  @Override
  public Void visit(SortOp t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterDataOp(t, p);
    listener.enterUnaryTableOp(t, p);
    listener.enterSortOp(t, p);
    super.visit(t, p);
    listener.exitSortOp(t, p);
    listener.exitUnaryTableOp(t, p);
    listener.exitDataOp(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(StatisticInfo t, P p) {
    listener.enter(t, p);
    listener.enterStatisticInfo(t, p);
    super.visit(t, p);
    listener.exitStatisticInfo(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Statement chain with 3 enters and 3 exits.
   */
  @Override
  public Void visit(StatisticStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterStatisticStatement(t, p);
    super.visit(t, p);
    listener.exitStatisticStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(StoredByClause t, P p) {
    listener.enter(t, p);
    listener.enterStoredByClause(t, p);
    super.visit(t, p);
    listener.exitStoredByClause(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Type declaration chain; the field entries, if reached, are reported by FieldDeclaration's
   * visit.
   */
  @Override
  public Void visit(StructTypeDeclaration t, P p) {
    listener.enter(t, p);
    listener.enterTypeDeclaration(t, p);
    listener.enterStructTypeDeclaration(t, p);
    super.visit(t, p);
    listener.exitStructTypeDeclaration(t, p);
    listener.exitTypeDeclaration(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under TableExpression, not Factor, unlike InSubQuery.
   */
  @Override
  public Void visit(SubQuery t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterSubQuery(t, p);
    super.visit(t, p);
    listener.exitSubQuery(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Statement chain with 3 enters and 3 exits.
   */
  @Override
  public Void visit(SwitchProjectStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterSwitchProjectStatement(t, p);
    super.visit(t, p);
    listener.exitSwitchProjectStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Generic over the element type; the list node itself gets its own callbacks, and the elements
   * reached by the inherited visit get theirs nested inside.
   */
  @Override
  public <E extends SyntaxTreeNode> Void visit(SyntaxTreeNodeList<E> t, P p) {
    listener.enter(t, p);
    listener.enterSyntaxTreeNodeList(t, p);
    super.visit(t, p);
    listener.exitSyntaxTreeNodeList(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Unary table op chain, 12 callbacks in all.
   */
  @Override
  public Void visit(TableAliasOp t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterDataOp(t, p);
    listener.enterUnaryTableOp(t, p);
    listener.enterTableAliasOp(t, p);
    super.visit(t, p);
    listener.exitTableAliasOp(t, p);
    listener.exitUnaryTableOp(t, p);
    listener.exitDataOp(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under TableExpression but not TableRef, unlike TableNameRef and TableFunctionRef.
   */
  @Override
  public Void visit(TableAsRef t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterTableAsRef(t, p);
    super.visit(t, p);
    listener.exitTableAsRef(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under TableExpression with 4 enters and 4 exits.
   */
  @Override
  public Void visit(TableFactor t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterTableFactor(t, p);
    super.visit(t, p);
    listener.exitTableFactor(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(TableFileFormat t, P p) {
    listener.enter(t, p);
    listener.enterTableFileFormat(t, p);
    super.visit(t, p);
    listener.exitTableFileFormat(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under TableRef, shared with TableNameRef, 5 enters and 5 exits.
   */
  @Override
  public Void visit(TableFunctionRef t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterTableRef(t, p);
    listener.enterTableFunctionRef(t, p);
    super.visit(t, p);
    listener.exitTableFunctionRef(t, p);
    listener.exitTableRef(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under TableRef; a listener on enterTableRef sees this node and TableFunctionRef, not
   * TableAsRef or TableVariableRef.
   */
  @Override
  public Void visit(TableNameRef t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterTableRef(t, p);
    listener.enterTableNameRef(t, p);
    super.visit(t, p);
    listener.exitTableNameRef(t, p);
    listener.exitTableRef(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(TablePartition t, P p) {
    listener.enter(t, p);
    listener.enterTablePartition(t, p);
    super.visit(t, p);
    listener.exitTablePartition(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(TableRowFormat t, P p) {
    listener.enter(t, p);
    listener.enterTableRowFormat(t, p);
    super.visit(t, p);
    listener.exitTableRowFormat(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under DataOp but not UnaryTableOp, 5 enters and 5 exits.
   */
  @Override
  public Void visit(TableScanOp t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterDataOp(t, p);
    listener.enterTableScanOp(t, p);
    super.visit(t, p);
    listener.exitTableScanOp(t, p);
    listener.exitDataOp(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Unary table op chain, 12 callbacks in all.
   */
  @Override
  public Void visit(TableSinkOp t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterDataOp(t, p);
    listener.enterUnaryTableOp(t, p);
    listener.enterTableSinkOp(t, p);
    super.visit(t, p);
    listener.exitTableSinkOp(t, p);
    listener.exitUnaryTableOp(t, p);
    listener.exitDataOp(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Type declaration chain with 3 enters and 3 exits.
   */
  @Override
  public Void visit(TableTypeDeclaration t, P p) {
    listener.enter(t, p);
    listener.enterTypeDeclaration(t, p);
    listener.enterTableTypeDeclaration(t, p);
    super.visit(t, p);
    listener.exitTableTypeDeclaration(t, p);
    listener.exitTypeDeclaration(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under ColumnSpec with 3 enters and 3 exits.
   */
  @Override
  public Void visit(TableValuedColumnSpec t, P p) {
    listener.enter(t, p);
    listener.enterColumnSpec(t, p);
    listener.enterTableValuedColumnSpec(t, p);
    super.visit(t, p);
    listener.exitTableValuedColumnSpec(t, p);
    listener.exitColumnSpec(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under TableExpression but not TableRef.
   */
  @Override
  public Void visit(TableVariableRef t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterTableVariableRef(t, p);
    super.visit(t, p);
    listener.exitTableVariableRef(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Statement chain with 3 enters and 3 exits.
   */
  @Override
  public Void visit(TableVariableStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterTableVariableStatement(t, p);
    super.visit(t, p);
    listener.exitTableVariableStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Statement chain, not under DropStatement or any alter-table callback.
   */
  @Override
  public Void visit(TruncateTableStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterTruncateTableStatement(t, p);
    super.visit(t, p);
    listener.exitTruncateTableStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Authorization chain with 4 enters and 4 exits.
   */
  @Override
  public Void visit(TrustedProjectOperationStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAuthorizationStatement(t, p);
    listener.enterTrustedProjectOperationStatement(t, p);
    super.visit(t, p);
    listener.exitTrustedProjectOperationStatement(t, p);
    listener.exitAuthorizationStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under FunctionCall inside Factor, 5 enters and 5 exits; NewExpression nodes also
   * reach enterUdtMethodCall.
   */
  @Override
  public Void visit(UdtMethodCall t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterFactor(t, p);
    listener.enterFunctionCall(t, p);
    listener.enterUdtMethodCall(t, p);
    super.visit(t, p);
    listener.exitUdtMethodCall(t, p);
    listener.exitFunctionCall(t, p);
    listener.exitFactor(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Type declaration chain with 3 enters and 3 exits.
   */
  @Override
  public Void visit(UdtTypeDeclaration t, P p) {
    listener.enter(t, p);
    listener.enterTypeDeclaration(t, p);
    listener.enterUdtTypeDeclaration(t, p);
    super.visit(t, p);
    listener.exitUdtTypeDeclaration(t, p);
    listener.exitTypeDeclaration(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported as an Expression without Factor.
   */
  @Override
  public Void visit(UdtTypeNameRef t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterUdtTypeNameRef(t, p);
    super.visit(t, p);
    listener.exitUdtTypeNameRef(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported as an Expression without Factor, like BinaryExpression.
   */
  @Override
  public Void visit(UnaryExpression t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterUnaryExpression(t, p);
    super.visit(t, p);
    listener.exitUnaryExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Statement chain with 3 enters and 3 exits.
   */
  @Override
  public Void visit(UndoStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterUndoStatement(t, p);
    super.visit(t, p);
    listener.exitUndoStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under DataOp and BinaryTableOp, 12 callbacks in all.
   */
  @Override
  public Void visit(UnionAllOp t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterDataOp(t, p);
    listener.enterBinaryTableOp(t, p);
    listener.enterUnionAllOp(t, p);
    super.visit(t, p);
    listener.exitUnionAllOp(t, p);
    listener.exitBinaryTableOp(t, p);
    listener.exitDataOp(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; not reported as a Join or BinaryTableExpression.
   */
  @Override
  public Void visit(UserDefinedJoin t, P p) {
    listener.enter(t, p);
    listener.enterUserDefinedJoin(t, p);
    super.visit(t, p);
    listener.exitUserDefinedJoin(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Authorization chain with 4 enters and 4 exits.
   */
  @Override
  public Void visit(UserOperationStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAuthorizationStatement(t, p);
    listener.enterUserOperationStatement(t, p);
    super.visit(t, p);
    listener.exitUserOperationStatement(t, p);
    listener.exitAuthorizationStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under TableExpression with 4 enters and 4 exits.
   */
  @Override
  public Void visit(ValuesTable t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterValuesTable(t, p);
    super.visit(t, p);
    listener.exitValuesTable(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Type declaration chain with 3 enters and 3 exits.
   */
  @Override
  public Void visit(VarCharTypeDeclaration t, P p) {
    listener.enter(t, p);
    listener.enterTypeDeclaration(t, p);
    listener.enterVarCharTypeDeclaration(t, p);
    super.visit(t, p);
    listener.exitVarCharTypeDeclaration(t, p);
    listener.exitTypeDeclaration(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback and not reported as an Expression, unlike VariableFactor.
   */
  @Override
  public Void visit(Variable t, P p) {
    listener.enter(t, p);
    listener.enterVariable(t, p);
    super.visit(t, p);
    listener.exitVariable(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under FunctionCall inside Factor, 5 enters and 5 exits.
   */
  @Override
  public Void visit(VariableCall t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterFactor(t, p);
    listener.enterFunctionCall(t, p);
    listener.enterVariableCall(t, p);
    super.visit(t, p);
    listener.exitVariableCall(t, p);
    listener.exitFunctionCall(t, p);
    listener.exitFactor(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Factor chain: Expression, Factor, then this node.
   */
  @Override
  public Void visit(VariableFactor t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterFactor(t, p);
    listener.enterVariableFactor(t, p);
    super.visit(t, p);
    listener.exitVariableFactor(t, p);
    listener.exitFactor(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Authorization chain with 4 enters and 4 exits.
   */
  @Override
  public Void visit(WhoAmIStatement t, P p) {
    listener.enter(t, p);
    listener.enterStatement(t, p);
    listener.enterAuthorizationStatement(t, p);
    listener.enterWhoAmIStatement(t, p);
    super.visit(t, p);
    listener.exitWhoAmIStatement(t, p);
    listener.exitAuthorizationStatement(t, p);
    listener.exitStatement(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported as an Expression without Factor.
   */
  @Override
  public Void visit(WildCardColumnExpression t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterWildCardColumnExpression(t, p);
    super.visit(t, p);
    listener.exitWildCardColumnExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(WindowAsClause t, P p) {
    listener.enter(t, p);
    listener.enterWindowAsClause(t, p);
    super.visit(t, p);
    listener.exitWindowAsClause(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(WindowClause t, P p) {
    listener.enter(t, p);
    listener.enterWindowClause(t, p);
    super.visit(t, p);
    listener.exitWindowClause(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under FunctionCall, 5 enters and 5 exits, so function call listeners see window calls
   * too.
   */
  @Override
  public Void visit(WindowFunctionCall t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterFactor(t, p);
    listener.enterFunctionCall(t, p);
    listener.enterWindowFunctionCall(t, p);
    super.visit(t, p);
    listener.exitWindowFunctionCall(t, p);
    listener.exitFunctionCall(t, p);
    listener.exitFactor(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Unary table op chain, 12 callbacks in all.
   */
  @Override
  public Void visit(WindowOp t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterDataOp(t, p);
    listener.enterUnaryTableOp(t, p);
    listener.enterWindowOp(t, p);
    super.visit(t, p);
    listener.exitWindowOp(t, p);
    listener.exitUnaryTableOp(t, p);
    listener.exitDataOp(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(WindowSpec t, P p) {
    listener.enter(t, p);
    listener.enterWindowSpec(t, p);
    super.visit(t, p);
    listener.exitWindowSpec(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(WindowingBoundary t, P p) {
    listener.enter(t, p);
    listener.enterWindowingBoundary(t, p);
    super.visit(t, p);
    listener.exitWindowingBoundary(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(WindowingRangeClause t, P p) {
    listener.enter(t, p);
    listener.enterWindowingRangeClause(t, p);
    super.visit(t, p);
    listener.exitWindowingRangeClause(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(WithAsClause t, P p) {
    listener.enter(t, p);
    listener.enterWithAsClause(t, p);
    super.visit(t, p);
    listener.exitWithAsClause(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * No category callback; only the generic pair and this node's pair.
   */
  @Override
  public Void visit(WithClause t, P p) {
    listener.enter(t, p);
    listener.enterWithClause(t, p);
    super.visit(t, p);
    listener.exitWithClause(t, p);
    listener.exit(t, p);
    return null;
  }

  /**
   * Reported under TableExpression with 4 enters and 4 exits; the WithClause it may hold is
   * reported by that node's own visit.
   */
  @Override
  public Void visit(WithTableExpression t, P p) {
    listener.enter(t, p);
    listener.enterExpression(t, p);
    listener.enterTableExpression(t, p);
    listener.enterWithTableExpression(t, p);
    super.visit(t, p);
    listener.exitWithTableExpression(t, p);
    listener.exitTableExpression(t, p);
    listener.exitExpression(t, p);
    listener.exit(t, p);
    return null;
  }
}
