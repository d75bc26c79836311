/*
 * Static helpers that classify one node of a parsed ODPS SQL syntax tree and walk its ancestors.
 * The classifiers look at an Identifier's or Variable's parent, and sometimes its grandparent.
 * They check by identity which child slot the node fills, and return the matching node, or null
 * when the shape does not fit. getParentAsts lists the ancestors nearest first; the scope queries
 * for symbols and FROM table types, and the typed parent searches, build on that walk.
 * getTableNamesBefore scans a whole Script for table references that start before a target node.
 * findInsideUdtContext reports whether a node sits inside a UDT type name, a method call, or a
 * field access on a UDT-typed operand.
 */
package com.aliyun.odps.studio.compiler;

import com.aliyun.odps.compiler.AssignmentStatement;
import com.aliyun.odps.compiler.ColumnVariableFactor;
import com.aliyun.odps.compiler.Expression;
import com.aliyun.odps.compiler.ExpressionColumnSpec;
import com.aliyun.odps.compiler.FieldExpression;
import com.aliyun.odps.compiler.From;
import com.aliyun.odps.compiler.FunctionCall;
import com.aliyun.odps.compiler.FunctionDefinition;
import com.aliyun.odps.compiler.Identifier;
import com.aliyun.odps.compiler.NameType;
import com.aliyun.odps.compiler.PartitionExpression;
import com.aliyun.odps.compiler.QualifiedName;
import com.aliyun.odps.compiler.Script;
import com.aliyun.odps.compiler.Select;
import com.aliyun.odps.compiler.Symbol;
import com.aliyun.odps.compiler.SymbolTable;
import com.aliyun.odps.compiler.SyntaxTreeNode;
import com.aliyun.odps.compiler.TableFactor;
import com.aliyun.odps.compiler.TableNameRef;
import com.aliyun.odps.compiler.TableType;
import com.aliyun.odps.compiler.TableVariableRef;
import com.aliyun.odps.compiler.Token;
import com.aliyun.odps.compiler.TreeExt;
import com.aliyun.odps.compiler.TreeScanner;
import com.aliyun.odps.compiler.UdtMethodCall;
import com.aliyun.odps.compiler.UdtTypeNameRef;
import com.aliyun.odps.compiler.ValuesTable;
import com.aliyun.odps.compiler.Variable;
import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.studio.compiler.codecompetition.UdtContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;

public class OdpsqlStnUtil {

    /**
     * Table name that isUserInputTable rejects, so references with exactly this name are left out
     * of getTableNamesBefore.
     */
    public static final String PLACE_HOLDER_TABLE = "___ODPS_PLACEHOLDER_TABLE__";

    /***
     * 从syntaxTree node中查找Identifer的project node
     *
     * @return 返回Identifer node,如果不是project节点，则返回null
     */
    public static Identifier getProject(SyntaxTreeNode stn) {
        // The test is identity (==), not equals, so the identifier must be the exact project child
        // of its QualifiedName: in proj.tbl only the proj identifier is returned, and tbl gives
        // null.
        if (stn != null && stn instanceof Identifier) {
            Identifier identifier = (Identifier) stn;
            SyntaxTreeNode parentStn = identifier.getParent();
            if (parentStn instanceof QualifiedName) {
                // A project-qualified function name such as proj.fn(...) is not reported as a
                // project, even for the proj identifier.
                if (parentStn.getParent() instanceof FunctionCall) { //discard function qualified name
                    return null;
                }
                if (identifier == ((QualifiedName) parentStn).getProjectName()) {
                    return identifier;
                }
            }
        }
        return null;
    }

    /**
     * True when the identifier is a table name, a values table, a column's table qualifier, or the
     * name part of a function call.
     */
    public static boolean isTableOrFunction(SyntaxTreeNode stn) {
        return (getTable(stn) != null) || (getFunctionCall(stn) != null);
    }

