package com.aliyun.odps.compiler;
import com.aliyun.odps.compiler.compiler.ScriptParser;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.compiler.parser.OdpsParserBaseListener;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * The listener builds AST nodes bottom-up on rule exit. Each handler reads its children's ASTs and
 * attaches its own to ctx.
 */
public class AntlrScriptParser extends OdpsParserBaseListener implements ScriptParser {

	Logger logger;
    private boolean hiveCompatible;
    /**
     * Exits a parse tree produced by {@code descStatement}.
     *
     * @param ctx the parse tree
     */
    @Override
    public void exitDescStatement(OdpsParser.DescStatementContext ctx) {
    	if (ctx.KW_CHANGELOGS()!= null) {
    		TableNameRef table = (TableNameRef) ast(ctx.tableName());
    		SyntaxTreeNodeList<PartitionExpression> partitions = (SyntaxTreeNodeList<PartitionExpression>) astOrNull(ctx.partitionSpec());
    		Identifier logId = null;
    		String log = ctx.Number() == null ? null : ctx.Number().getText();
    		if (log != null) {
    			// The log id must be plain ASCII digits. Any other character, such as the dot in
    			// "1.5", reports an error and returns without setting an AST. Accepted text is
    			// kept verbatim, so "007" stays "007".
    			for (char c : log.toCharArray()) {
    				if (c < '0' || c > '9') {
    					error(ctx.Number().getSymbol(), "invalid.format", "LogId", log);
    					return;
    				}
    			}
    			logId = new Identifier(pt(ctx.Number().getSymbol()), log);
    		}
    		setAst(ctx, new ShowMetaStatement(pt(ctx), ShowMetaStatement.Type.CHANGELOGS, null, new TablePartition(table.pt, table, partitions), null, logId));
    	} else if (ctx.variableName() != null) {
    		setAst(ctx, new TableVariableStatement(pt(ctx), TableVariableStatement.Type.DESCRIBE, new Variable(pt(ctx.variableName())), ctx.KW_EXTENDED() != null));
    	} else if (ctx.partTypeExpr() == null) {
    		if (ctx.KW_PACKAGE() != null) {
    			Identifier projName = (Identifier) astOrNull(ctx.proj);
    			SyntaxTreeNodeList<KeyValueProperty> properties = (SyntaxTreeNodeList<KeyValueProperty>) astOrNull(ctx.privilegeProperties());
    			if (ctx.pkgName != null) {
    				QualifiedName packageName = (QualifiedName) ast(ctx.pkgName);
    				// The separate project clause fills in the project only when the package name
    				// has none of its own; an explicitly qualified package name takes precedence.
    				packageName = packageName.getProjectName() == null && projName != null ? new QualifiedName(projName.pt, projName, packageName.getName()) : packageName;
    				setAst(ctx, PackageOperationStatement.desc(pt(ctx), packageName, properties));
    			} else {
    				PrivilegeObject object = (PrivilegeObject) ast(ctx.obj);
    				setAst(ctx, PackageOperationStatement.descItems(pt(ctx), projName, object));
    			}
    		} else if (ctx.KW_ROLE() != null) {
    			Identifier roleName = (Identifier) ast(ctx.roleName());
    			setAst(ctx, new RoleOperationStatement(pt(ctx), RoleOperationStatement.Type.DESCRIBE, roleName, null));
    		} else {
        		// The unsupported message below reads the second child, so fewer than two children
        		// cannot be described and are treated as a missing part.
        		if (ctx.children.size() < 2) {
    				throw new MissingAstPartException();
        		}
    			unsupported(ctx, String.format("%s %s xxx",ctx.start.getText(), ctx.children.get(1)));
    		}
    	} else {
    		// FORMATTED and PRETTY are rejected, and the return keeps a DescribeStatement from
    		// being built for them.
    		if (ctx.KW_FORMATTED() != null || ctx.KW_PRETTY() != null) {
    			unsupported(ctx, "DESCRIBE FORMATTED|PRETTY ...");
    			return;
    		}
    		setAst(ctx, new DescribeStatement(pt(ctx), ctx.KW_EXTENDED() != null, (TablePartition) ast(ctx.partTypeExpr())));
    	}
    }

