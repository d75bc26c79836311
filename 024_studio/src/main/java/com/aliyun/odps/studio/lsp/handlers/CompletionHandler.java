/*
 * Computes code-completion candidates for a cursor position in an ODPS SQL script and returns them
 * as LSP completion items. The text entry point compiles the whole script with a listener that
 * records the parse-tree context at the cursor and an error listener that gathers expected
 * keywords, then maps that context to a syntax-tree node. A fixed sequence of provider methods
 * inspects the context or node, and each appends items to the shared completionItems list through
 * addToCompletion, which also sets candidateFound. Keyword suggestions are added only when no
 * provider produced anything, and the result is then filtered by the word at the cursor. Neither
 * completionItems nor candidateFound is ever reset, so a second call on the same instance keeps
 * the earlier items and skips keyword lookups.
 */
package com.aliyun.odps.studio.lsp.handlers;

import com.aliyun.odps.compiler.AssignmentStatement;
import com.aliyun.odps.compiler.ColumnType;
import com.aliyun.odps.compiler.ColumnVariableFactor;
import com.aliyun.odps.compiler.CompoundStatement;
import com.aliyun.odps.compiler.CreateViewStatement;
import com.aliyun.odps.compiler.Identifier;
import com.aliyun.odps.compiler.ParameterDefinition;
import com.aliyun.odps.compiler.QualifiedName;
import com.aliyun.odps.compiler.Script;
import com.aliyun.odps.compiler.Statement;
import com.aliyun.odps.compiler.SyntaxTreeNode;
import com.aliyun.odps.compiler.TableFactor;
import com.aliyun.odps.compiler.TableNameRef;
import com.aliyun.odps.compiler.TableType;
import com.aliyun.odps.compiler.TableTypeDeclaration;
import com.aliyun.odps.compiler.TableTypeInfo;
import com.aliyun.odps.compiler.TreeExt;
import com.aliyun.odps.compiler.Variable;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.log.TokenPosition;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.compiler.type.JavaClassType;
import com.aliyun.odps.studio.compiler.OdpsqlStnUtil;
import com.aliyun.odps.studio.compiler.StudioOdpsCompiler;
import com.aliyun.odps.studio.compiler.codecompetition.KeywordCompletion;
import com.aliyun.odps.studio.compiler.codecompetition.NamingSuggestions;
import com.aliyun.odps.studio.compiler.codecompetition.UdtContext;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.job.submit.SetCommand;
import com.aliyun.odps.studio.lsp.PositionContextParserListener;
import com.aliyun.odps.studio.lsp.Preferences;
import com.aliyun.odps.studio.option.CompilerSettings;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsTable;
import com.google.common.collect.Multimap;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.ParserRuleContext;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

public class CompletionHandler {

    /**
     * Source of tables, functions, resources, users, roles and packages. Several providers check
     * it for null before use, and the text entry point dereferences it unconditionally.
     */
    private StudioOdpsProject _odpsProject;
    /**
     * Passed unchanged to CompletionItemBuilder.keyword to control the letter case of keyword
     * items.
     */
    private int _wordCase;

    /**
     * Accumulator shared by every provider; the filtering step replaces it with a new filtered
     * list.
     */
    private List<CompletionItem> completionItems = new LinkedList<>();

    /**
     * If the code completion handler found those specific candidates, few generic codes should be skipped. e.g. keywords.
     */
    private boolean candidateFound = false;

    public CompletionHandler() {
        // Uses the project from Preferences and the word-case value 2.
        this(Preferences.getOdpsProject(), 2);
    }

    public CompletionHandler(StudioOdpsProject odpsProject, int wordCase) {
        _odpsProject = odpsProject;
        _wordCase = wordCase;
    }