    /***
     * 从syntaxTree node中查找Identifer的table node
     *
     * @return 返回table node,如果不是table节点，则返回null
     */
    public static SyntaxTreeNode getTable(SyntaxTreeNode stn) {
        // Three shapes give three kinds of result: the TableNameRef grandparent for a qualified
        // table name, the ValuesTable parent itself, or the identifier itself when it is the table
        // qualifier of a column reference.
        if (stn != null && stn instanceof Identifier) {
            Identifier identifier = (Identifier) stn;
            SyntaxTreeNode parentStn = identifier.getParent();
            if (parentStn instanceof QualifiedName) {
                if (identifier == ((QualifiedName) parentStn).getName()) {
                    SyntaxTreeNode grandfatherStn = parentStn.getParent();
                    if (grandfatherStn instanceof TableNameRef) {
                        return grandfatherStn;
                    }
                }
            } else if (parentStn instanceof ValuesTable) {
                // Any identifier directly under a ValuesTable matches, without checking which slot
                // it fills.
                return parentStn;
            } else if (parentStn instanceof ColumnVariableFactor) {
                ColumnVariableFactor columnVariableFactor = (ColumnVariableFactor) parentStn;
                Identifier columnTable = columnVariableFactor.getTableName();
                // For t.col only the qualifier t matches here, and the identifier itself is
                // returned rather than the factor; the col part is left to getColumn.
                if (identifier == columnTable) {
                    return identifier;
                }
            }
        }
        return null;
    }

    /***
     * 从syntaxTree node中查找Identifer的table alias node
     *
     * @return 返回TableFactor node,如果不是table alias节点，则返回null
     */
    public static TableFactor getTableAlias(SyntaxTreeNode stn) {
        if (stn != null && stn instanceof Identifier) {
            Identifier identifier = (Identifier) stn;
            SyntaxTreeNode parentStn = identifier.getParent();
            // Only the alias slot matches, and the whole TableFactor is returned so the caller
            // reaches the aliased source.
            if (parentStn instanceof TableFactor) {
                if (identifier == ((TableFactor) parentStn).getAlias()) {
                    return (TableFactor) parentStn;
                }
            }
        }
        return null;
    }

    /***
     * 获取所有父节点
     */
    public static List<SyntaxTreeNode> getParentAsts(SyntaxTreeNode stn) {
        // The list runs from the nearest parent up to the root and excludes stn itself; a null stn
        // gives an empty list.
        List<SyntaxTreeNode> parents = new LinkedList<SyntaxTreeNode>();
        if (stn != null) {
            SyntaxTreeNode parentStn = stn.getParent();
            while (parentStn != null) {
                parents.add(parentStn);
                parentStn = parentStn.getParent();
            }
        }
        return parents;
    }

    /***
     * 查找当前域中的所有变量定义，即查找所有父节点符号表并去重
     */
    public static List<Symbol> findVariablesInCurrentScope(SyntaxTreeNode stn) {
        Iterable<SyntaxTreeNode> parentAsts = getParentAsts(stn);
        List<Symbol> symbolsInScope = new LinkedList<>();
        // Ancestors are visited innermost first, and HashSet.add returns false for a name already
        // seen, so an inner definition shadows an outer one. If @a is defined in a nested block
        // and at script level, only the nested symbol is kept.
        Set<String> variableNames = new HashSet<>();
        for (SyntaxTreeNode ast : parentAsts) {
            SymbolTable symbolTable = TreeExt.symbols(ast);
            if (symbolTable != null) {
                for (Map.Entry<String, Symbol> entry : symbolTable.getTable().entrySet()) {
                    if (variableNames.add(entry.getKey())) {
                        Symbol symbol = entry.getValue();
                        symbolsInScope.add(symbol);
                    }
                }
            }
        }
        return symbolsInScope;
    }