    /**
     * Maps a privilege object type to its enum; falls back to TABLE when it is missing or unknown.
     */
    private PrivilegeObject.ObjectType parseObjectType(OdpsParser.PrivilegeObjectTypeContext objt) {
    	// An absent type means TABLE. An unknown type is logged as an error but still maps to
    	// TABLE, so parsing can go on.
    	if (objt == null) {
    		return PrivilegeObject.ObjectType.TABLE;
    	}
    	try {
    		return PrivilegeObject.ObjectType.valueOf(objt.getText().toUpperCase());
    	} catch (IllegalArgumentException ex) {
    		logger.log(new ParseError(pt(objt), "unsupported.enum", "object type", objt.getText()));
    		return PrivilegeObject.ObjectType.TABLE;
    	}
    }

    @Override
    public void exitProjectName(OdpsParser.ProjectNameContext ctx) {
    	setAst(ctx, ast(ctx.identifier()));
    }

	/**
     * Exits a parse tree produced by {@link OdpsParser#partTypeExpr}.
     * @param ctx the parse tree
     */
    @Override
	public void exitPartTypeExpr(OdpsParser.PartTypeExprContext ctx) {
    	OdpsParser.TabTypeExprContext table = ctx.tabTypeExpr();
    	if (table.KW_ELEM_TYPE().size() > 0
    			|| table.KW_KEY_TYPE().size() > 0
    			|| table.KW_VALUE_TYPE().size() > 0) {
			unsupported(ctx, "$VALUE$ | $KEY$ | $ELEM$");
    	}

		SyntaxTreeNodeList<Identifier> names = ast(ctx.tabTypeExpr().allIdentifiers());
    	if (ctx.tabTypeExpr().identifier() != null
				|| (names != null && names.size() > 2)) {
			unsupported(ctx, "DESC field");
    	}

    	QualifiedName tableName;
    	// One name is a bare table name, and two are project then table. More than two were
    	// already reported as a field reference above.
    	if (names.size() == 1) {
    		tableName = new QualifiedName(names.pt, names.get(0));
    	} else {
    		tableName = new QualifiedName(names.pt, names.get(0), names.get(1));
    	}
    	SyntaxTreeNodeList<PartitionExpression> pars = (SyntaxTreeNodeList<PartitionExpression>) astOrNull(ctx.partitionSpec());
        setAst(ctx, new TablePartition(pt(ctx), new TableNameRef(tableName), pars));
	}