    /**
     * LSP entry: resolves the document text by its URI, runs the text-based completion, and wraps
     * the resulting (possibly filtered) list as the left side of the Either.
     */
    public Either<List<CompletionItem>, CompletionList> completion(CompletionParams params) {
        completion(Preferences.getDocumentText(params.getTextDocument().getUri()), params.getPosition().getLine(), params.getPosition().getCharacter());
        return Either.forLeft(completionItems);
    }

    public List<CompletionItem> completion(String script, int line, int positionInLine) {
        // A fresh compiler per request, so parse state and listeners from earlier calls are not
        // reused.
        StudioOdpsCompiler compiler = new StudioOdpsCompiler(_odpsProject.getMeta(), CompilerSettings.DEFAULT);
        PositionContextParserListener listener = new PositionContextParserListener(line, positionInLine);

        // Both listeners must be installed before compile, because the keyword data read later in
        // provideKeywordLookups is gathered while parsing.
        compiler.setParserListeners(listener);
        compiler.setErrorListeners(KeywordCompletion.nextPossibleKeywordGetter());

        try {
            // The script is compiled in full; the cursor context and the AST are only available
            // afterwards.
            compiler.compile(script);

            ParserRuleContext ctx = listener.getContext();
            // Offset of the last character of the context's final token, used to decide which
            // statements lie before the cursor and where to look up next keywords. If no context
            // was recorded, this dereference throws, and the catch returns the items collected so
            // far.
            int offset = ctx.stop.getStopIndex();
            // word at cursor
            String cursorText = ctx.stop.getText();

            // Maps the ANTLR context to the compiler's own syntax-tree node, which most providers
            // inspect instead of the raw parse tree.
            SyntaxTreeNode stn = compiler.getTreeMapper().getAstNodeFromParseTreeNode(ctx);

            // main parts of code completion
            completion(compiler.getAst(), offset, cursorText, ctx, stn, true);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return completionItems;
    }

    /**
     * Providers run in this order and all of them may contribute, so one request can mix tables,
     * columns and functions. Keyword lookup comes last because it depends on candidateFound having
     * been set by any earlier provider.
     */
    public List<CompletionItem> completion(Script script, int offset, String cursorText, ParserRuleContext ctx, SyntaxTreeNode stn, boolean filter) {

        provideSetProperty(ctx);
        provideTableAlias(stn);
        provideTableName(script, stn, offset);
        provideTableVariableSource(script, stn, cursorText, offset);
        provideTableVariableDef(stn, cursorText);

        provideColumnName(stn);
        providePartitionColumn(script, stn);
        provideAuthorization(ctx);

        provideUDT(stn);

        if (!candidateFound) {
            provideKeywordLookups(ctx, offset);
        }

        if (filter) {
            // Filtering happens after every provider, so keyword items are filtered the same way
            // as names.
            completionItems = completionItems.stream().filter(item -> CompletionHandler.isMatch(item, cursorText)).collect(Collectors.toList());
        }

        return completionItems;
    }

    /**
     * Substring match rather than prefix match, ignoring case: an item with insert text "order by"
     * matches the prefix "BY". An empty prefix matches every item that has insert or filter text,
     * and items with neither never match.
     */
    public static boolean isMatch(CompletionItem item, String userPrefix) {
        String lowerText = userPrefix.toLowerCase();
        return (item.getInsertText() != null && item.getInsertText().toLowerCase().contains(lowerText))
                || (item.getFilterText() != null && item.getFilterText().toLowerCase().contains(lowerText));
    }

    /**
     * Fires only when the cursor sits on the property-name part of a SET or SET PROJECT statement;
     * the parent context decides which property list is offered.
     */
    private void provideSetProperty(ParserRuleContext ctx) {
        if (ctx instanceof OdpsParser.AnythingButEqualOrSemiContext) {
            if (ctx.getParent() instanceof OdpsParser.SetStatementContext) {
                for (String property : SetCommand.allSetProperties) {
                    addToCompletion(CompletionItemBuilder.text(property));
                }
            } else if (ctx.getParent() instanceof OdpsParser.SetProjectStatementContext) {
                for (String property : SetCommand.allSetProjectProperties) {
                    addToCompletion(CompletionItemBuilder.text(property));
                }
            }
        }
    }

    /**
     * When the cursor is at a table alias position, offers alias names derived from the resolved
     * table's name. Nothing is added if the table cannot be resolved.
     */
    private boolean provideTableAlias(SyntaxTreeNode stn) {
        TableFactor tableFactor = OdpsqlStnUtil.getTableAlias(stn);
        if (tableFactor != null) {
            Table table = TreeExt.table(tableFactor.getTable());
            if (table != null) {
                String[] aliasSuggestions = NamingSuggestions.tableAlias(table.getName()).asArray();
                for (String alias : aliasSuggestions) {
                    addToCompletion(CompletionItemBuilder.alias(alias));
                }
                return true;
            }
        }
        return false;
    }

    /*
        select * from |// type(s) of completion items
     */
    private boolean provideTableName(Script script, SyntaxTreeNode stn, int offset) {
        SyntaxTreeNode tableStn;

        if (stn instanceof TableNameRef) {
            tableStn = stn;
        } else {
            tableStn = OdpsqlStnUtil.getTable(stn);
        }

        if (tableStn != null && tableStn instanceof TableNameRef) {
            // in table variable
            provideTableVariable(script, offset);

            if (_odpsProject != null) {
                String projectName = _odpsProject.getProjectName();
                Identifier projectIdentifier = ((TableNameRef) tableStn).getName().getProjectName();
                // An explicit project qualifier that differs from the current project switches
                // suggestions to that project's tables.
                if (projectIdentifier != null && projectIdentifier.name() != null && !projectIdentifier.name().equals(projectName)) {
                    projectName = projectIdentifier.name();
                    // The other project is looked up at the current project's endpoint. If it is
                    // not open in the studio, table names come from the current project's metadata
                    // for that project name instead.
                    StudioOdpsProject otherProject = StudioManager.getInstance().getStudioOdpsProjects().get(_odpsProject.getServiceProject().getEndpoint(), projectName);
                    // TODO: Check if is current user able to access the table(session and authorization)
                    if (otherProject != null) {
                        provideTables(otherProject);
                    } else {
                        Iterator<Table> tableIterator = _odpsProject.getMeta().studioTables(projectName).iterator();
                        // Guards against a null iterator as well as an exhausted one.
                        while (null != tableIterator && tableIterator.hasNext()) {
                            Table table = tableIterator.next();
                            addToCompletion(CompletionItemBuilder.table(table.getName(), projectName));
                        }
                    }
                } else {
                    provideTables(_odpsProject);
                }

                // tables created within the script before the current position
                if (script != null) {
                    // Tables referenced earlier in the script are added only when their project
                    // qualifier equals the chosen project name; unqualified references have no
                    // project name and are skipped here.
                    List<TableNameRef> tables = OdpsqlStnUtil.getTableNamesBefore(script, tableStn);
                    for (TableNameRef table : tables) {
                        QualifiedName name = table.getName();
                        if (name.getProjectName() != null && projectName.equals(name.getProjectName().name())) {
                            addToCompletion(CompletionItemBuilder.table(name.getName().name(), projectName));
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Walks the top-level statements of the program; the recursion below only considers statements
     * that start before the cursor.
     */
    private void provideTableVariable(Script script, int offset) {
        if (script != null) {
            script.getProgram().getStatements().forEach(stmt -> {
                provideTableVariable(stmt, offset);
            });
        }
    }

    private void provideTableVariable(Statement stmt, int offset) {
        // Statements starting at or after the cursor are ignored. For example, a variable assigned
        // after the cursor is not offered.
        if (stmt.pos().getPos() < offset) {
            if (stmt instanceof AssignmentStatement) {
                AssignmentStatement assignStmt = (AssignmentStatement) stmt;
                if (assignStmt.getTypeDeclaration() instanceof TableTypeDeclaration) {
                    // Only assignments declared with a table type become TABLE VARIABLE items;
                    // scalar variable assignments are skipped.
                    String name = assignStmt.getLHS().toString();
                    addToCompletion(CompletionItemBuilder.variable(name, "TABLE VARIABLE"));
                }
            }

            if (stmt instanceof CreateViewStatement) {
                TokenPosition endPos = stmt.parseTreeInfo().endPos();
                // View parameters are visible only while the cursor is inside the CREATE VIEW
                // statement, that is, when the statement ends at or after the offset.
                if (endPos != null && endPos.getPos() >= offset) {
                    CreateViewStatement createViewStmt = (CreateViewStatement) stmt;
                    if (createViewStmt.getQuery().getParameters() != null) {
                        Iterator<ParameterDefinition> iterator = createViewStmt.getQuery().getParameters().iterator();
                        while (iterator.hasNext()) {
                            ParameterDefinition paraDef = iterator.next();
                            if (paraDef.getType() instanceof TableTypeDeclaration) {
                                String name = paraDef.getVariable().toString();
                                addToCompletion(CompletionItemBuilder.variable(name, "PARAMETER TABLE"));
                            }
                        }
                    }
                }
            } else if (stmt instanceof CompoundStatement) {
                // TODO: check if in CompoundStatement
                ((CompoundStatement) stmt).getStatements().forEach(statement -> {
                    provideTableVariable(statement, offset);
                });
            }
        }
    }

    /**
     * When the cursor text resolves to a variable used as a source, offers all table variables
     * declared before the cursor.
     */
    private boolean provideTableVariableSource(Script script, SyntaxTreeNode stn, String cursorText, int offset) {
        Variable variable = OdpsqlStnUtil.getVariableSource(stn, cursorText);
        if (variable != null) {
            provideTableVariable(script, offset);
            return true;
        }
        return false;
    }

    private boolean provideTableVariableDef(SyntaxTreeNode stn, String cursorText) {
        Variable variable = OdpsqlStnUtil.getVariableDef(stn);
        // Only variables for which variableComplexity yields a value get the assignment template.
        if (variable != null && TreeExt.variableComplexity(variable) != null) {
            provideVariableNameDefLookups(cursorText);
            return true;
        }
        return false;
    }

    private void provideVariableNameDefLookups(String text) {
        // A bare "@" produces no template. Otherwise, for example, cursor text "@t" yields "@t :=
        // ".
        if (!"@".equals(text)) {
            addToCompletion(CompletionItemBuilder.text(text + " := "));
        }
    }

    /*
        select |, * from tab // Column
     */
    private boolean provideColumnName(SyntaxTreeNode stn) {
        SyntaxTreeNode columnStn = OdpsqlStnUtil.getColumn(stn);
        if (columnStn != null && columnStn instanceof ColumnVariableFactor) {
            ColumnVariableFactor cvf = (ColumnVariableFactor) columnStn;
            Identifier tableName = cvf.getTableName();

            // column exists in the table in current scope instead of the total database
            List<TableType> tables = OdpsqlStnUtil.findTablesInCurrentScope(cvf);
            if (tables != null && !tables.isEmpty()) {
                for (TableType tableType : tables) {
                    // key - real table name
                    // value - Not null if tableType is from TableNameRef
                    Map<String, SyntaxTreeNode> tableNames = new HashMap<>();

                    for (ColumnType columnType : tableType.getColumnsType()) {

                        boolean tableMatch = true;

                        // select * from (select * from tab_a b join tab_b a ) a where | |
                        // the second | with column completion range is ambiguous
                        // TODO: use more accurate column name instead of `a` or `b`?
                        if (tableName == null) {
                            // Table names are collected only for unqualified references and only
                            // when the column carries both a table name and a declaration.
                            if (columnType.getTableName() != null && columnType.getTableDecl() != null) {
                                SyntaxTreeNode tableStn = TreeExt.decl(columnType.getTableDecl());
                                tableNames.put(columnType.getTableName(), tableStn);
                            }
                        } else {
                            tableMatch = tableName.name().equals(columnType.getTableName());
                        }

                        if (tableMatch) {
                            addToCompletion(CompletionItemBuilder.column(columnType));
                        }
                    }

                    // fetch missing table names from _odpsProject
                    for (Map.Entry<String, SyntaxTreeNode> entry : tableNames.entrySet()) {
                        String name = entry.getKey();
                        SyntaxTreeNode tableStn = entry.getValue();
                        String projectName = null;
                        String tableDetail = null;

                        if (tableStn instanceof TableNameRef) {
                            QualifiedName prjTable = ((TableNameRef) tableStn).getName();

                            // An unqualified table reference falls back to the current project;
                            // the table detail shown is its partition and cluster spec, or null
                            // when the table is not found in metadata.
                            projectName = prjTable.getProjectName() == null ? _odpsProject.getProjectName() : prjTable.getProjectName().name();
                            StudioOdpsTable table = (StudioOdpsTable) _odpsProject.getMeta().studioTables(projectName).get(prjTable.getName().name());
                            tableDetail = table != null ? table.getPartitionClusterSpec() : null;
                        }
                        // Tables whose declaration is not a TableNameRef, such as subquery
                        // aliases, are still offered, with no project or detail.
                        addToCompletion(CompletionItemBuilder.table(name, projectName, tableDetail));
                    }
                }
            }

            // no table prefix and a project is present, then udf and built-in function
            if (tableName == null && _odpsProject != null) {
                provideBuiltinFunctions();
                provideUdfFunctions(false);
            }
            return true;
        }
        return false;
    }

    /*
        select * from tab where part_col | // Partition column
     */
    private void providePartitionColumn(Script script, SyntaxTreeNode stn) {
        if (script != null) {
            SyntaxTreeNode partitionColumnStn = OdpsqlStnUtil.getPartitionColumn(stn);
            if (partitionColumnStn != null) {
                List<TableNameRef> tables = OdpsqlStnUtil.getTableNamesBefore(script, partitionColumnStn);
                for (TableNameRef table : tables) {
                    TableTypeInfo tableTypeInfo = (TableTypeInfo)table.getTag("tableTypeInfo");
                    if (tableTypeInfo != null) {
                        for (ColumnType columnType : tableTypeInfo.getPartitionsType()) {
                            addToCompletion(CompletionItemBuilder.column(columnType));
                        }
                    }
                }
            }
        }
    }

    /*
        grant | -> revoke | -> delete acl | -> show grants for | -> show acl | -> show role grants
     */
    private void provideAuthorization(ParserRuleContext ctx) {
        // All three run on every request; each one adds items only when the cursor has a matching
        // ancestor context.
        providePrivilegeObject(ctx);
        providePrivilegePrincipal(ctx);
        providePackage(ctx);
    }

    private void providePrivilegeObject(ParserRuleContext ctx) {
        /*
            grant | // Parameter acl_action, i.e. ALL / CreateTable / SELECT
         */
        OdpsqlStnUtil.findFirstParentContextOfType(ctx, OdpsParser.PrivilegeTypeContext.class).ifPresent(ptCtx -> {
            addToCompletion(CompletionItemBuilder.privilegeActions());
        });

        /*
            grant | on Table ...
         */
        OdpsqlStnUtil.findFirstParentContextOfType(ctx, OdpsParser.PrivilegeObjectTypeContext.class).ifPresent(potCtx -> {
            addToCompletion(CompletionItemBuilder.privilegeObjectTypes());
        });

        /*
            grant select on | // object type not given yet
         */
        OdpsqlStnUtil.findFirstParentContextOfType(ctx, OdpsParser.PrivilegeObjectContext.class).ifPresent(poCtx -> {
            // A single child means only the object name is present and the object type keyword is
            // still missing, so the types are offered.
            if (poCtx.getChildCount() == 1) {
                addToCompletion(CompletionItemBuilder.privilegeObjectTypes());
            }
        });

        if (_odpsProject != null) {
            /*
                grant select on table | // PrivObject
             */
            OdpsqlStnUtil.findFirstParentContextOfType(ctx, OdpsParser.PrivilegeObjectNameContext.class).ifPresent(ponCtx -> {
                // When no type can be read, table names are offered. In "grant select on function
                // |", the previous node text is "function", so only UDF names are listed, without
                // signatures.
                String objectType = "table";        // the default object type is table

                // SHOW ACL carries its object type in its own child context instead of the
                // preceding token.
                if (ponCtx.getParent() instanceof OdpsParser.ShowAclContext) {
                    OdpsParser.PrivilegeObjectTypeContext typeContext = ((OdpsParser.ShowAclContext) ponCtx.getParent()).privilegeObjectType();
                    if (typeContext != null) {
                        // only show acl has this context
                        objectType = typeContext.getText();
                    }
                } else {
                    String nodeText = OdpsqlStnUtil.getPreviousNodeText(ponCtx);
                    if (nodeText != null) {
                        objectType = nodeText;
                    }
                }

                if ("function".equalsIgnoreCase(objectType)) {
                    provideUdfFunctions(true);
                } else if ("resource".equalsIgnoreCase(objectType)) {
                    provideResources();
                } else if ("table".equalsIgnoreCase(objectType)) {
                    provideTables(_odpsProject);
                } else if ("package".equalsIgnoreCase(objectType)) {
                    // The parent of the name context decides which package name forms
                    // providePackageNames keeps.
                    providePackageNames(ponCtx.getParent());
                }
            });
        }
    }

    private void providePrivilegePrincipal(ParserRuleContext ctx) {
        /*
            Under context UserContext
            grant select on table tab1 to user |
         */
        OdpsqlStnUtil.findFirstParentContextOfType(ctx, OdpsParser.UserContext.class).ifPresent(userCtx -> {
            provideUserNames();
        });

        /*
            Under RoleNameContext
            grant select on tab to role |
         */
        OdpsqlStnUtil.findFirstParentContextOfType(ctx, OdpsParser.RoleNameContext.class).ifPresent(roleCtx -> {
            provideRoleNames();
        });

        /*
            Under PrincipalNameContext
            grant select on tab to | // USER / ROLE / token
         */
        OdpsqlStnUtil.findFirstParentContextOfType(ctx, OdpsParser.PrincipalNameContext.class).ifPresent(pnCtx -> {
            // An explicit USER or ROLE keyword selects the list. If the user keyword may be
            // omitted here, user names are offered; otherwise the principal type keywords
            // themselves are offered.
            if (pnCtx.KW_USER() != null) {
                provideUserNames();
            } else if (pnCtx.KW_ROLE() != null) {
                provideRoleNames();
            } else if (OdpsqlStnUtil.isUserKeywordOptional(pnCtx)) {
                provideUserNames();
            } else {
                addToCompletion(CompletionItemBuilder.privilegePrincipalTypes());
            }
        });
    }

    private void providePackage(ParserRuleContext ctx) {
        /*
            grant install package | read package ... on pkg...
            uninstall pkg...
         */
        OdpsqlStnUtil.findFirstParentContextOfType(ctx, OdpsParser.PackageNameWithProjectContext.class).ifPresent(pkgCtx -> {
            providePackageNames(pkgCtx);
        });

        // under PackageNameContext
        // desc package x.xx
        OdpsqlStnUtil.findFirstParentContextOfType(ctx, OdpsParser.PackageNameContext.class).ifPresent(pkgCtx -> {
            // In a plain package-name context, packages are offered only when the preceding token
            // is "package", as in "desc package x".
            if ("package".equalsIgnoreCase(OdpsqlStnUtil.getPreviousNodeText(pkgCtx))) {
                providePackageNames(pkgCtx);
            }
        });
    }

    private void provideUDT(SyntaxTreeNode stn) {
        // Being inside a UDT context sets candidateFound even for non-Java types that add no
        // items, which suppresses keyword suggestions.
        UdtContext udtContext = OdpsqlStnUtil.findInsideUdtContext(stn);
        if (udtContext != null) {
            candidateFound = true;

            if (udtContext.getType() instanceof JavaClassType) {
                provideJavaUdtLookups((JavaClassType) udtContext.getType());
            }
        }
    }

    /**
     * lookup on next possible keywords
     *
     * @param ctx current context
     * @param offset position the keywords are looked up for
     */
    private void provideKeywordLookups(ParserRuleContext ctx, int offset) {
        // Member access after a UDT value is left to the column and UDT providers, so no keywords
        // are offered there.
        if (ctx != null && ctx.getParent() instanceof OdpsParser.MemberAccessOperatorContext) {
            // MemberAccessOperatorContext has to defer to column look up for UDT element access
            return;
        }

        // Reads the keywords that the error listener gathered during compile for this offset.
        Set<String> keywords = KeywordCompletion.getNextPossibleKeywords(offset);
        if (CollectionsUtil.isNotEmpty(keywords)) {
            String prevSiblingKeywords = getPrevSiblingKeywords(ctx);
            for (String keyword : keywords) {
                String finalKeyword = null;
                // Multi-word keywords are cut by the keywords already typed before the cursor:
                // with prefix "ORDER " and keyword "ORDER BY", only "BY" is offered. A multi-word
                // keyword that does not start with the prefix is dropped, and the comparison is
                // case-sensitive against the upper-cased prefix.
                if (!KeywordCompletion.isSingleKeyword(keyword)) {
                    if (StringUtil.isNotBlank(prevSiblingKeywords)) {
                        if (keyword.startsWith(prevSiblingKeywords)) {
                            // sample:     "order" - "order by"
                            finalKeyword = keyword.substring(prevSiblingKeywords.length());
                        }
                    } else {
                        finalKeyword = keyword;
                    }
                } else {
                    finalKeyword = keyword;
                }

                if (finalKeyword != null) {
                    addToCompletion(CompletionItemBuilder.keyword(finalKeyword, _wordCase));
                }
            }
        }
    }

    /**
     * provide completion items for public fields and value-returning methods of UDT.
     *
     * @param javaClassType java type
     */
    private void provideJavaUdtLookups(JavaClassType javaClassType) {
        // getFields already returns only public fields, including inherited ones, so the filter
        // keeps all of them. getMethods includes inherited public methods such as those from
        // Object; every one with a non-void return type becomes an item.
        Class<?> aClass = javaClassType.getJavaClassObject();
        Arrays.stream(aClass.getFields())
                .filter(f -> Modifier.isPublic(f.getModifiers()))
                .forEach(f -> addToCompletion(CompletionItemBuilder.javaUdtField(f)));

        Arrays.stream(aClass.getMethods())
                .filter(m -> m.getReturnType() != null && m.getReturnType() != void.class)
                .forEach(m -> addToCompletion(CompletionItemBuilder.javaUdtMethod(m)));
    }

    private void provideTables(StudioOdpsProject odpsProject) {
        // Table names are qualified with the given project's name, which may differ from the
        // current project.
        for (String tableName : odpsProject.getTableNames()) {
            addToCompletion(CompletionItemBuilder.table(tableName, odpsProject.getProjectName()));
        }
    }

    private void provideBuiltinFunctions() {
        Multimap<String, FunctionSignature> functionSignatures = _odpsProject.getBuiltinFunctions();
        for (Map.Entry<String, FunctionSignature> entry : functionSignatures.entries()) {
            // Built-in functions are flagged true and always include their signature; each
            // overload in the multimap yields its own item.
            addToCompletion(CompletionItemBuilder.function(entry.getKey(), entry.getValue(), true, false));
        }
    }

    private void provideUdfFunctions(boolean onlyName) {
        Multimap<String, FunctionSignature> functionSignatures = _odpsProject.getUdfFunctions();
        for (Map.Entry<String, FunctionSignature> entry : functionSignatures.entries()) {
            // With onlyName true, as used for GRANT on functions, items carry just the name.
            addToCompletion(CompletionItemBuilder.function(entry.getKey(), entry.getValue(), false, onlyName));
        }
    }

    private void provideResources() {
        for (String resName : _odpsProject.getResourceNames()) {
            addToCompletion(CompletionItemBuilder.resource(resName, _odpsProject.getProjectName()));
        }
    }

    private void provideUserNames() {
        for (String userName : _odpsProject.getUserNames()) {
            addToCompletion(CompletionItemBuilder.user(userName));
        }
    }

    private void provideRoleNames() {
        for (String roleName : _odpsProject.getRoleNames()) {
            addToCompletion(CompletionItemBuilder.role(roleName));
        }
    }

    /**
     * consider the context:
     *
     * <ul>
     *  <li>install package, uninstall package, grant: full name only</li>
     *  <li>desc package: all</li>
     *  <li>others: short name only</li>
     * </ul>
     *
     *
     * @param pkgNameCtx package name context
     */
    private void providePackageNames(ParserRuleContext pkgNameCtx) {
        // 0 - all
        // 1 - short name only
        // 2 - full name only
        int filterType = 1;

        if (pkgNameCtx.getParent() instanceof OdpsParser.InstallPackageContext
                || pkgNameCtx.getParent() instanceof OdpsParser.UninstallPackageContext
                || pkgNameCtx.getParent() instanceof OdpsParser.GrantPrivilegesContext) {
            filterType = 2;
        } else if (pkgNameCtx.getParent() instanceof OdpsParser.DescStatementContext) {
            filterType = 0;
        }

        for (String pkgName : _odpsProject.getPackageNames()) {
            boolean add = true;
            if (filterType != 0) {
                if (pkgName.contains(".")) {
                    add = filterType == 2;
                } else {
                    add = filterType == 1;
                }
            }

            if (add) {
                addToCompletion(CompletionItemBuilder.pkg(pkgName));
            }
        }
    }

    /**
     * Get previous sibling keywords from current context
     *
     * @param ctx current context
     * @return previous keywords concatenated with a trailing space each, e.g. "ORDER ",
     * or null if the context has fewer than two children
     */
    private String getPrevSiblingKeywords(ParserRuleContext ctx) {
        // Walks backward from the child just before the cursor token and stops at the first child
        // that is not a single keyword. For children "ORDER" and the cursor token, the result is
        // "ORDER ". The result is an empty string when the preceding child is not a keyword, in
        // which case multi-word keywords are offered whole.
        if (ctx != null && ctx.getChildCount() >= 2) {
            String prevSiblingKeyword = "";
            for (int i = ctx.getChildCount() - 2; i >= 0; i--) {
                String word = ctx.getChild(i).getText().toUpperCase();
                if (!KeywordCompletion.isSingleKeyword(word)) {
                    break;
                }
                prevSiblingKeyword = word + " " + prevSiblingKeyword;
            }
            return prevSiblingKeyword;
        }
        return null;
    }

    private void addToCompletion(CompletionItem item) {
        completionItems.add(item);
        // Any addition marks a candidate as found, which is what keeps generic keyword suggestions
        // out.
        candidateFound = true;
    }

    private void addToCompletion(List<CompletionItem> list) {
        completionItems.addAll(list);
        // Sets the flag even when the list is empty, so a matched context with no data still
        // suppresses keywords.
        candidateFound = true;
    }
}