    /***
     * 在select阶段，查找当前域中的可选中的表源
     */
    public static List<TableType> findTablesInCurrentScope(SyntaxTreeNode stn) {
        Iterable<SyntaxTreeNode> parentAsts = getParentAsts(stn);
        List<TableType> tablesInScope = new LinkedList<>();
        // Each enclosing Select adds its FROM type, innermost first. Selects with no FROM, or
        // whose FROM has no TableType, add nothing, and the list is not deduplicated.
        for (SyntaxTreeNode ast : parentAsts) {
            if (ast instanceof Select) {
                Select select = (Select) ast;
                From from = select.getFrom();
                if (from != null) {
                    Type type = TreeExt.type(from);
                    if (type != null) {
                        if (type instanceof TableType) {
                            tablesInScope.add((TableType) type);
                        }
                    }
                }
            }
        }
        return tablesInScope;
    }

    /***
     * 查找Expression Variable AST,获取变量源定义的AST
     */
    public static Variable getVariableSource(SyntaxTreeNode stn, String cursorContainedText) {
        // A Variable node is returned only when it is used as a table source. A Variable with any
        // other parent gives null even when the cursor text is "@", because the "@" branch is
        // reached only when stn is not a Variable. That branch builds a synthetic Variable with an
        // EOF token.
        if (stn != null && stn instanceof Variable) {
            SyntaxTreeNode parentStn = stn.getParent();
            if (parentStn instanceof TableVariableRef) {
                return (Variable) stn;
            }
        } else if ("@".equals(cursorContainedText)) {
            //逻辑需要，没有对应的ast，但是又要查找变量引用AST
            return new Variable(Token.EOF, cursorContainedText, false);
        }
        return null;
    }

    /***
     * 查找变量定义的node
     */
    public static Variable getVariableDef(SyntaxTreeNode stn) {
        if (stn != null && stn instanceof Variable) {
            SyntaxTreeNode parentStn = stn.getParent();
            // Only a variable placed directly under an AssignmentStatement counts as a definition.
            if (parentStn instanceof AssignmentStatement) {
                return (Variable) stn;
            }
        }
        return null;
    }

    /***
     * 从syntaxTree node中查找Identifer的column node
     *
     * @return 返回column node,如果不是column节点，则返回null
     */
    public static SyntaxTreeNode getColumn(SyntaxTreeNode stn) {
        if (stn != null && stn instanceof Identifier) {
            Identifier identifier = (Identifier) stn;
            SyntaxTreeNode parentStn = identifier.getParent();
            if (parentStn instanceof ColumnVariableFactor) {
                // A ColumnVariableFactor that sits directly under an AssignmentStatement is not
                // treated as a column. Otherwise only its name slot matches, and the factor is
                // returned.
                if (!(parentStn.getParent() instanceof AssignmentStatement)) {
                    Identifier columnName = ((ColumnVariableFactor) parentStn).getName();
                    if (identifier == columnName) {
                        return parentStn;
                    }
                }
            } else if (parentStn instanceof NameType) {
                // Every identifier under a NameType returns the NameType, whatever slot it fills.
                return parentStn;
            }
        }
        return null;
    }

    /***
     * 查找列别名
     */
    public static SyntaxTreeNode getColumnAlias(SyntaxTreeNode stn) {
        if (stn != null && stn instanceof Identifier) {
            Identifier identifier = (Identifier) stn;
            SyntaxTreeNode parentStn = identifier.getParent();
            // Matches only the alias slot of a select expression, and returns the identifier, not
            // the ExpressionColumnSpec.
            if (parentStn instanceof ExpressionColumnSpec) {
                Identifier columnName = ((ExpressionColumnSpec) parentStn).getAlias();
                if (identifier == columnName) {
                    return identifier;
                }
            }
        }
        return null;
    }

    /***
     * 查找分区列
     */
    public static SyntaxTreeNode getPartitionColumn(SyntaxTreeNode stn) {
        if (stn != null && stn instanceof Identifier) {
            Identifier identifier = (Identifier) stn;
            SyntaxTreeNode parentStn = identifier.getParent();
            // Only the name side of a partition expression matches.
            if (parentStn instanceof PartitionExpression) {
                Identifier parName = ((PartitionExpression) parentStn).getName();
                if (identifier == parName) {
                    return identifier;
                }
            }
        }
        return null;
    }