    /**
     * Exits a parse tree produced by {@code showStatement}.
     *
     * @param ctx the parse tree
     */
    @Override
	public void exitShowStatement(OdpsParser.ShowStatementContext ctx) {
    	if (ctx.KW_DATABASES() != null || ctx.KW_SCHEMAS() != null) {
    		error(ctx, "unsupported.show.statement", "SHOW DATABASES|SCHEMA", "LIST PROJECTS");
    		throw new MissingAstPartException();
    	} else if (ctx.KW_TABLES() != null) {
    		Identifier db = (Identifier) astOrNull(ctx.db_name);
    		StringLiteral pattern = (StringLiteral) astOrNull(ctx.showStmtIdentifier());
    		// A pattern containing %, ^, # or ( is reported as invalid, but the statement is still
    		// built with it.
    		if (pattern != null && (pattern.value.contains("%") || pattern.value.contains("^") || pattern.value.contains("#") || pattern.value.contains("("))) {
    			error(ctx.showStmtIdentifier(), "invalid.like.pattern", pattern.value);
    		}
    		    		
			setAst(ctx, new ShowMetaStatement(pt(ctx), ShowMetaStatement.Type.TABLES, db, null, pattern, null));
		} else if (ctx.KW_TABLE() != null && ctx.KW_EXTENDED() != null) {
			Identifier db = (Identifier) astOrNull(ctx.db_name);
			SyntaxTreeNodeList<PartitionExpression> partition = (SyntaxTreeNodeList<PartitionExpression>) astOrNull(ctx.partitionSpec());
    		StringLiteral pattern = (StringLiteral) ast(ctx.showStmtIdentifier());
    		TablePartition tp = null;
    		if (partition != null) {
    			// With a partition spec, the pattern is read as a literal table name in the given
    			// project, and the pattern is cleared. The statement then carries either a table
    			// partition or a pattern, never both.
    			tp = new TablePartition(pattern.pt, new TableNameRef(new QualifiedName(pattern.pt, db, new Identifier(pattern.pt, pattern.value))), partition);
    			pattern = null;
    		}
    		setAst(ctx, new ShowMetaStatement(pt(ctx), ShowMetaStatement.Type.TABLE_EXTENDED, db, tp, pattern, null));
		} else if (ctx.KW_VARIABLES() != null) {
    		StringLiteral pattern = (StringLiteral) astOrNull(ctx.showStmtIdentifier());
			setAst(ctx, new TableVariableStatement(pt(ctx), TableVariableStatement.Type.LIST, pattern));
		} else if (ctx.KW_FUNCTIONS() != null) {
			setAst(ctx, new ShowStatement(pt(ctx), ShowStatement.Type.FUNCTIONS, null, null, null, null));
			// The AST is set before the error, so SHOW FUNCTIONS LIKE yields a plain function
			// listing with the pattern dropped.
			if (ctx.KW_LIKE() != null) {
				error(ctx, "unsupported.show.statement", "SHOW FUNCTIONS LIKE", "LIST FUNCTIONS");	
			}
		} else if (ctx.KW_PARTITIONS() != null) {
			TableNameRef table = (TableNameRef) ast(ctx.tabName);
			SyntaxTreeNodeList<PartitionExpression> partitions = (SyntaxTreeNodeList<PartitionExpression>) astOrNull(ctx.partitionSpec());
			setAst(ctx, new ShowMetaStatement(pt(ctx), ShowMetaStatement.Type.PARTITIONS, null, new TablePartition(pt(ctx.tableName()), table, partitions), null, null));
		} else if (ctx.KW_P() != null) {
			try {
				SyntaxTreeNodeList<StringLiteral> dates = astOrNull(ctx.bareDate());
				// No dates leaves both bounds null, one date sets only the start, and a second
				// date sets the end.
				StringLiteral from = dates == null || dates.size() == 0 ? null : dates.get(0);
				StringLiteral to = dates != null && dates.size() >= 2 ? dates.get(1) : null;
				BigintLiteral number = getBigint(ctx.Number());
				setAst(ctx, new ShowStatement(pt(ctx), ShowStatement.Type.P, null, from, to, number));	
			} catch (NumberFormatException ex) {
				logger.log(new ParseError(pt(ctx), "invalid.format", "number", ctx.getText()));
			}
		} else if (ctx.KW_JOB() != null) {
			StringLiteral name = (StringLiteral) ast(ctx.stringLiteral());
			SyntaxTreeNodeList<StringLiteral> dates = astOrNull(ctx.bareDate());
			StringLiteral from = dates == null || dates.size() == 0 ? null : dates.get(0);
			StringLiteral to = dates != null && dates.size() >= 2 ? dates.get(1) : null;
			setAst(ctx, new ShowStatement(pt(ctx), ShowStatement.Type.JOB, name, from, to, null));	
		} else if (ctx.KW_FLAGS() != null) {
			setAst(ctx, new ShowStatement(pt(ctx), ShowStatement.Type.FLAGS));
		} else if (ctx.KW_CHANGELOGS() != null) {
			TableNameRef table = (TableNameRef) ast(ctx.tableName());
			SyntaxTreeNodeList<PartitionExpression> partitions = (SyntaxTreeNodeList<PartitionExpression>) astOrNull(ctx.partitionSpec());
			Identifier logId = null;
			String log = ctx.Number() == null ? null : ctx.Number().getText();
			if (log != null) {
				// Same digit-only rule for the log id as in DESC CHANGELOGS: on a bad character,
				// no AST is set.
				for (char c : log.toCharArray()) {
					if (c < '0' || c > '9') {
						error(ctx.Number().getSymbol(), "invalid.format", "LogId", log);
						return;
					}
				}
				logId = new Identifier(pt(ctx.Number().getSymbol()), log);
			}
			setAst(ctx, new ShowMetaStatement(pt(ctx), ShowMetaStatement.Type.CHANGELOGS, null, new TablePartition(table.pt, table, partitions), null, logId));
		} else if (ctx.KW_RECYCLEBIN() != null) {
			Identifier project = (Identifier) astOrNull(ctx.db_name);
			setAst(ctx, new ShowMetaStatement(pt(ctx), ShowMetaStatement.Type.RECYCLEBIN, project, null, null, null));
		}
		else if (ctx.KW_CREATE() != null) {
			TableNameRef tableName = ast(ctx.tabName);
			setAst(ctx, new ShowCreateTableStatement(pt(ctx), tableName));
		} else {
			// The message names the second token and, when present, the third; otherwise that slot
			// is empty.
			unsupported(ctx, String.format("SHOW %s %s", ((ParseTree) ctx.children.get(1)).getText(), ctx.children.size() > 2 ? ((ParseTree) ctx.children.get(2)).getText() : ""));
    	} 
	}


