/*
 * Builds compiler syntax tree nodes that are already typed. Each factory method creates a node and
 * at once records its type through TreeExt, and where it applies also its constant value, resolved
 * signature or type converter, so later passes can use the nodes without typing them again.
 * Operators, function calls, UDT methods and constructors are resolved through the context's
 * TypeConversion and function resolvers. The binary builder casts each operand to the type the
 * resolved signature expects, using genCastIfNecessary and cast. Select builders get their result
 * TableType by joining the single-column types that the columnSpec builders attach. initialize
 * must run before any method that reads context.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerComponent;
import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.function.ArrayConstructionContext;
import com.aliyun.odps.compiler.function.Function;
import com.aliyun.odps.compiler.function.FunctionArgumentInfo;
import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.FunctionResolveException;
import com.aliyun.odps.compiler.function.FunctionResolver;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.SimpleFunctionArgumentInfo;
import com.aliyun.odps.compiler.function.SimpleFunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.UdtExecutable;
import com.aliyun.odps.compiler.function.builtin.odps.DecimalUtil;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.operator.OperatorType;
import com.aliyun.odps.compiler.type.BooleanType;
import com.aliyun.odps.compiler.type.DecimalType;
import com.aliyun.odps.compiler.type.FunctionType;
import com.aliyun.odps.compiler.type.IntegerType;
import com.aliyun.odps.compiler.type.JavaClassType;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.StructType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConversion;
import com.aliyun.odps.compiler.type.TypeConverter;
import com.aliyun.odps.compiler.type.UdtStructType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

class TreeBuilder implements CompilerComponent {

    /**
     * Compiler context shared by every resolving builder; it stays null until initialize is
     * called, so calls that use it before then end in a NullPointerException.
     */
    CompilerContext context;

    Identifier identifier(String name) {
        // Synthesized identifiers get Token.EOF as their parse tree info because they have no
        // position in the source text.
        return identifier(Token.EOF, name);
    }

    Identifier identifier(ParseTreeInfo pt, String name) {
        return new Identifier(pt, name);
    }

    /**
     * Every colRef overload builds the column reference and stores the caller-given type on it, so
     * the reference carries its type without any name lookup.
     */
    ColumnVariableFactor colRef(ParseTreeInfo pt, Identifier tableName, Identifier name, Type type) {
        ColumnVariableFactor t = new ColumnVariableFactor(pt, tableName, name);
        TreeExt.setType(t, type);
        return t;
    }

    ColumnVariableFactor colRef(Identifier tableName, Identifier name, Type type) {
        // The node's position is taken from the table qualifier when there is one, otherwise from
        // the column name, which must then be non-null.
        ColumnVariableFactor t = new ColumnVariableFactor(tableName == null ? name.pt : tableName.pt, tableName, name);
        TreeExt.setType(t, type);
        return t;
    }

    ColumnVariableFactor colRef(Identifier name, Type type) {
        ColumnVariableFactor t = new ColumnVariableFactor(name.pt, null, name);
        TreeExt.setType(t, type);
        return t;
    }

    ColumnVariableFactor colRef(ColumnType colType) {
        //the identifiers get Token.EOF as parse tree info
        return colRef(colType.pt, colType.tableName == null ? null : identifier(colType.tableName), identifier(colType.columnName), colType.type);
    }

    ExpressionColumnSpec columnSpec(ParseTreeInfo pt, Expression exp, Identifier alias, Identifier aliasTableName) {
        // The spec's type is a one-column TableType made from the expression's type, the alias
        // name and the optional table alias, so the select builders can join specs without looking
        // at their expressions.
        ExpressionColumnSpec t = new ExpressionColumnSpec(pt, exp, alias);
        ColumnType colType = new ColumnType(
                pt,
                TreeExt.type(exp),
                alias.name(),
                aliasTableName == null ? null : aliasTableName.name(),
                true);
        TreeExt.setType(t, new TableType(Collections.singletonList(colType)));
        return t;
    }

    ExpressionColumnSpec columnSpec(ParseTreeInfo pt, Expression exp, Identifier alias) {
        // Passes no table alias, so the produced column type has a null table name.
        return columnSpec(pt, exp, alias, null);
    }

    ExpressionColumnSpec columnSpec(Expression exp, Identifier alias) {
        return columnSpec(exp.pt, exp, alias);
    }

    ExpressionColumnSpec columnSpec(Expression exp, String alias) {
        // The alias identifier takes the expression's position.
        return columnSpec(exp.pt, exp, identifier(exp.pt, alias));
    }

    ExpressionColumnSpec columnSpec(ColumnVariableFactor colRef) {
        // Keeps the referenced column's own name and table name as the output column's alias and
        // table, so a projection through this spec does not rename anything; getTableName() is
        // dereferenced, so the reference must carry a table identifier.
        return columnSpec(colRef.pt, colRef, identifier(colRef.pt, colRef.getName().name()), identifier(colRef.pt, colRef.getTableName().name()));
    }

    Select select(ParseTreeInfo pt, TableExpression dataSource) {
        return select(pt, dataSource, 0);
    }

    Select select(ParseTreeInfo pt, TableExpression dataSource, int offset) {
        // Projects every source column from offset to the end; for example, with 5 source columns
        // and offset 2 the output holds columns 2, 3 and 4.
        TableType srcTableType = TreeExt.tableType(dataSource);
        int srcColCount = srcTableType.getColumnCount();
        return select(pt, dataSource, offset, srcColCount);
    }

    Select select(ParseTreeInfo pt, TableExpression dataSource, int begin, int end) {
        // The asserts require a non-empty range inside the source; for example, begin 1 and end 3
        // over 4 columns give columns 1 and 2, while begin equal to end is rejected.
        assert begin >= 0 && end >= 0;
        assert begin < end;
        TableType srcTableType = TreeExt.tableType(dataSource);
        int srcColCount = srcTableType.getColumnCount();
        assert begin < srcColCount && end <= srcColCount;
        SyntaxTreeNodeList<ColumnSpec> colSpecs = new SyntaxTreeNodeList<>(end - begin);
        for (int i = begin; i < end; i++) {
            ColumnType colType = srcTableType.getColumn(i);
            // Each column becomes a fresh reference that is qualified with the source column's
            // table name and type, so the new select re-exposes those columns under the same
            // names.
            ColumnVariableFactor colRef = colRef(colType.pt, identifier(colType.pt, colType.getTableName()), identifier(colType.pt, colType.getName()), colType.getType());
            colSpecs.add(columnSpec(colRef));
        }
        return select(pt, dataSource, colSpecs);
    }

    Select select(ParseTreeInfo pt, TableExpression dataSource, SyntaxTreeNodeList<ColumnSpec> columnSpecs) {
        return select(pt, dataSource, columnSpecs, null, null);
    }

    Select select(ParseTreeInfo pt, TableExpression dataSource, SyntaxTreeNodeList<ColumnSpec> columnSpecs, PreSelectClauses preSelect, PostSelectClauses postSelect) {

        // With a null data source the select has no FROM clause; otherwise the From gets the
        // source's table type so later passes can read it without resolving the source again.
        From shimFrom = null;
        if (dataSource != null) {
            shimFrom = new From(dataSource.pt, dataSource, null);
            TreeExt.setType(shimFrom, TreeExt.tableType(dataSource));
        }

        // The select clause is given the flag false and no hint, and it holds only the given
        // column specs; pre- and post-select clauses pass through unchanged.
        SelectClause shimSelectClause = new SelectClause(pt, false, null, columnSpecs);
        return select(pt, shimFrom, shimSelectClause, preSelect, postSelect);
    }

    Select select(ParseTreeInfo pt, From from, SelectClause selectClause, PreSelectClauses preSelect, PostSelectClauses postSelect) {
        Select t = new Select(pt, from, preSelect, selectClause, postSelect);

        // The result type joins the column types of every spec in order, so a spec whose type
        // holds several columns adds all of them; for example, specs of 1, 3 and 1 columns give a
        // 5-column TableType.
        List<ColumnType> columnTypes = new ArrayList<>(selectClause.getColumns().size());
        for (ColumnSpec columnSpec : selectClause.getColumns()) {
            columnTypes.addAll(TreeExt.tableType(columnSpec).columnTypes);
        }
        TableType tableType = new TableType(columnTypes);
        TreeExt.setType(t, tableType);
        return t;
    }

    SubQuery subQuery(ParseTreeInfo pt, TableExpression dataSource) {
        SubQuery subQuery = new SubQuery(pt, dataSource);
        // A subquery has the same type as the query it wraps.
        TreeExt.setType(subQuery, TreeExt.type(dataSource));
        return subQuery;
    }

    TableFactor tableFactor(ParseTreeInfo pt, TableExpression dataSource, Identifier alias) {
        TableFactor t = new TableFactor(pt, dataSource, alias);
        // Every column of the source type is re-qualified with the alias name, so columns are then
        // referenced through the alias; alias must not be null.
        TableType srcType = TreeExt.tableType(dataSource).replaceTableName(alias.name());
        TreeExt.setType(t, srcType);
        return t;
    }

    BinaryExpression expression(ParseTreeInfo pt, Expression lhs, Expression rhs, Operator op) {
        Type lhsType = TreeExt.type(lhs);
        Type rhsType = TreeExt.type(rhs);
        // Resolves the operator against both operand types, then casts each operand to the
        // argument type the signature expects; for example, if the signature expects BIGINT for an
        // INT operand, that operand is wrapped in a generated cast.
        ResolvedFunctionSignature sig = context.getTypeConversion().resolveOperator(op.type(), new Type[]{lhsType, rhsType});
        lhs = genCastIfNecessary(lhs, lhsType, sig.getExpectedArgumentTypes().get(0));
        rhs = genCastIfNecessary(rhs, rhsType, sig.getExpectedArgumentTypes().get(1));
        BinaryExpression exp = new BinaryExpression(pt, lhs, rhs, op);
        // The node is typed with the resolved return type and keeps the signature for code
        // generation.
        TreeExt.setType(exp, sig.getReturnType());
        TreeExt.setSig(exp, sig);
        return exp;
    }

    BinaryExpression expression(Expression lhs, Expression rhs, Operator op) {
        return expression(lhs.pt, lhs, rhs, op);
    }

    UnaryExpression expression(Expression exp, Operator op) {
        Type srcType = TreeExt.type(exp);
        ResolvedFunctionSignature sig = context.getTypeConversion().resolveOperator(op.type(), new Type[]{srcType});
        // Unlike the binary form, no cast is inserted here, so the operand must already have the
        // exact type the signature expects.
        assert context.getTypeConversion().equalsTo(srcType, sig.getExpectedArgumentTypes().get(0));
        UnaryExpression uexp = new UnaryExpression(exp, op);
        TreeExt.setType(uexp, sig.getReturnType());
        TreeExt.setSig(uexp, sig);
        return uexp;
    }

    public Expression genCastIfNecessary(Expression exp, Type srcType, Type destType) {
        // A VOID source is a null value: it takes the target type by having its recorded type
        // replaced on the same node, without being wrapped in a cast.
        if (!context.getTypeConversion().equalsTo(srcType, destType)) {
            if (srcType == PrimitiveTypes.VOID) {
                TreeExt.setType(exp, destType); // Null can be of any type
            } else {
                exp = cast(exp, destType);
            }
        }
        // Postcondition relied on by callers: the returned expression's recorded type equals
        // destType.
        assert context.getTypeConversion().equalsTo(TreeExt.type(exp), destType);
        return exp;
    }

    IsNull isNull(Expression exp) {
        return isNull(exp, false);
    }

    IsNull isNotNull(Expression exp) {
        return isNull(exp, true);
    }

    IsNull isNull(Expression exp, boolean isNot) {
        // isNot true builds IS NOT NULL; either way the node is typed BOOLEAN.
        IsNull isNull = new IsNull(exp, isNot);
        //null operator type is its return type
        TreeExt.setType(isNull, BooleanType.BOOLEAN);
        return isNull;
    }

    BigintLiteral literal(ParseTreeInfo pt, long v) {
        return literal(pt, v, false);
    }

    BigintLiteral literal(ParseTreeInfo pt, long v, boolean obmitSurface) {
        // The obmitSurface flag goes to the literal unchanged; cast sets it to true when it turns
        // a narrower integer literal into a BIGINT literal.
        BigintLiteral literal = new BigintLiteral(pt, v, obmitSurface);
        TreeExt.setType(literal, literal.type());
        TreeExt.setValue(literal, literal.value());
        return literal;
    }

    BigintLiteral literal(long v) {
        return literal(Token.EOF, v);
    }

    StringLiteral literal(ParseTreeInfo pt, String v) {
        StringLiteral literal = new StringLiteral(pt, v);
        TreeExt.setType(literal, PrimitiveTypes.STRING);
        TreeExt.setValue(literal, v);
        return literal;
    }

    StringLiteral literal(String v) {
        return literal(Token.EOF, v);
    }

    DecimalLiteral literal(ParseTreeInfo pt, BigDecimal bd) {
        // The value is first normalized with rounding to the context's decimal precision and scale
        // limits, and the node type is then mapped through getDecimalType from the literal's own
        // type.
        DecimalLiteral literal = new DecimalLiteral(pt, normalizeDecimal(bd, true));
        TreeExt.setValue(literal, literal.value());
        TreeExt.setType(literal, context.getTypeConversion().getDecimalType(literal.type()));
        return literal;
    }

    BooleanLiteral literal(boolean v) {
        return literal(Token.EOF, v);
    }

    BooleanLiteral literal(ParseTreeInfo pt, boolean v) {
        BooleanLiteral literal = new BooleanLiteral(pt, v);
        TreeExt.setType(literal, literal.type());
        TreeExt.setValue(literal, literal.value());
        return literal;
    }

    Null nul(ParseTreeInfo pt, Type type) {
        // A null literal has no type of its own, so the caller chooses it; its constant value is
        // recorded as well, so constant folding can see it.
        Null nul = new Null(pt);
        TreeExt.setType(nul, type);
        TreeExt.setValue(nul, nul.value());
        return nul;
    }

    Null nul(Type type) {
        return nul(Token.EOF, type);
    }

    private BigDecimal normalizeDecimal(BigDecimal bd, boolean rounding) {
        // Uses the compiler's maximum precision, maximum scale and minimum scale, so every decimal
        // literal built here keeps to the same limits.
        return DecimalUtil.normalize(bd, rounding, context.getTypeConversion().getMaxDecimalPrecision(),
                context.getTypeConversion().getMaxDecimalScale(), context.getTypeConversion().getMinDecimalScale());
    }

    QualifiedName qName(ParseTreeInfo pt, Identifier project, Identifier name) {
        return new QualifiedName(pt, project, name);
    }

    QualifiedName qName(Identifier project, Identifier name) {
        // The qualified name takes its position from the project identifier, which must therefore
        // be non-null.
        return qName(project.pt, project, name);
    }

    QualifiedName qName(ParseTreeInfo pt, String name) {
        return qName(identifier(pt, name));
    }

    QualifiedName qName(String name) {
        return qName(identifier(name));
    }

    QualifiedName qName(Identifier name) {
        // An unqualified name has a null project part, which function lookup passes on as a null
        // project name.
        return qName(name.pt, null, name);
    }

    FieldExpression field(ParseTreeInfo pt, Expression operand, Identifier fieldName) {
        Type type = TreeExt.type(operand);
        // The operand must already be typed as a struct.
        assert type instanceof StructType;
        Type fieldType = null;

        List<String> fieldNames = ((StructType) type).getFieldNames();
        // Field names are compared ignoring case, and the loop does not stop at a match, so if two
        // names differ only in case the later field's type is used.
        for (int i = 0; i < fieldNames.size(); i++) {
            if (fieldNames.get(i).equalsIgnoreCase(fieldName.name())) {
                fieldType = ((StructType) type).getFieldType(i);
            }
        }
        // The field must exist; with assertions off a missing field leaves the node's type null.
        assert fieldType != null;

        FieldExpression exp = new FieldExpression(pt, operand, fieldName);
        TreeExt.setType(exp, fieldType);

        return exp;
    }

    FunctionCall functionCall(QualifiedName name, SyntaxTreeNodeList<Expression> args, FunctionCategory category, boolean isBuiltIn) {
        // Short form for a plain call: not distinct and no star argument; name resolution failures
        // are thrown by the full overload.
        return functionCall(name.pt, name, args, false, false, category, isBuiltIn);
    }

    FunctionCall min(ParseTreeInfo pt, Expression arg) {
        return aggFunctionCall(pt, "MIN", arg);
    }

    FunctionCall max(ParseTreeInfo pt, Expression arg) {
        return aggFunctionCall(pt, "MAX", arg);
    }

    FunctionCall sum(ParseTreeInfo pt, Expression arg) {
        return aggFunctionCall(pt, "SUM", arg);
    }

    FunctionCall aggFunctionCall(ParseTreeInfo pt, String functionName, Expression... arg) {
        // Builds a built-in aggregate call, such as MIN, MAX or SUM, over the given arguments,
        // with no DISTINCT and no star.
        return functionCall(
            pt,
            qName(identifier(pt, functionName)),
            new SyntaxTreeNodeList<>(arg),
            false,
            false,
            FunctionCategory.AGGREGATOR,
            true);
    }

    FunctionCall count(ParseTreeInfo pt) {
        // COUNT(*): no arguments and the star flag set, so overload resolution sees a star call
        // rather than a zero-argument call.
        return functionCall(
                pt,
                qName(identifier(pt, "COUNT")),
                SyntaxTreeNodeList.emptyList(),
                false,
                true,
                FunctionCategory.AGGREGATOR,
                true);
    }

    FunctionCall count(ParseTreeInfo pt, Expression arg) {
        // COUNT(expr): one argument and no star.
        return functionCall(
                pt,
                qName(identifier(pt, "COUNT")),
                new SyntaxTreeNodeList<>(arg),
                false,
                false,
                FunctionCategory.AGGREGATOR,
                true);
    }

    FunctionCall functionCall(ParseTreeInfo pt, QualifiedName name, SyntaxTreeNodeList<Expression> args, boolean isDistinct, boolean isStar, FunctionCategory category, boolean isBuiltIn) {
        List<FunctionResolveException> exceptions = new ArrayList<>();
        // Any resolution failure is thrown by the overload below, so this call returns only a
        // resolved and typed call.
        FunctionCall call = functionCall(pt, name, args, isDistinct, isStar, category, isBuiltIn, exceptions);
        assert exceptions.isEmpty();
        return call;
    }

    FunctionCall functionCall(ParseTreeInfo pt,
                              QualifiedName name,
                              SyntaxTreeNodeList<Expression> args,
                              boolean isDistinct,
                              boolean isStar,
                              FunctionCategory category,
                              boolean isBuiltIn,
                              List<FunctionResolveException> exceptions) {
        FunctionCall call = new FunctionCall(name.pt, name, args, isDistinct, isStar);
        // Built-in names are resolved through the built-in resolver; other names go through the
        // general function resolver.
        FunctionResolver functionResolver = isBuiltIn ? context.getBuiltInFunctionResolver() : context.getFunctionResolver();
        List<? extends Function> overloads = functionResolver.lookupFunction(name.getProjectName() == null ? null : name.getProjectName().name(),
                name.getName().name(),
                category);
        // The argument info carries each argument's type and, for literals, its constant value, so
        // overload resolution can take constant arguments into account.
        FunctionArgumentsInfo argsInfo = createArgumentsInfo(args, isDistinct, isStar);
        ResolvedFunctionSignature sig = context.getTypeConversion().resolveOverloads(overloads, argsInfo, exceptions);
        // Resolution collects its errors into the list; the first one is thrown and the others are
        // dropped.
        if (!exceptions.isEmpty()) {
            throw exceptions.get(0);
        }
        TreeExt.setSig(call, sig);
        TreeExt.setType(call, sig.getReturnType());
        return call;
    }

    WindowFunctionCall windowFunctionCall(ParseTreeInfo pt,
                                          String name,
                                          SyntaxTreeNodeList<Expression> args,
                                          SyntaxTreeNodeList<Expression> partitionExps,
                                          SyntaxTreeNodeList<Expression> orderExps) {
        List<FunctionResolveException> exceptions = new ArrayList<>();
        // Convenience form for built-in window functions: no DISTINCT or star, and every ORDER BY
        // expression ascending with the window flag set.
        WindowFunctionCall call = windowFunctionCall(pt, qName(identifier(pt, name)), args, false, false, true, partitionByClause(partitionExps), orderByClause(orderExps, true), exceptions);
        assert exceptions.isEmpty();
        return call;
    }

    WindowFunctionCall windowFunctionCall(ParseTreeInfo pt,
                                          QualifiedName name,
                                          SyntaxTreeNodeList<Expression> args,
                                          boolean isDistinct,
                                          boolean isStar,
                                          boolean isBuiltIn,
                                          PartitionByClause partitionBy,
                                          OrderByClause orderBy,
                                          List<FunctionResolveException> exceptions) {
        // The window spec takes its position from the PARTITION BY clause, so partitionBy must not
        // be null; the window spec's other slots are left null.
        WindowFunctionCall call = new WindowFunctionCall(pt, name, isDistinct, isStar, args, new WindowSpec(partitionBy.pt, null, partitionBy, orderBy, null));
        FunctionResolver functionResolver = isBuiltIn ? context.getBuiltInFunctionResolver() : context.getFunctionResolver();
        List<? extends Function> overloads = functionResolver.lookupFunction(name.getProjectName() == null ? null : name.getProjectName().name(),
                name.getName().name(),
                FunctionCategory.WINDOW);

        FunctionArgumentsInfo argsInfo = createArgumentsInfo(args, isDistinct, isStar);
        ResolvedFunctionSignature sig = context.getTypeConversion().resolveOverloads(overloads, argsInfo, exceptions);
        // Unlike functionCall, errors are not thrown here; they stay in the caller's list, and
        // this method only asserts that the list is empty.
        assert exceptions.isEmpty();
        TreeExt.setSig(call, sig);
        TreeExt.setType(call, sig.getReturnType());
        return call;
    }

    CaseWhen caseWhen(Expression... exprs) {
        return caseWhen(Arrays.asList(exprs));
    }

    CaseWhen caseWhen(List<Expression> exprs) {
        // The arguments alternate condition and value, and an odd last element is the ELSE branch;
        // for example, [c1, v1, c2, v2, e] gives conditions c1 and c2, values v1 and v2, and else
        // e.
        SyntaxTreeNodeList<Expression> conditions = new SyntaxTreeNodeList<>(exprs.size() >> 1);
        SyntaxTreeNodeList<Expression> values = new SyntaxTreeNodeList<>(exprs.size() >> 1);

        for (int i = 0; i + 1 < exprs.size(); i += 2) {
            conditions.add(exprs.get(i));
            values.add(exprs.get(i + 1));
        }
        Expression elseBranch = null;
        if (exprs.size() % 2 > 0) {
            elseBranch = exprs.get(exprs.size() - 1);
        }

        CaseWhen caseWhen = new CaseWhen(Token.EOF, null, conditions, values, elseBranch);

        // The result type is copied from the first value, with no cast to a common type, so at
        // least two expressions are needed and every branch value should already have that type.
        TreeExt.setType(caseWhen, TreeExt.type(exprs.get(1)));
        return caseWhen;
    }

    BinaryExpression eq(Expression lhs, Expression rhs) {
        // Each binary helper gives the operator the right operand's position and goes through full
        // operator resolution with operand casts.
        return expression(lhs, rhs, new Operator(rhs.pt, OperatorType.EQUAL));
    }

    BinaryExpression gt(Expression lhs, Expression rhs) {
        return expression(lhs, rhs, new Operator(rhs.pt, OperatorType.GT));
    }

    BinaryExpression minus(Expression lhs, Expression rhs) {
        return expression(lhs, rhs, new Operator(rhs.pt, OperatorType.SUBTRACT));
    }

    BinaryExpression div(Expression lhs, Expression rhs) {
        return expression(lhs, rhs, new Operator(rhs.pt, OperatorType.DIV));
    }

    BinaryExpression and(Expression lhs, Expression rhs) {
        return expression(lhs, rhs, new Operator(rhs.pt, OperatorType.AND));
    }

    /**
     * Create a tree of and expressions.
     * @param exps collection of expressions, should contain at least one expression
     */
    Expression and(Iterable<? extends Expression> exps) {
        // Folds the expressions left-deep: a, b, c gives and(and(a, b), c); one expression is
        // returned as it is, and an empty input returns null.
        Expression result = null;

        for (Expression exp : exps) {
            if (result == null) {
                result = exp;
            } else {
                result = and(result, exp);
            }
        }

        return result;
    }

    BinaryExpression or(Expression lhs, Expression rhs) {
        return expression(lhs, rhs, new Operator(rhs.pt, OperatorType.OR));
    }

    public UnaryExpression not(Expression exp) {
        // No operator resolution is done for NOT: the node is typed BOOLEAN directly and no
        // signature is stored, so the operand is not checked or cast.
        UnaryExpression res = new UnaryExpression(exp, new Operator(Token.EOF, OperatorType.NOT));
        TreeExt.setType(res, PrimitiveTypes.BOOLEAN);
        return res;
    }


    <T extends SyntaxTreeNode, E extends T> SyntaxTreeNodeList<T> list(E... elements) {
        // E may be a subtype of T, so elements of a narrower node type can fill a list typed by
        // their supertype.
        return new SyntaxTreeNodeList<>(Arrays.asList(elements));
    }

    private static FunctionArgumentsInfo createArgumentsInfo(List<Expression> params, boolean isDistinct, boolean isStar) {
        // A null parameter list gives an empty argument list; only Literal arguments are marked as
        // having a value, while the other arguments pass only their type.
        List<FunctionArgumentInfo> arguments = new ArrayList<>();
        if (params != null) {
            for (Expression param : params) {
                Object value = null;
                boolean hasValue = false;
                if (param instanceof Literal) {
                    value = ((Literal) param).value();
                    hasValue = true;
                }
                SimpleFunctionArgumentInfo argument = new SimpleFunctionArgumentInfo(TreeExt.type(param), hasValue, value);
                arguments.add(argument);
            }
        }
        return new SimpleFunctionArgumentsInfo(arguments, isDistinct, isStar);
    }

    PartitionByClause partitionByClause(SyntaxTreeNodeList<Expression> exps) {
        // Null stays null so optional clauses can be passed straight through; the clause takes the
        // list's position.
        if (exps == null) {
            return null;
        }
        return new PartitionByClause(exps.pt, exps);
    }

    PartitionByClause partitionByClause(ParseTreeInfo pt, SyntaxTreeNodeList<Expression> exps) {
        return new PartitionByClause(pt, exps);
    }

    OrderByClause orderByClause(SyntaxTreeNodeList<Expression> exps, boolean window) {
        if (exps == null) {
            return null;
        }
        SyntaxTreeNodeList<OrderByExpression> orderExps = new SyntaxTreeNodeList<>(exps.size());
        // Every expression becomes an ascending ORDER BY item at the expression's position.
        for (Expression exp : exps) {
            orderExps.add(orderByExpression(exp));
        }
        return new OrderByClause(exps.pt, orderExps, window);
    }

    OrderByClause orderByClause(ParseTreeInfo pt, SyntaxTreeNodeList<OrderByExpression> orderExps, boolean window) {
        return new OrderByClause(pt, orderExps, window);
    }

    OrderByExpression orderByExpression(Expression exp) {
        return new OrderByExpression(exp.pt, exp, false);
    }

    OrderByExpression orderByExpression(ParseTreeInfo pt, Expression exp, boolean desc) {
        return new OrderByExpression(pt, exp, desc);
    }

    PlaceholderExpression placeholder(ParseTreeInfo pt, String name, Type type) {
        PlaceholderExpression placeholder = new PlaceholderExpression(pt, name);
        TreeExt.setType(placeholder, type);
        // The value is marked ConstantFolding.NAC, so the placeholder is not treated as a known
        // constant even though it is typed.
        TreeExt.setValue(placeholder, ConstantFolding.NAC);
        return placeholder;
    }

    /**
     * Cast exp to the given type with minimal conversion.
     */
    Expression cast(Expression exp, Type targetType) {
        // ANY and function types accept any argument, so the expression is returned without a
        // cast.
        if (targetType == PrimitiveTypes.ANY || targetType instanceof FunctionType) {
            return exp;
        }
        // Strips the generated casts stacked on the operand, so casting a generated cast again
        // yields a single cast from the original operand instead of a chain.
        while (exp instanceof CastFunction) {
            CastFunction castExp = (CastFunction) exp;
            //generated casts share their operand's parse tree info; stop at an explicit cast
            if (castExp.pt != castExp.getExpression().pt) {
                break;
            }
            exp = castExp.getExpression();
        }

        Type srcType = TreeExt.type(exp);

        // A null source only takes on the target type; a VOID column reference or function call is
        // first replaced by a fresh Null node at the same position, and other null expressions are
        // retyped in place.
        if (srcType == PrimitiveTypes.VOID || exp instanceof Null) {
            if (exp instanceof ColumnVariableFactor || exp instanceof FunctionCall) {
                exp = new Null(exp.parseTreeInfo());
            }
            TreeExt.setType(exp, targetType);
            return exp;
        }

        // Double literals going to DECIMAL are re-read from their source text; smaller integral literals
        // going to BIGINT become a new BIGINT literal instead of a cast.
        if (targetType instanceof DecimalType && exp instanceof DoubleLiteral) {
            try {
                // Reading the literal's source text gives the exact decimal written, for example
                // 0.1, not the binary double's approximation; the new source type then lets the
                // equality check below skip the cast when the decimal types already match.
                exp = literal(exp.pt, new BigDecimal(exp.pt.text()));
                srcType = TreeExt.type(exp);
            } catch (Exception ignored) {
                // Parse failure like: select 1e310 * 1e320;
                // Pass it as a DoubleLiteral.
            }
        } else if (targetType == PrimitiveTypes.BIGINT && exp instanceof Literal && srcType instanceof IntegerType && srcType != PrimitiveTypes.BIGINT) {
            // The narrower integer literal's value is widened to a long, and a new BIGINT literal
            // with obmitSurface set is returned, so no cast node is needed.
            return literal(exp.pt, ((Number) ((Literal) exp).value()).longValue(), true);
        }

        if (context.getTypeConversion().equalsTo(srcType, targetType)) {
            return exp;
        }

        // Without a converter between the two types the expression is returned unchanged and
        // uncast, so its recorded type still differs from the target.
        TypeConverter converter = context.getTypeConversion().getConverter(srcType, targetType);
        if (converter == null) {
            return exp;
        }

        // At most one warning is logged: data loss takes priority, then a cast from STRING that
        // may fail at runtime, then a conversion to STRING.
        if (converter.hasDataLoss()) {
            warning(exp.pt, "conversion.data.loss", srcType, targetType);
        } else if (srcType == PrimitiveTypes.STRING) {
            warning(exp.pt, "conversion.runtime.error", srcType, targetType);
        } else if (targetType == PrimitiveTypes.STRING) {
            warning(exp.pt, "conversion.to.string", srcType, targetType);
        }

        TypeDeclaration decl = Type2Decl.fromType(targetType);
        TreeExt.setType(decl, targetType);
        // The cast shares the operand's parse tree info and is marked generated; the unwrapping
        // loop above relies on that shared position to tell generated casts from explicit ones.
        CastFunction cast = new CastFunction(exp.pt, exp, decl);
        TreeExt.setConverter(cast, converter);
        TreeExt.setType(cast, targetType);
        TreeExt.setGenerated(cast, true);

        return cast;
    }

    Filter filter(ParseTreeInfo pt, Expression expr) {
        Filter filter = new Filter(pt, expr, false);
        TreeExt.setType(filter, PrimitiveTypes.BOOLEAN);
        return filter;
    }

    private void warning(ParseTreeInfo pt, String key, Object ...params) {
        // Warnings go to the context logger and do not stop the build.
        context.getLogger().log(new TypeWarning(pt, key, params));
    }

    @Override
    public void initialize(CompilerContext context) {
        // Must be called before any builder that reads the context.
        this.context = context;
    }

    UdtTypeNameRef udtType(UdtStructType type) {
        // Only Java class UDT types are handled; any other type fails the assertion, or returns
        // null when assertions are disabled.
        if (type instanceof JavaClassType) {
            return udtType(((JavaClassType) type).getJavaClassObject());
        }
        // Only Java udt types are supported.
        assert false;
        return null;
    }

    UdtTypeNameRef udtType(Class<?> clz) {
        // The canonical name is split at dots into package identifiers and a simple name; for
        // example, java.lang.String gives packages java and lang with name String, and the type is
        // resolved from the text before and after the last dot.
        String canonicalName = clz.getCanonicalName();
        String[] split = canonicalName.split("\\.");
        SyntaxTreeNodeList<Identifier> packages =
            new SyntaxTreeNodeList<>(Arrays.stream(split).limit(split.length - 1)
                         .map(Identifier::new)
                         .collect(Collectors.toList()));
        UdtTypeNameRef udtTypeNameRef =
            new UdtTypeNameRef(Token.EOF, packages, new Identifier(split[split.length - 1]), null, 0);
        int lastDot = canonicalName.lastIndexOf(".");
        TreeExt.setType(udtTypeNameRef,
                        context.getUdtResolver().resolve(canonicalName.substring(0, lastDot),
                                                         canonicalName.substring(lastDot + 1)));
        return udtTypeNameRef;
    }

    UdtMethodCall udtCall(UdtTypeNameRef typeNameRef,
                          Identifier name,
                          SyntaxTreeNodeList<Expression> params) {
        List<FunctionResolveException> ex = new ArrayList<>();
        // Static method form: no receiver expression, so the method is looked up on the referenced
        // type.
        UdtMethodCall call = udtCall(null, typeNameRef, name, params, ex);
        assert ex.isEmpty();
        return call;
    }

    UdtMethodCall udtCall(Expression ctx,
                          UdtTypeNameRef typeNameRef,
                          Identifier name,
                          SyntaxTreeNodeList<Expression> params,
                          List<FunctionResolveException> ex) {
        UdtMethodCall call = new UdtMethodCall(ctx, typeNameRef, new QualifiedName(name.pt, name), params, null);
        // Exactly one of the receiver expression and the type reference must be given.
        assert ctx != null && typeNameRef == null || typeNameRef != null && ctx == null;
        Type type = ctx == null ? TreeExt.type(typeNameRef) : TreeExt.type(ctx);
        // Methods of a non-UDT type are looked up on its Java boxing type.
        if (!type.isUdtType()) {
            // use java boxing type
            type = context.getTypeConversion().getLanguageExtension(TypeConversion.Language.valueOf("JAVA")).getBoxingType(type);
        }
        List<? extends UdtExecutable> methods =
            ((UdtStructType) type).getMethods(context, name.name, null);
        ResolvedFunctionSignature sig =
            context.getTypeConversion().resolveOverloads(methods, createArgumentsInfo(params, false, false), ex);
        // When resolution fails the signature is null: the call comes back untyped and the errors
        // stay in the caller's list.
        if (sig != null) {
            TreeExt.setSig(call, sig);
            TreeExt.setType(call, sig.getReturnType());
        }
        return call;
    }

    NewExpression newExp(ParseTreeInfo pt,
                         UdtTypeNameRef classRef,
                         SyntaxTreeNodeList<Expression> args,
                         List<FunctionResolveException> ex) {
        // Plain object construction: no array length, and the compiler context also acts as the
        // function execution context.
        return newExp(pt, classRef, args, ex, null, context);
    }

    private NewExpression newExp(ParseTreeInfo pt, UdtTypeNameRef classRef, SyntaxTreeNodeList<Expression> args,
            List<FunctionResolveException> ex, Integer arrayLength, FunctionExecutionContext context) {
        NewExpression exp = new NewExpression(pt, classRef, args, arrayLength);
        // The parameter context hides the field, so both constructor lookup and overload
        // resolution use the execution context that was passed in, which newArr replaces with an
        // array construction context.
        List<? extends UdtExecutable> constructors =
            ((UdtStructType) TreeExt.type(classRef)).getConstructors(context);
        ResolvedFunctionSignature resolved =
            context.getTypeConversion().resolveOverloads(constructors, createArgumentsInfo(args, false, false), ex);
        if (resolved != null) {
            TreeExt.setSig(exp, resolved);
            TreeExt.setType(exp, resolved.getReturnType());
        }
        return exp;
    }

    NewExpression newArr(ParseTreeInfo pt,
                         Class<?> clz,
                         SyntaxTreeNodeList<Expression> args,
                         Integer arraySizeInParams,
                         ArrayList<FunctionResolveException> ex) {
        int dimension = 0;
        // Strips the array dimensions first; for example, int[][] gives dimension 2 and the
        // element class int.
        while (clz.isArray()) {
            dimension++;
            clz = clz.getComponentType();
        }
        UdtTypeNameRef ref = udtType(clz);
        ref.setArrayDimension(dimension);
        Type type = TreeExt.type(ref);
        if (!type.isUdtType()) {
            // use java boxing type
            type = context.getTypeConversion().getLanguageExtension(TypeConversion.Language.valueOf("JAVA")).getBoxingType(type);
        }
        // The element type, boxed if it is not a UDT, is wrapped in an array type once per
        // dimension, and the result replaces the type that udtType recorded on the reference.
        for (int i = 0; i < dimension; i++) {
            type = ((UdtStructType) type).getArrayType();
        }
        TreeExt.setType(ref, type);
        // arraySizeInParams goes both to the construction context and to the node as its array
        // length.
        FunctionExecutionContext ctx = new ArrayConstructionContext(context, arraySizeInParams);
        return newExp(pt, ref, args, ex, arraySizeInParams, ctx);
    }

    /**
     * Partitions known to be empty make no row. The LinkedHashSet removes duplicate rows and
     * keeps the first-seen order. Each row holds, as string literals, the partition spec's values
     * for the used columns, in the set's iteration order.
     */
    ValuesTable partitionValues(Set<ColumnType> usedPartitionCols,
                                Iterable<Partition> partitions,
                                Identifier alias) {
        // Columns follow the set's iteration order, which fixes the order of both the values in
        // each row and the column names.
        List<ColumnType> cols = new ArrayList<>(usedPartitionCols);
        Set<SyntaxTreeNodeList<Expression>> values = new LinkedHashSet<>();
        for (Partition partition : partitions) {
            // Only an explicit FALSE skips a partition; a null hasData result still produces a
            // row.
            if (Boolean.FALSE.equals(partition.getMetaData().hasData())) {
                continue;
            }

            SyntaxTreeNodeList<Expression> row = new SyntaxTreeNodeList<>(cols.size());
            for (ColumnType col : cols) {
                row.add(new StringLiteral(Token.EOF, partition.getPartitionSpec().get(col.getName())));
            }
            values.add(row);
        }

        ValuesTable valuesTable = new ValuesTable(Token.EOF,
                                                  new SyntaxTreeNodeList<>(values),
                                                  alias,
                                                  new SyntaxTreeNodeList<>(cols.stream().map(a -> identifier(a.getName()))
                                                                          .collect(Collectors.toList())));
        TreeExt.setType(valuesTable, new TableType(cols));
        return valuesTable;
    }

    public Variable variable(String varName, Type type) {
        // A missing @ prefix is added, so "x" and "@x" both give the variable "@x".
        if (!varName.startsWith("@")) {
            varName = "@" + varName;
        }
        Variable var = new Variable(Token.EOF, varName, false);
        TreeExt.setType(var, type);
        return var;
    }

    public TableVariableRef tableVarRef(Variable variable) {
        TableVariableRef ref = new TableVariableRef(variable);
        TreeExt.setType(ref, TreeExt.type(variable));
        return ref;
    }

    public TableNameRef tableNameRef(QualifiedName name, TableTypeInfo tableTypeInfo) {
        TableNameRef ref = new TableNameRef(name);
        TreeExt.setType(ref, tableTypeInfo.type);
        TreeExt.setTableTypeInfo(ref, tableTypeInfo);
        return ref;
    }

    public AssignmentStatement assignment(Variable variable, TableExpression calibrated) {
        // The type is read before the subquery is unwrapped, so the statement keeps the subquery's
        // type while storing only the inner query.
        Type type = TreeExt.type(calibrated);
        if (calibrated instanceof SubQuery) {
            calibrated = ((SubQuery) calibrated).getQuery();
        }
        AssignmentStatement assign = new AssignmentStatement(variable, Type2Decl.fromType(type), calibrated);
        TreeExt.setType(assign, type);
        return assign;
    }

    public InExpression inExpr(Expression valueExpr, SyntaxTreeNodeList<Expression> valueList) {
        InExpression inExpression = new InExpression(valueExpr, valueList);
        // IN yields BOOLEAN; no casts are applied to the value or to the list items.
        TreeExt.setType(inExpression, PrimitiveTypes.BOOLEAN);
        return inExpression;
    }

    public ScalarSubQuery scalar(SubQuery subQuery) {
        ScalarSubQuery scalarSubQuery = new ScalarSubQuery(Token.EOF, subQuery);
        // A scalar subquery has the same recorded type as its subquery.
        TreeExt.setType(scalarSubQuery, TreeExt.type(subQuery));
        return scalarSubQuery;
    }

    public ValuesTable values(ParseTreeInfo pt, Identifier tableName, List<ColumnType> columnTypes, SyntaxTreeNodeList<SyntaxTreeNodeList<Expression>> data) {
        ValuesTable table;
        // Column names are attached only when a table alias is given; either way the table type
        // comes from the given column types.
        if (tableName != null) {
            SyntaxTreeNodeList<Identifier> colNames = new SyntaxTreeNodeList<>(columnTypes.size());
            columnTypes.forEach(a -> colNames.add(identifier(a.getName())));
            table = new ValuesTable(pt, data, tableName, colNames);
        } else {
            table = new ValuesTable(pt, data);
        }
        TreeExt.setType(table, new TableType(columnTypes));
        return table;
    }

    public FunctionCall struct(List<Expression> fields) {
        SyntaxTreeNodeList<Expression> args = new SyntaxTreeNodeList<>(fields);
        // STRUCT is resolved as a built-in scalar and takes its position from the argument list.
        return functionCall(qName(identifier(args.pt, "STRUCT")), args, FunctionCategory.SCALAR, true);
    }

    public FunctionCall ifCall(ParseTreeInfo pt, Expression condition, Expression a, Expression b) {
        // IF is resolved as a built-in scalar over the condition and both branches; pt is used
        // only for the name identifier.
        SyntaxTreeNodeList<Expression> args = new SyntaxTreeNodeList<>(condition, a, b);
        return functionCall(qName(identifier(pt, "IF")), args, FunctionCategory.SCALAR, true);
    }

}
