/*
 * Reshapes the data source of an INSERT so its output columns match the destination table's names
 * and types. It does this either by rewriting a SELECT in place or by wrapping the source in a
 * shim SELECT over a sub-query. calibrate dispatches on the kind of table expression: it recurses
 * through sub-queries, WITH bodies and both sides of set operations, and turns table references
 * and VALUES into SELECTs first. For a SELECT, getCalibrationMode picks the strategy, and the shim
 * path makes duplicate source aliases unique before building the wrapper. initialize must run
 * first.
 */
package com.aliyun.odps.compiler;

import static com.aliyun.odps.compiler.TreeExt.setIsInsertShim;
import static com.aliyun.odps.compiler.TreeExt.setType;
import static com.aliyun.odps.compiler.TreeExt.tableType;
import static com.aliyun.odps.compiler.TreeExt.type;

import com.aliyun.odps.compiler.compiler.CompilerComponent;
import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.type.ErrorType;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConversion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class InsertDataSourceCalibrator implements CompilerComponent {
  enum Mode {
    NONE, // No calibration
    IN_PLACE, // Calibrate in place by modifying the parsed tree
    SHIM, // Use shim of sub-query wrapper
  }

  TypeConversion typeConversion;
  TreeBuilder treeBuilder;

  /**
   * Compares source and destination columns by position. An error type on either side, or a
   * column-count mismatch, yields NONE, so nothing is rewritten.
   */
  Mode getCalibrationMode(Select dataSource, TableType destType) {
    boolean hasDifferentName = false;
    boolean hasDifferentType = false;
    TableType srcType = tableType(dataSource);
    if (srcType == TableType.Err || srcType.getColumnCount() != destType.getColumnCount()) {
      return Mode.NONE;
    }
    Iterator<ColumnType> srcColTypeIter = srcType.iterator();
    for (ColumnType destCol : destType) {
      ColumnType srcCol = srcColTypeIter.next();
      Type srcColType = srcCol.getType();
      if (srcColType == ErrorType.Err || destCol.getType() == ErrorType.Err) {
        return Mode.NONE;
      }
      if (!hasDifferentName && !srcCol.getName().equals(destCol.getName())) {
        hasDifferentName = true;
      }
      if (!typeConversion.equalsTo(srcColType, destCol.getType())) {
        // A VOID source column that differs from its target goes straight to the shim, where
        // getShim replaces it with a NULL instead of a column reference.
        if (srcColType == PrimitiveTypes.VOID) {
          return Mode.SHIM;
        } else {
          hasDifferentType = true;
        }
      }
    }
    if (!hasDifferentName && !hasDifferentType) {
      return Mode.NONE;
    }
    // ORDER, SORT, CLUSTER and DISTRIBUTE BY may name the select's output columns, and in-place
    // renaming would change those names. The shim leaves the inner select untouched instead.
    PostSelectClauses postSelect = dataSource.getPostSelect();
    boolean hasPostSelectColumnRef = dataSource.getPostSelect() != null
        && (postSelect.getClusterBy() != null
        || postSelect.getDistributeBy() != null
        || postSelect.getOrderBy() != null
        || postSelect.getSortBy() != null);
    if (hasPostSelectColumnRef) {
      return Mode.SHIM;
    }

    boolean hasUdtf = hasUdtf(dataSource.getSelect());
    if (!hasUdtf) {
      return Mode.IN_PLACE;
    }
    // With a single table-valued or transform column, renames alone fit in place, and transform
    // outputs can be retyped in place. A table-valued function whose types differ needs the shim,
    // because calibrateInPlace only renames its aliases.
    if (!hasDifferentType) {
      return Mode.IN_PLACE;
    } else if (dataSource.getSelect().getColumns().get(0) instanceof SelectTransformColumnSpec) {
      return Mode.IN_PLACE;
    } else {
      return Mode.SHIM;
    }
  }

  /**
   * True only when the select list is exactly one table-valued or transform column. A UDTF
   * alongside other columns gives false.
   */
  static boolean hasUdtf(SelectClause selectClause) {
    if (selectClause.getColumns().size() != 1) {
      return false;
    }
    final ColumnSpec columnSpec = selectClause.getColumns().get(0);
    return columnSpec instanceof TableValuedColumnSpec
        || columnSpec instanceof SelectTransformColumnSpec;
  }

  /**
   * Must run before calibrate or calibrateColumnList, since both fields it sets are used there.
   */
  @Override
  public void initialize(CompilerContext context) {
    typeConversion = context.getTypeConversion();
    treeBuilder = new TreeBuilder();
    treeBuilder.initialize(context);
  }

  TableExpression calibrate(TableExpression dataSource, TableType destType) {
    return calibrate(dataSource, destType, "_shim");
  }

  /**
   * Returns the node to use as the data source, which may be the input changed in place or a new
   * wrapper node, so callers must keep the result.
   */
  TableExpression calibrate(TableExpression dataSource, TableType destType, String shimName) {
    if (dataSource instanceof SubQuery) {
      ((SubQuery) dataSource).setQuery(
          calibrate(((SubQuery) dataSource).getQuery(), destType, shimName));
      // The sub-query's type is refreshed from the calibrated inner query, which may now be a
      // different node.
      setType(dataSource, type(((SubQuery)dataSource).getQuery()));
      return dataSource;
    }

    if (dataSource instanceof TableNameRef || dataSource instanceof TableVariableRef) {
      // The table factor is aliased by the table's name, or by the variable name without its first
      // character. The select built over it is then calibrated like any other SELECT source and
      // wrapped in a sub-query.
      Identifier name = dataSource instanceof TableNameRef ? TreeExt.clone(
          ((TableNameRef) dataSource).getName().getName()) :
          treeBuilder.identifier(((TableVariableRef) dataSource).getVariable().name.substring(1));
      return treeBuilder.subQuery(Token.EOF,
          calibrate(
              treeBuilder.select(Token.EOF, treeBuilder.tableFactor(dataSource.pt, TreeExt.clone(dataSource), name)),
              destType, shimName));
    }

    Select select;
    if (dataSource instanceof Select) {
      select = (Select) dataSource;
      Mode mode = getCalibrationMode(select, destType);
      switch (mode) {
        case IN_PLACE:
          select = calibrateInPlace(select, destType);
          break;
        case SHIM:
          select = getSelectShim(select, destType, shimName);
          break;
        // NONE leaves the select as it is, including when getCalibrationMode rejected it for an
        // error type or a column-count mismatch.
        case NONE:
          // Nothing to do
      }
      return select;
    }

    if (dataSource instanceof WithTableExpression) {
      WithTableExpression withTableExpression = (WithTableExpression) dataSource;
      withTableExpression.setExpression(
          calibrate(withTableExpression.getExpression(), destType, shimName));
      setType(dataSource, tableType(withTableExpression.getExpression()));
      return dataSource;
    }

    if (dataSource instanceof SetOperation) {
      SetOperation setOperationDataSource = (SetOperation) dataSource;
      setOperationDataSource.setLHS(calibrate(setOperationDataSource.getLHS(), destType, shimName));
      setOperationDataSource.setRHS(calibrate(setOperationDataSource.getRHS(), destType, shimName));
      // Both sides were calibrated to destType, so the set operation takes destType with no table
      // qualifier.
      setType(dataSource, destType.replaceTableName(null));
      return dataSource;
    }

    if (dataSource instanceof ValuesTable) {
      final ValuesTable values = (ValuesTable) dataSource;
      TableType columnTypes = tableType(values);
      boolean needCalibrate = false;
      // Checks whether any VALUES column type differs from its destination column, and relies on
      // destType having at least as many columns.
      for (int i= 0; i < columnTypes.getColumnCount(); i++) {
        if (!typeConversion.equalsTo(columnTypes.getColumnsType().get(i).getType(),
            destType.getColumnsType().get(i).getType())) {
          needCalibrate = true;
          break;
        }
      }
      // An unnamed VALUES whose types all match only needs a retype. A named VALUES is always
      // shimmed, even when its types match.
      if(!needCalibrate && values.getTableName() == null) {
        setType(dataSource, destType);
        return dataSource;
      }
      // The shim refers to source columns as shimName.column, so an unnamed VALUES gets shimName
      // as its alias and its current field names as column names.
      if (values.getTableName() == null) {
        values.setTableName(treeBuilder.identifier(shimName));
        values.setColumnNames(new SyntaxTreeNodeList<>(
            columnTypes.getFieldNames().stream()
                .map(a -> treeBuilder.identifier(a))
                .collect(Collectors.toList())));
      }
      select = getShim(dataSource, destType, shimName);
      // The shim's FROM then reads the VALUES table directly, instead of the sub-query getShim
      // wrapped around it.
      select.getFrom().setOperand(values);
      dataSource = select;
    } else {
      dataSource = getShim(dataSource, destType, shimName);
    }

    return dataSource;
  }

  /**
   * Walks the select list with one shared iterator over destination columns. An expression column
   * uses one, a table-valued column one per alias while any remain, and a transform one per
   * output. Example: SELECT x, y+1 into (a BIGINT, b STRING), with both sources BIGINT, gives x AS
   * a and y+1 wrapped in a cast to STRING AS b.
   */
  Select calibrateInPlace(Select t, TableType destType) {
    Iterator<ColumnType> destColIter = destType.iterator();
    for (ColumnSpec c : t.getSelect().getColumns()) {
      ColumnType destCol = null;
      if (c instanceof ExpressionColumnSpec) {
        ExpressionColumnSpec expCol = (ExpressionColumnSpec) c;
        destCol = destColIter.next();

        String newAlias = destCol.getName();
        if (expCol.getAlias() == null || !expCol.getAlias().name().equals(newAlias)) {
          expCol.setAlias(new Identifier(destCol.getName()));
        }

        Type destColType = destCol.getType();
        if (!typeConversion.equalsTo(type(expCol.getExpression()), destColType)) {
          expCol.setExpression(
              treeBuilder.cast(expCol.getExpression(), destColType));
        }

        // Each rewritten column records its own one-column type, so later lookups see the
        // destination name and type.
        ColumnType generatedColType = new ColumnType(c.pt, destColType, newAlias, null, true);
        setType(c, new TableType(Arrays.asList(generatedColType)));

        continue;
      }
      if (c instanceof TableValuedColumnSpec) {
        TableValuedColumnSpec tableValuedCol = (TableValuedColumnSpec) c;
        final List<Identifier> aliases = tableValuedCol.getAliases();
        assert aliases != null && aliases.size() > 0;
        for (int i = 0; i < aliases.size() && destColIter.hasNext(); i++) {
          Identifier alias = aliases.get(i);
          destCol = destColIter.next();
          String newAlias = destCol.getName();
          if (!alias.name().equals(newAlias)) {
            aliases.set(i, new Identifier(destCol.getName()));
          }
        }

        setType(c, destType);

        continue;
      }
      if (c instanceof SelectTransformColumnSpec){
        SyntaxTreeNodeList<NameType> outputs = ((SelectTransformColumnSpec)c).getOutputs();
        assert outputs != null;
        for (int i = 0; i < outputs.size(); i++) {
          NameType ntc = outputs.get(i);
          destCol = destColIter.next();
          Type type = destCol.getType();
          Type oType = type(ntc.getType());
          if (!typeConversion.equalsTo(oType, type)) {
            ntc.setType(Type2Decl.fromType(type));
            setType(ntc.getType(), type);
            setType(ntc, type);
            ntc.setName(new Identifier(destCol.getName()));
          }
        }

        setType(c, destType);

        continue;
      }

      assert false;
    }

    setType(t, destType);

    return t;
  }

  /**
   * Aliases are made unique first, because the shim refers to source columns by name through
   * shimName, and a repeated name would be ambiguous.
   */
  Select getSelectShim(Select dataSource, TableType destType, String shimName) {
    // Fix duplicated column name in source data
    fixDuplicateAliases(dataSource);

    return getShim(dataSource, destType, shimName);
  }

  /**
   * Builds one output column per destination column, pairing source columns by position. VOID
   * sources become NULL and others become shimName.sourceName, with a cast where types differ.
   * Each result is aliased with the destination name, and the source must have at least as many
   * columns as destType.
   */
  Select getShim(TableExpression dataSource, TableType destType, String shimName) {
    SyntaxTreeNodeList<ColumnSpec> shimColumns = new SyntaxTreeNodeList<>(destType.getColumnCount());
    TableType srcType = tableType(dataSource);
    Iterator<ColumnType> srcColTypeIter = srcType.iterator();
    for (ColumnType destCol : destType) {
      ColumnType srcCol = srcColTypeIter.next();
      Type destColType = destCol.getType();
      Type srcColType = srcCol.getType();
      Expression exp;
      if (srcColType == PrimitiveTypes.VOID) {
        exp = new Null(srcCol.pt);
      } else {
        exp = new ColumnVariableFactor(srcCol.pt, shimName, srcCol.getName());
      }
      setType(exp, srcColType);
      if (!typeConversion.equalsTo(srcColType, destColType)) {
        exp = treeBuilder.cast(exp, destCol.getType());
      }
      ExpressionColumnSpec columnSpec = new ExpressionColumnSpec(exp,
                                                                 new Identifier(srcCol.pt, destCol.getName()));
      ColumnType generatedColType = new ColumnType(srcCol.pt, destColType, destCol.getName(),
                                                   shimName, true);
      setType(columnSpec, new TableType(Collections.singletonList(generatedColType)));
      shimColumns.add(columnSpec);
    }
    return getShimSelect(dataSource, destType, shimName, shimColumns);
  }

  /**
   * Wraps the source as a sub-query marked as an insert shim, aliased shimName, and selects
   * shimColumns from it. The FROM carries the source types requalified with shimName, and the
   * result takes destType without a table name.
   */
  private Select getShimSelect(TableExpression dataSource, TableType destType, String shimName,
                               SyntaxTreeNodeList<ColumnSpec> shimColumns) {
    SubQuery subQuery = new SubQuery(dataSource.pt, dataSource);
    setIsInsertShim(subQuery, true);
    setType(subQuery, type(dataSource));
    TableFactor tableFactor = new TableFactor(subQuery.pt, subQuery, new Identifier(shimName));
    TableType srcType = tableType(dataSource).replaceTableName(shimName);
    setType(tableFactor, srcType);
    From shimFrom = new From(dataSource.pt, tableFactor, null);
    setType(shimFrom, srcType);
    SelectClause shimSelectClause = new SelectClause(dataSource.pt, false, null, shimColumns);
    Select shim = new Select(dataSource.pt, shimFrom, null, shimSelectClause,
                             null);
    setType(shim, destType.replaceTableName(null));
    return shim;
  }

  /**
   * Matches destination columns to source columns by name rather than position. A destination
   * column missing from the source takes the default literal at its index, or NULL, cast to its
   * type. Example: destination (a, b, c), source (c, a) and defaults {1: 0} give _cols_shim.a,
   * cast 0, _cols_shim.c, aliased a, b, c.
   */
  TableExpression calibrateColumnList(TableExpression dataSource,
                                      TableType destType,
                                      Map<Integer, Literal> defaultValues) {
    String shimName = "_cols_shim";
    TableType srcType = tableType(dataSource);
    SyntaxTreeNodeList<ColumnSpec> shimColumns = new SyntaxTreeNodeList<>(destType.getColumnCount());
    for (int i=0; i<destType.getColumnsType().size(); ++i) {
      ColumnType destCol = destType.getColumn(i);
      Type destColType = destCol.getType();
      ColumnType srcCol = srcType.lookup(null, destCol.getName());
      Expression exp;
      if (srcCol == null) {
        Expression expr = defaultValues.get(i);
        if (expr == null) {
          expr = new Null(destCol.pt);
        }
        exp = treeBuilder.cast(expr, destColType);
      } else {
        exp = new ColumnVariableFactor(srcCol.pt, shimName, srcCol.getName());
      }
      setType(exp, destColType);
      ExpressionColumnSpec columnSpec = new ExpressionColumnSpec(exp,
          new Identifier(exp.pt, destCol.getName()));
      ColumnType generatedColType = new ColumnType(exp.pt, destColType, destCol.getName(),
          shimName, true);
      setType(columnSpec, new TableType(Arrays.asList(generatedColType)));
      shimColumns.add(columnSpec);
    }
    return getShimSelect(dataSource, destType, shimName, shimColumns);
  }

  /**
   * Renames repeated select aliases, compared ignoring case, to "__shim_gen_" plus the lowercased
   * name, an underscore and a counter. Example: a, A, a becomes a, __shim_gen_a_0, __shim_gen_a_1.
   * Post-select references to renamed qualified columns are rewritten, and the select's type is
   * rebuilt if anything was renamed.
   */
  static void fixDuplicateAliases(Select select) {
    SelectClause selectClause = select.getSelect();
    // colRef2Alias maps renamed qualified column references to their new alias. newAliases holds
    // each output column's final name in order, and the type rebuild at the end reads it by
    // position.
    HashMap<ColumnVariableFactor, String> colRef2Alias = new HashMap<>();
    HashMap<String, Integer> alias2Id = new HashMap<>();
    List<String> newAliases = new ArrayList<>();
    // Stays null unless some alias is renamed, so it also flags at the end whether the table type
    // must be rebuilt.
    String newAlias = null;
    for (ColumnSpec c : selectClause.getColumns()) {
      List<Identifier> aliases = null;
      ExpressionColumnSpec expCol = null;
      if (c instanceof ExpressionColumnSpec) {
        expCol = ((ExpressionColumnSpec) c);
        // an unnamed column goes by the name the type checker gave it
        aliases = Arrays.asList(expCol.getAlias() != null ? expCol.getAlias()
            : new Identifier(tableType(select).getColumn(newAliases.size()).getName()));
      } else if (c instanceof TableValuedColumnSpec) {
        aliases = ((TableValuedColumnSpec) c).getAliases();
      } else if (c instanceof SelectTransformColumnSpec) {
        // A transform without declared outputs ends the method. Earlier renames stay, but the
        // reference rewrite and the type rebuild are skipped.
        if (((SelectTransformColumnSpec) c).getOutputs() == null) {
          return;
        }
        aliases = ((SelectTransformColumnSpec) c).getOutputs().stream()
            .map(a -> a.getName())
            .collect(Collectors.toList());
      } else {
        assert false;
      }
      for (int i = 0; i < aliases.size(); i++) {
        Identifier alias = aliases.get(i);
        String aliasName = alias.name().toLowerCase();
        Integer id = alias2Id.get(aliasName);
        if (id == null) {
          id = new Integer(0);
          alias2Id.put(aliasName, id);
        } else {
          // A candidate that is already a key in alias2Id is skipped, with the counter rising on
          // each try. The counter stored back for aliasName makes the next repeat start after the
          // last number tried.
          do {
            newAlias = "__shim_gen_" + aliasName + '_' +  id;
            id++;
          } while (alias2Id.containsKey(newAlias));
          alias2Id.put(aliasName, id);
          if (expCol != null) {
            expCol.setAlias(new Identifier(newAlias));
            // Only a qualified column reference is recorded, so its uses in the post-select
            // clauses can be pointed at the new unqualified alias.
            if (expCol.getExpression() instanceof ColumnVariableFactor) {
              ColumnVariableFactor colRef = (ColumnVariableFactor) expCol.getExpression();
              if(colRef.getTableName() != null) {
                colRef2Alias.put(colRef, newAlias);
              }
            }
          } else {
            // Non-expression columns get the new name written into their alias list.
            aliases.set(i, new Identifier(newAlias));
          }
          aliasName = newAlias;
        }
        newAliases.add(aliasName);
      }
    }

    if (!colRef2Alias.isEmpty()) {
      // Scans only the post-select clauses, not nested sub-queries. It replaces each recorded
      // reference with an unqualified reference to its new alias, keeping the old type.
      new TreeNoSubQueryScanner<Void, Void>() {
        @Override
        public Void visit(ColumnVariableFactor t, Void v) {
          String newAlias = colRef2Alias.get(t);
          if (newAlias != null) {
            ColumnVariableFactor newColRef = new ColumnVariableFactor(t.parseTreeInfo(), null, newAlias);
            setType(newColRef, type(t));
            t.replaceBy(newColRef);
          }
          return null;
        }
      }.scan(select.getPostSelect(), null);
    }

    if (newAlias != null) {
      TableType tableType = tableType(select);
      List<ColumnType> colTypes = new ArrayList<>();
      for (int i = 0; i < tableType.getColumnCount(); i++) {
        ColumnType colType = tableType.getColumn(i);
        String alias = newAliases.get(i);
        // A column keeps its existing type entry unless its final name differs ignoring case.
        if (!colType.getName().equalsIgnoreCase(alias)) {
          colType = new ColumnType(colType.pt, colType.getType(), alias, colType.tableName, true);
        }
        colTypes.add(colType);
      }
      tableType = new TableType(tableType.decl, colTypes);
      setType(select, tableType);
    }
  }
}