    /**
     * Exits a parse tree produced by {@code listStatement}.
     *
     * @param ctx the parse tree
     */
    @Override
    public void exitListStatement(OdpsParser.ListStatementContext ctx) {
    	if (ctx.KW_ACCOUNTPROVIDERS() != null) {
        	setAst(ctx, new AccountProviderStatement(pt(ctx), AccountProviderStatement.Type.LIST, null));
  		} else if (ctx.KW_TEMPORARY() != null) {
            setAst(ctx, new ListStatement(pt(ctx), ListStatement.Type.TEMPORARY_OUTPUT));
		} else {
			// The list type is the second token upper-cased, so "LIST resources" maps to
			// RESOURCES. Text matching no enum constant makes valueOf throw
			// IllegalArgumentException.
			setAst(ctx, new ListStatement(pt(ctx), ListStatement.Type.valueOf(((ParseTree) ctx.children.get(1)).getText().toUpperCase())));
		}
    }

    @Override
	public void exitBareDate(OdpsParser.BareDateContext ctx) {
		StringLiteral dateStr = (StringLiteral)astOrNull(ctx.stringLiteral());
		if (dateStr == null) {
			// An unquoted date is kept as its raw token text.
			dateStr = new StringLiteral(pt(ctx), ctx.getText());
		}
		setAst(ctx, dateStr);
	}

	@Override
	public void exitShowStmtIdentifier(OdpsParser.ShowStmtIdentifierContext ctx) {
		if (ctx.StringLiteral() != null) {
			setAst(ctx, new StringLiteral(pt(ctx), fromLiteralString(ctx.StringLiteral())));
		} else {
			Identifier id = (Identifier) ast(ctx.identifier());
			// An identifier is turned into a string literal, so SHOW patterns always reach callers
			// as StringLiteral.
			setAst(ctx, new StringLiteral(id.parseTreeInfo(), id.toString()));
		}
	}

	/**
     * Exits a parse tree produced by {@code metastoreCheck}.
     *
     * @param ctx the parse tree
     */
    @Override
    public void exitMetastoreCheck(OdpsParser.MetastoreCheckContext ctx) {
    	TableNameRef table = (TableNameRef) astOrNull(ctx.tableName());
    	SyntaxTreeNodeList<SyntaxTreeNodeList<PartitionExpression>> partitionSpecs = astOrNull(ctx.partitionSpec());
    	setAst(ctx, new MetaStoreCheckStatement(pt(ctx), ctx.KW_REPAIR() != null, table, partitionSpecs));
    }