    /***
     * 从syntaxTree node中查找Identifer的function node
     *
     * @return 返回FunctionCall node,如果不是function节点，则返回null
     */
    public static FunctionCall getFunctionCall(SyntaxTreeNode stn) {
        if (stn != null && stn instanceof Identifier) {
            Identifier identifier = (Identifier) stn;
            SyntaxTreeNode parentStn = identifier.getParent();
            // The QualifiedName shape is the same as for tables, but the grandparent must be a
            // FunctionCall. For proj.fn(...), fn returns the call, while proj is rejected both
            // here and by getProject.
            if (parentStn instanceof QualifiedName) {
                Identifier functionName = ((QualifiedName) parentStn).getName();
                if (identifier == functionName) {
                    SyntaxTreeNode grandfatherStn = parentStn.getParent();
                    if (grandfatherStn instanceof FunctionCall) {
                        return (FunctionCall) grandfatherStn;
                    }
                }
            }
        }
        return null;
    }

    /***
     * 从syntaxTree node中查找Identifer的function define node
     *
     * @return 返回FunctionDefinition node,如果不是function节点，则返回null
     */
    public static FunctionDefinition getFunctionDefinition(SyntaxTreeNode stn) {
        if (stn != null && stn instanceof Identifier) {
            Identifier identifier = (Identifier) stn;
            SyntaxTreeNode parentStn = identifier.getParent();
            // The same name-slot check as getFunctionCall, accepting a FunctionDefinition
            // grandparent instead.
            if (parentStn instanceof QualifiedName) {
                Identifier functionDeclaration = ((QualifiedName) parentStn).getName();
                if (identifier == functionDeclaration) {
                    SyntaxTreeNode grandfatherStn = parentStn.getParent();
                    if (grandfatherStn instanceof FunctionDefinition) {
                        return (FunctionDefinition) grandfatherStn;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Table references are collected into the captured list as the scan runs. The Boolean result
     * of scan only reports whether something was found below a node, and the caller gets the list.
     */
    public static List<TableNameRef> getTableNamesBefore(Script script, SyntaxTreeNode stn) {
        List<TableNameRef> tables = new ArrayList<>();
        script.accept(new TreeScanner<Boolean, SyntaxTreeNode>() {
            @Override
            public Boolean scan(SyntaxTreeNode t, SyntaxTreeNode target) {
                if (t == null) {
                    return false;
                }
                // Start positions are compared, so a node at or after the target is skipped
                // together with its whole subtree.
                if (t.pos().getPos() >= target.pos().getPos()) {
                    return false;
                }
                // A table reference is a leaf for this scan: its children are not visited, and it
                // is kept only if its name passes isUserInputTable.
                if (t instanceof TableNameRef) {
                    TableNameRef tableNameRef = (TableNameRef) t;
                    String name = tableNameRef.getName().getName().name();
                    if (isUserInputTable(name)) {
                        tables.add(tableNameRef);
                        return true;
                    }
                    return false;
                }
                // super.scan may yield null, for example when no child produced a value, so null
                // is treated as not found.
                Boolean found = super.scan(t, target);
                found = found == null ? false : found;
                return found;
            }
        }, stn);
        return tables;
    }

    /**
     * The search starts at stn itself, so stn can be its own answer, and isAssignableFrom lets
     * subclasses of astClazz match.
     */
    public static <T extends SyntaxTreeNode> Optional<T> findFirstParentAstOfType(SyntaxTreeNode stn, Class<T> astClazz) {
        SyntaxTreeNode result = stn;
        while (result != null) {
            //yes, find
            if (astClazz.isAssignableFrom(result.getClass())) {
                return Optional.of((T) result);
            }
            //continue to find
            result = result.getParent();
        }
        return Optional.empty();
    }

    /**
     * Same climb as findFirstParentAstOfType, over ANTLR parse contexts instead of syntax tree
     * nodes; ctx itself can match.
     */
    public static <T extends ParserRuleContext> Optional<T> findFirstParentContextOfType(ParserRuleContext ctx, Class<T> ctxClazz) {
        ParserRuleContext result = ctx;
        while (result != null) {
            //yes, find
            if (ctxClazz.isAssignableFrom(result.getClass())) {
                return Optional.of((T) result);
            }
            //continue to find
            result = result.getParent();
        }
        return Optional.empty();
    }

    /**
     * ctx must have a parent. Its index among the parent's children is found by identity; if ctx
     * is the first child, or is not found, myIndex stays 0 and null is returned. With children [a,
     * b, ctx], the text of b is returned.
     */
    public static String getPreviousNodeText(ParserRuleContext ctx) {
        ParserRuleContext parent = ctx.getParent();
        int myIndex = 0;
        for (int i = 0; i < parent.getChildCount(); ++i) {
            if (ctx == parent.getChild(i)) {
                myIndex = i;
                break;
            }
        }
        if (myIndex >= 1) {
            return parent.getChild(myIndex - 1).getText();
        }
        return null;
    }

    /**
     * True when ctx is inside, or is itself, a grant role, revoke role, or show grants context.
     */
    public static boolean isUserKeywordOptional(ParserRuleContext ctx) {
        return findFirstParentContextOfType(ctx, OdpsParser.GrantRoleContext.class).isPresent()
                || findFirstParentContextOfType(ctx, OdpsParser.RevokeRoleContext.class).isPresent()
                || findFirstParentContextOfType(ctx, OdpsParser.ShowGrantsContext.class).isPresent();
    }

    /**
     * The checks run in a fixed order, not by nearness: an enclosing UDT type name wins over a
     * method call, which wins over a field expression. A field expression counts only when its
     * operand's type resolves to a UDT; otherwise the result is null.
     */
    public static UdtContext findInsideUdtContext(SyntaxTreeNode syntaxTreeNode) {
        Optional<UdtTypeNameRef> typeNameRef = findFirstParentAstOfType(syntaxTreeNode, UdtTypeNameRef.class);
        if (typeNameRef.isPresent()) {
            return new UdtContext(UdtContext.Kind.PACKAGE);
        }
        Optional<UdtMethodCall> udtMethod = findFirstParentAstOfType(syntaxTreeNode, UdtMethodCall.class);
        if (udtMethod.isPresent()) {
            return new UdtContext(UdtContext.Kind.METHOD);
        }
        Optional<FieldExpression> fieldExp = findFirstParentAstOfType(syntaxTreeNode, FieldExpression.class);
        if (fieldExp.isPresent()) {
            Type type = findUdtType(fieldExp.get().getOperand());
            if (type != null) {
                return new UdtContext(UdtContext.Kind.FIELD, type);
            }
        }
        return null;
    }

    /**
     * The operand's own annotated type is tried first. If that is not a UDT type and the operand
     * is a UdtMethodCall, the type of the call's context expression is used instead.
     */
    private static Type findUdtType(SyntaxTreeNode syntaxTreeNode) {
        Type type = TreeExt.type(syntaxTreeNode);
        if (type != null && type.isUdtType()) {
            return type;
        }
        if (syntaxTreeNode instanceof UdtMethodCall) {
            Expression context = ((UdtMethodCall) syntaxTreeNode).getContext();
            if (context != null) {
                type = TreeExt.type(context);
                if (type != null && type.isUdtType()) {
                    return type;
                }
            }
        }
        return null;
    }

    private static boolean isUserInputTable(String name) {
        // name must not be null. Names equal to the placeholder, or ending with the given suffix,
        // are excluded.
        return !(PLACE_HOLDER_TABLE.equals(name) || name.endsWith("_OdpsStudioZZZ"));
    }
}