    @Override
    public void exitCreateSqlFunctionStatement(OdpsParser.CreateSqlFunctionStatementContext ctx) {
    	boolean replace = ctx.orReplace() != null;
        boolean ifNotExists = ctx.ifNotExists() != null;
    	TableNameRef name = (TableNameRef) ast(ctx.name);
    	SyntaxTreeNodeList<ParameterDefinition> params = ast(ctx.param);
    	Variable retVar = (Variable) astOrNull(ctx.retvar);
    	TypeDeclaration retType = (TypeDeclaration) astOrNull(ctx.retType);
        FunctionDefinition funDef = getFunDef(pt(ctx), name.getName(), params, null, retVar, retType, (CompoundStatement) astOrNull(ctx.funBody), (Expression) astOrNull(ctx.query, ctx.exp));
        // The text is cut from the raw input stream between the first and last token, so original
        // spacing, case and comments are kept exactly as written rather than rebuilt from the
        // tree.
        String queryText = ctx.start.getInputStream().getText(new Interval(ctx.start.getStartIndex(), ctx.stop.getStopIndex()));
		StringLiteral comments= astOfComment(ctx.tableComment());

    	SyntaxTreeNodeList<StringLiteral> resources = (SyntaxTreeNodeList<StringLiteral>) astOrNull(ctx.res);
    	CreateViewStatement ast = new CreateViewStatement(pt(ctx), replace, ifNotExists, name, null, comments, null, queryText, funDef, resources, false);
    	setAst(ctx, ast);
    }

	private FunctionDefinition getFunDef(ParseTreeInfo pt, QualifiedName name, SyntaxTreeNodeList<ParameterDefinition> params, SyntaxTreeNodeList<NameType> columns,
			Variable retVar, TypeDeclaration retType, CompoundStatement compoundBody, Expression expBody) {
		if (retVar == null) {
			// When no return variable is declared, it defaults to "@" plus the function name, so
			// function f returns through "@f".
			retVar = new Variable(name.pt, "@"+name.getName(), false);
		}
		// A column list replaces any declared return type with a table type built from those
		// columns.
		if (columns != null) {
			retType = new TableTypeDeclaration(columns.pt, columns);
		}
		CompoundStatement body = compoundBody;
		// An expression body becomes a one-statement block that assigns the expression to the
		// return variable. When both an expression and a compound body are given, the expression
		// wins.
		if (expBody != null) {
			AssignmentStatement assignStmt = new AssignmentStatement(retVar, null, expBody);
			body = new CompoundStatement(expBody.pt, new SyntaxTreeNodeList<Statement>(assignStmt));
		}
		FunctionDefinition funDef = new FunctionDefinition(pt, TreeExt.<QualifiedName>clone(name), params, retVar, retType, body);
		return funDef;
	}

    /**
     * Exits a parse tree produced by {@code createViewStatement}.
     *
     * @param ctx the parse tree
     */
    @Override 
    public void exitCreateViewStatement(OdpsParser.CreateViewStatementContext ctx) {
	    // A partitioned view is only a warning in Hive-compatible mode and an error otherwise.
	    if (ctx.viewPartition() != null) {
	        if (hiveCompatible){
	            unsupportedWarning(ctx, "CREATE VIEW xxx PARTITIONED ON ...");
            }else{
                unsupported(ctx, "CREATE VIEW xxx PARTITIONED ON ...");
            }
        }
        boolean replace = ctx.orReplace() != null;
        boolean ifNotExists = ctx.ifNotExists() != null;
    	TableNameRef name = (TableNameRef) ast(ctx.name);
    	SyntaxTreeNodeList<ParameterDefinition> params = (SyntaxTreeNodeList<ParameterDefinition>) astOrNull(ctx.param);
    	SyntaxTreeNodeList<NameType> columns = (SyntaxTreeNodeList<NameType>) astOrNull(ctx.columnNameCommentList());
    	Variable retVar = (Variable) astOrNull(ctx.retvar);
    	TypeDeclaration retType = (TypeDeclaration) astOrNull(ctx.retType);
        FunctionDefinition funDef = getFunDef(pt(ctx), name.getName(), params, columns, retVar, retType, (CompoundStatement) astOrNull(ctx.funBody), (Expression) astOrNull(ctx.query));
		StringLiteral comments = astOfComment(ctx.tableComment());
    	SyntaxTreeNodeList<StringLiteral> resources = (SyntaxTreeNodeList<StringLiteral>) astOrNull(ctx.res);
    	SyntaxTreeNodeList<KeyValueProperty> tblProperties = (SyntaxTreeNodeList<KeyValueProperty>) astOrNull(ctx.prop);    	
	    	if (tblProperties != null) {
				checkTableProperties(tblProperties);
			}
    	// A view with neither parameters nor a function body is a plain view. It stores only the
    	// text of its query, while function-style views store the whole statement text.
    	boolean isPlainOldView = ctx.param == null && ctx.funBody == null;
    	ParserRuleContext queryTextCtx = isPlainOldView ? ctx.query : ctx;
        String queryText = ctx.start.getInputStream().getText(new Interval(queryTextCtx.start.getStartIndex(), queryTextCtx.stop.getStopIndex()));
    		CreateViewStatement ast = new CreateViewStatement(pt(ctx), replace, ifNotExists, name, columns, comments, tblProperties, queryText, funDef, resources, isPlainOldView);
    	    setAst(ctx, ast);
    }
    
    
    /**
     * Exits a parse tree produced by {@link OdpsParser#viewResource}.
     * @param ctx the parse tree
     */
    @Override 
    public void exitViewResource(OdpsParser.ViewResourceContext ctx) {
        setAst(ctx, ast(ctx.res));
    }
    

    /**
     * Validates CREATE VIEW properties: the key whitelist, cache settings, the allowed strategy
     * words, and the boolean auto.purge.
     */
    void checkTableProperties(SyntaxTreeNodeList<KeyValueProperty> tableProperties) {
		for (KeyValueProperty property : tableProperties) {
			String key = ((StringLiteral) property.getKey()).value();
			// The key whitelist applies only outside Hive-compatible mode. The first rejected key
			// or strategy value stops checking of the remaining properties.
			if(!hiveCompatible && !checkTablePropertyWhiteList(key)) {
				error(property.getKey(), "unsupported.tblproperty", property.getKey());
				return;
			}

			StringLiteral value = (StringLiteral) property.getValue();
			checkCacheProperties(key, value);

			if (key.equals("compressionstrategy")) {
				if (value == null
						|| !(value.value().equalsIgnoreCase("normal")
								|| value.value().equalsIgnoreCase("high")
								|| value.value().equalsIgnoreCase("extreme")
								|| value.value().equalsIgnoreCase("none")
								|| value.value()
										.equalsIgnoreCase("legacy"))) {
					error(property,
							"unsupported.tblproperty.compression.strategy",
							key);
					return;
				}
			} else if (key.equals("storagestrategy")) {
				if (value == null
						|| !(value.value().equalsIgnoreCase("normal")
								|| value.value().equalsIgnoreCase("hot")
								|| value.value().equalsIgnoreCase("cold")
								|| value.value().equalsIgnoreCase("freeze")
								|| value.value()
										.equalsIgnoreCase("none"))) {
					error(property, "unsupported.tblproperty.storage.strategy",
							key);
					return;
				}
			} else if (key.equals("auto.purge")) {
				// Unlike the strategy values, auto.purge is compared case-sensitively, so "TRUE"
				// is rejected. This check does not stop the loop.
				if(value == null || (!value.value().equals("true") && !value.value().equals("false"))) {
					error(property, "invalid.format", "BOOLEAN", key);
				}
			}
		}
	}

	/**
	 * The match is case-sensitive. Most keys must match exactly, but the federation and "mcfed."
	 * families are accepted by prefix.
	 */
	static boolean checkTablePropertyWhiteList(String key) {
		return key.equals("comment")
				|| key.equals("lifecycle")
				|| key.equals("changelogs")
				|| key.equals("auto.purge")
				|| key.equals("compressionstrategy")
				|| key.equals("storagestrategy")
				|| key.startsWith("odps.federation.jdbc.")
				|| key.startsWith("odps.federation.hbase.")
				|| key.startsWith("mcfed.")
				|| key.equals("cache")
				|| key.equals("cache_expiration");
	}

	/**
     * Exits a parse tree produced by {@link OdpsParser#tablePropertiesPrefixed}.
     * @param ctx the parse tree
     */
    @Override 
    public void exitTablePropertiesPrefixed(OdpsParser.TablePropertiesPrefixedContext ctx) {
    	SyntaxTreeNodeList<KeyValueProperty> properties = ast(ctx.tableProperties());
    		if (properties != null) {
    			setAst(ctx, properties);
    		}
    }
    
    
    /**
     * Exits a parse tree produced by {@link OdpsParser#tableProperties}.
     * @param ctx the parse tree
     */
    @Override 
    public void exitTableProperties(OdpsParser.TablePropertiesContext ctx) {
    	SyntaxTreeNodeList<KeyValueProperty> properties = ast(ctx.tablePropertiesList());
    	if (properties != null) {
    		setAst(ctx, properties);    		
    	}
    }

    /**
     * Exits a parse tree produced by {@link OdpsParser#tablePropertiesList}.
     * @param ctx the parse tree
     */
    @Override 
    public void exitTablePropertiesList(OdpsParser.TablePropertiesListContext ctx) {
    	SyntaxTreeNodeList<KeyValueProperty> properties = ast(ctx.keyValueProperty());
    	// An empty list leaves this node without an AST. The null checks in tableProperties and
    	// tablePropertiesPrefixed then leave those nodes unset too.
    	if (properties != null && !properties.isEmpty()) {
    		setAst(ctx, properties);    		
    	}
    }
    
    /**
	 * Exits a parse tree produced by {@link OdpsParser#privilegeProperties}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	@Override
	public void exitPrivilegeProperties(OdpsParser.PrivilegePropertiesContext ctx) {
		setAst(ctx, ast(ctx.keyValueProperty()));
	}

    /**
     * Exits a parse tree produced by {@link OdpsParser#keyValueProperty}.
     * @param ctx the parse tree
     */
    @Override 
    public void exitKeyValueProperty(OdpsParser.KeyValuePropertyContext ctx) {
    	StringLiteral key = new StringLiteral(pt(ctx.key), fromLiteralString(ctx.key));
    	StringLiteral value = new StringLiteral(pt(ctx.value), fromLiteralString(ctx.value));
    	// A value longer than 10240 characters is reported, but the property is still built so
    	// parsing continues.
    	if (value.value().length() > 10240) {
    		error(ctx, "parameter.value.too.long", 10240);
    	}
    	setAst(ctx, new KeyValueProperty(pt(ctx), key, value));
    }

    /**
     * Exits a parse tree produced by {@link OdpsParser#keyProperty}.
     * @param ctx the parse tree
     */
    @Override 
    public void exitKeyProperty(OdpsParser.KeyPropertyContext ctx) {
    	// In TBLPROPERTIES, a key must have a value. Key-only entries are allowed only in
    	// privilege properties below.
    	unsupported(ctx, "TBLPROPERTIES Key without Value");
    }

	/**
	 * Exits a parse tree produced by {@link OdpsParser#keyPrivProperty}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	@Override
	public void exitKeyPrivProperty(OdpsParser.KeyPrivPropertyContext ctx) {
		// A privilege property may be a bare key, which is stored with a null value.
		setAst(ctx, new KeyValueProperty(pt(ctx), (StringLiteral) ast(ctx.key),
				null));
	}

	/**
	 * Exits a parse tree produced by
	 * {@link OdpsParser#privilegePropertieKeys}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	@Override
	public void exitPrivilegePropertieKeys(OdpsParser.PrivilegePropertieKeysContext ctx) {
		setAst(ctx, ast(ctx.keyPrivProperty()));
	}

    /**
     * Exits a parse tree produced by {@code dropViewStatement}.
     *
     * @param ctx the parse tree
     */
    @Override 
    public void exitDropViewStatement(OdpsParser.DropViewStatementContext ctx) {
        boolean checkExists = ctx.ifExists() != null;
    	TableNameRef tableName = (TableNameRef) ast(ctx.name);
    	// Only the qualified name reaches the statement; the parse position of the name reference
    	// is not kept.
    	setAst(ctx, new DropViewStatement(pt(ctx), tableName.getName(), checkExists));
    }
    
    /**
     * Exits a parse tree produced by {@link OdpsParser#columnNameCommentList}.
     * @param ctx the parse tree
     */
    @Override 
    public void exitColumnNameCommentList(OdpsParser.ColumnNameCommentListContext ctx) {
    	setAst(ctx, ast(ctx.columnNameComment()));
    }

}
