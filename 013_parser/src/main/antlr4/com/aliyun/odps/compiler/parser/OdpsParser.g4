parser grammar OdpsParser;

options { tokenVocab=OdpsLexer; contextSuperClass=OdpsParserRuleContext; }

// ---------------------------------------------------------------- script and statements
script
    : stmt+=statement* EOF
    ;

statement
    : funDef=functionDefinition
    | explainStatement SEMICOLON
    | execStatement SEMICOLON
    | setStatement SEMICOLON
    | setProjectStatement
    | ifStatement
    | loopStatement
    | compoundStatement
    | emptyStatement
    ;

emptyStatement : SEMICOLON ;

compoundStatement : KW_BEGIN statement* KW_END ;

ifStatement
    : KW_IF exp=expression trueStatement=statement (KW_ELSE falseStatement=statement)?
    ;

loopStatement
    : KW_LOOP var=variableName KW_FROM from=mathExpression KW_TO to=mathExpression KW_DO stmt=statement
    ;

functionDefinition
    : KW_FUNCTION name=functionIdentifier param=functionParameters
      ((KW_RETURN | KW_RETURNS) retvar=variableName retType=parameterTypeDeclaration)?
      (KW_AS (funBody=compoundStatement | queryExp=queryExpressionWithCTE SEMICOLON | expr=expression SEMICOLON))
    ;

functionParameters
    : LPAREN (param+=parameterDefinition (COMMA param+=parameterDefinition)*)? RPAREN
    ;

parameterDefinition
    : var=variableName decl=parameterTypeDeclaration (EQUAL init=expression)? (KW_COMMENT comment=stringLiteral)?
    ;

parameterTypeDeclaration
    : singleType=type
    | funType=functionTypeDeclaration
    | KW_TABLE LPAREN (columnsType=parameterColumnNameTypeList)? (COMMA? STAR)? RPAREN
    | var=varSizeParam
    ;

functionTypeDeclaration
    : KW_FUNCTION LPAREN (argType=parameterTypeDeclarationList)? RPAREN (KW_RETURN | KW_RETURNS) ret=parameterTypeDeclaration
    ;

parameterTypeDeclarationList
    : parameterTypeDeclaration (COMMA parameterTypeDeclaration)*
    ;

parameterColumnNameTypeList
    : parameterColumnNameType (COMMA parameterColumnNameType)*
    ;

parameterColumnNameType
    : colName=identifier t=colType n+=constraints* (KW_COMMENT comment=stringLiteral)?
    ;

varSizeParam : any=anyType ELLIPSIS ;

typeDeclaration
    : singleType=type
    | KW_TABLE LPAREN columnsType=columnNameTypeList RPAREN
    ;

explainStatement
    : KW_EXPLAIN (option=explainOption)? KW_REWRITE? execStatement
    ;

explainOption : KW_EXTENDED | KW_FORMATTED | KW_DEPENDENCY | KW_AUTHORIZATION ;

execStatement
    : queryStatement
    | loadStatement
    | exportStatement
    | importStatement
    | ddlStatement
    | deleteStatement
    | updateStatement
    | assignStatement
    | readStatement
    | undoStatement
    | redoStatement
    | purgeStatement
    | authorizationStatement
    | statisticStatement
    | resourceManagement
    | instanceManagement
    ;

assignStatement
    : var=variableName (decl=typeDeclaration)?
      (ASSIGN | EQUAL) (cache=KW_CACHE (KW_WITH cacheprops=tableProperties)? KW_ON)? (exp=expression | queryExp=queryExpressionWithCTE)
    ;

setStatement
    : KW_SET
      ( KW_PROJECTPROTECTION EQUAL (KW_TRUE | KW_FALSE) (KW_WITH KW_EXCEPTION filePath)?
      | KW_LABEL (label | cat=identifier) (min=MINUS (num=Number)?)?
        KW_TO (KW_USER p=principalName | KW_TABLE t=identifier (LPAREN cols=columnNameList RPAREN)?)
      | KW_SKEWINFO skewInfo=skewInfoVal
      | key=anythingButEqualOrSemi EQUAL (val+=anythingButSemi)*
      )
    ;

anythingButEqualOrSemi : (~(EQUAL | SEMICOLON))+ ;
anythingButSemi : ~SEMICOLON ;

setProjectStatement
    : KW_SETPROJECT key=identifier (EQUAL expression)? SEMICOLON
    ;

skewInfoVal
    : skewSource=tableName COLON LPAREN key=columnNameList RPAREN LSQUARE
      (LPAREN expressionList RPAREN (COMMA LPAREN expressionList RPAREN)* | expressionList) RSQUARE
    ;

// ---------------------------------------------------------------- load / export / import / misc
loadStatement
    : KW_LOAD KW_DATA (islocal=KW_LOCAL)? KW_INPATH (path=stringLiteral) (isoverwrite=KW_OVERWRITE)? KW_INTO KW_TABLE tableOrPartition
    ;

exportStatement
    : KW_EXPORT KW_TABLE (tab=tableOrPartition) (to=KW_TO StringLiteral replicationClause?)?
    ;

importStatement
    : KW_IMPORT (KW_EXTERNAL? KW_TABLE tableOrPartition)? KW_FROM StringLiteral tableLocation?
    ;

replicationClause : KW_FOR KW_METADATA? KW_REPLICATION LPAREN StringLiteral RPAREN ;

readStatement
    : KW_READ tableName (LPAREN columnNameList RPAREN)? (partitionSpec)? Number?
    ;

undoStatement : KW_UNDO KW_TABLE tableName (partitionSpec)? KW_TO Number ;
redoStatement : KW_REDO KW_TABLE tableName (partitionSpec)? KW_TO Number ;

purgeStatement
    : KW_PURGE (KW_TABLE t=tableName | KW_ALL | KW_TEMPORARY KW_OUTPUT instanceId)
    ;

deleteStatement : KW_DELETE KW_FROM tableName (partitionSpec)? whereClause? ;

updateStatement : KW_UPDATE tableName (partitionSpec)? setColumnsClause whereClause? ;

setColumnsClause : KW_SET columnAssignmentClause (COMMA columnAssignmentClause)* ;

columnAssignmentClause : tableOrColumn EQUAL expression ;

instanceManagement : instanceStatus | killInstance ;
instanceStatus : KW_STATUS instanceId ;
killInstance : KW_KILL instanceId ;
instanceId : Identifier | Number ;

resourceManagement : addResource | dropResource | getResource | dropOfflineModel ;

addResource
    : KW_ADD resourceType filePath (partitionSpec)? (KW_AS identifier)? (KW_COMMENT stringLiteral)? optionsSpec?
    | KW_ADD KW_TABLE tableName (partitionSpec)? (KW_AS identifier)? (KW_COMMENT stringLiteral)? optionsSpec?
    ;

optionsSpec : MINUS Identifier # Options ;

dropResource : KW_DROP KW_RESOURCE resourceId ;
getResource : KW_GET KW_RESOURCE (identifier COLON)? resourceId filePath ;
dropOfflineModel : KW_DROP KW_OFFLINEMODEL ifExists? identifier ;

resourceId : identifier (DOT identifier)* ;
resourceType : KW_FILE | KW_ARCHIVE | KW_JAR | KW_PY | KW_TABLE | KW_VOLUMEFILE | KW_VOLUMEARCHIVE ;
filePath : stringLiteral | (~(SEMICOLON | KW_AS | KW_PARTITION | KW_COMMENT | MINUS))+ ;

// ---------------------------------------------------------------- statistics
statisticStatement
    : addRemoveStatisticStatement
    | showStatisticStatement
    | showStatisticListStatement
    | countTableStatement
    | analyzeStatement
    ;

addRemoveStatisticStatement
    : (KW_ADD | KW_REMOVE) KW_STATISTIC tab=tableName info=statisticInfo
    ;

statisticInfo
    : sName=statisticName (identifier | expression)?
    ;

statisticName : identifier ;

showStatisticStatement
    : KW_SHOW KW_STATISTIC tableName (partitionSpec)? (KW_COLUMNS (LPAREN columnNameList RPAREN)?)?
    ;

showStatisticListStatement : KW_SHOW KW_STATISTIC_LIST tableName? ;

countTableStatement : KW_COUNT tableName (partitionSpec)? ;

analyzeStatement
    : KW_ANALYZE KW_TABLE (parttype=tableOrPartition) KW_COMPUTE KW_STATISTICS
      ( KW_NOSCAN | KW_PARTIALSCAN
      | forColumns=KW_FOR KW_COLUMNS (statsColumnName=columnNameList)?
      | KW_FOR KW_COLUMNS KW_GROUPS cols=columnNameOrList)?
    | KW_ANALYZE KW_TABLE parttype=tableOrPartition del=KW_DELETE KW_STATISTICS
    ;

// ---------------------------------------------------------------- queries
queryStatement
    : (w=withClause)? (s=selectQueryStatement | f=fromStatement | i=insertStatement)
    ;

insertStatementWithCTE
    : (w=withClause)? i=insertStatement
    ;

queryExpressionWithCTE
    : (w=withClause)? exp=queryExpression
    ;

withClause
    : KW_WITH branches+=cteStatement (COMMA branches+=cteStatement)*
    ;

cteStatement
    : id=identifier (param=functionParameters ((KW_RETURN | KW_RETURNS) retvar=variableName retType=parameterTypeDeclaration)?)?
      (LPAREN cols=columnNameTypeList RPAREN)?
      KW_AS (LPAREN queryExp=queryExpression RPAREN | cpd=compoundStatement | exp=expression)
    ;

selectQueryStatement
    : (s=selectQueryExpression | LPAREN q=queryExpression RPAREN) (rhs+=setRHS)*
    ;

fromStatement
    : f=fromClause ( rest=fromRest (rhs+=setRHS)* | (branch+=multiInsertBranch)+ )
    ;

insertStatement
    : i=insertClause (q=queryExpression | v=valuesClause)
    ;

multiInsertBranch
    : i=insertClause m=multiInsertSelect
    ;

multiInsertSelect
    : (f=multiInsertFromRest | LPAREN m=multiInsertSelect RPAREN) (rhs+=multiInsertSetRHS)*
    ;

multiInsertSetRHS
    : op=setOperator operand=multiInsertSetOperationFactor
    ;

multiInsertSetOperationFactor
    : f=multiInsertFromRest
    | LPAREN m=multiInsertSelect RPAREN
    ;

multiInsertFromRest
    : s=selectClause (lv=lateralView)? pre=preSelectClauses post=postSelectClauses
    ;

queryExpression
    : (s=simpleQueryExpression | LPAREN q=queryExpression RPAREN) (rhs+=setRHS)*
    ;

setRHS
    : op=setOperator operand=setOperationFactor
    ;

setOperationFactor
    : s=simpleQueryExpression
    | LPAREN q=queryExpression RPAREN
    ;

setOperator
    : KW_UNION (all=KW_ALL | KW_DISTINCT)?
    | intersect=KW_INTERSECT (all=KW_ALL | KW_DISTINCT)?
    | minus=(KW_MINUS | KW_EXCEPT) (all=KW_ALL | KW_DISTINCT)?
    ;

simpleQueryExpression
    : s=selectQueryExpression
    | f=fromQueryExpression
    ;

selectQueryExpression
    : s=selectClause rest=selectRest
    ;

selectRest
    : (f=fromClause (lv=lateralView)?)? pre=preSelectClauses post=postSelectClauses
    ;

fromQueryExpression
    : f=fromClause rest=fromRest
    ;

fromRest
    : s=selectClause pre=preSelectClauses post=postSelectClauses
    ;

preSelectClauses
    : (w=whereClause)? (g=groupByClause)? (h=havingClause)? (win=window_clause)?
    ;

postSelectClauses
    : (o=orderByClause)? (c=clusterByClause)? (d=distributeByClause)? (sort=sortByClause)? (l=limitClause)?
    ;

partitionedTableFunction
    : name=identifier LPAREN KW_ON partitionTableFunctionSource (p=partitioningSpec)?
      (Identifier LPAREN expression RPAREN (COMMA Identifier LPAREN expression RPAREN)*)? RPAREN (alias=identifier)?
    ;

partitionTableFunctionSource
    : subQuerySource
    | tableSource
    | partitionedTableFunction
    ;

selectClause
    : KW_SELECT hintClause? (KW_ALL | dist=KW_DISTINCT)? selectList
    | trfm=selectTrfmClause
    | trfmc=trfmClause
    ;

selectList
    : selectItem (COMMA selectItem)*
    ;

selectItem
    : tableAllColumns
    | expression (KW_AS? alias=columnNameOrList)?
    ;

aliasList
    : ids+=identifier (COMMA ids+=identifier)*
    ;

selectExpression
    : wildcardCol=tableAllColumns
    | exp=expression
    ;

selectExpressionList
    : selectExpression (COMMA selectExpression)*
    ;

tableAllColumns
    : STAR
    | table=identifier DOT STAR
    ;

selectTrfmClause
    : KW_SELECT KW_TRANSFORM LPAREN exprs=selectExpressionList RPAREN
      (inSerde=tableRowFormat)? inRec=recordWriter
      KW_USING using=stringLiteral (KW_RESOURCES res=resourceList)?
      (KW_AS (LPAREN (aliases=aliasList | columnNameTypeList) RPAREN | aliases=aliasList | columnNameTypeList))?
      (outSerde=tableRowFormat)? outRec=recordReader
    ;

trfmClause
    : (KW_MAP | KW_REDUCE) exprs=selectExpressionList
      (inSerde=tableRowFormat)? inRec=recordWriter
      KW_USING using=stringLiteral (KW_RESOURCES res=resourceList)?
      (KW_AS (LPAREN (aliases=aliasList | columnNameTypeList) RPAREN | aliases=aliasList | columnNameTypeList))?
      (outSerde=tableRowFormat)? outRec=recordReader
    ;

recordReader : (KW_RECORDREADER reader=stringLiteral)? ;
recordWriter : (KW_RECORDWRITER writer=stringLiteral)? ;

rowFormat
    : rowFormatSerde
    | rowFormatDelimited
    ;

hintClause
    : HINT_START hintList HINT_END
    ;

hintList : hintItem (COMMA hintItem)* ;

hintItem
    : mapjoin=mapJoinHint
    | selectivity=selectivityHint
    | hintName (LPAREN hintArgs RPAREN)?
    ;

mapJoinHint : KW_MAPJOIN LPAREN hintArgs RPAREN ;

selectivityHint : name=(KW_SELECTIVITY | KW_SKEWJOIN) LPAREN num=Number RPAREN ;

hintName : KW_STREAMTABLE | KW_HOLD_DDLTIME | KW_DISTMAPJOIN | identifier ;
hintArgs : hintArgName (COMMA hintArgName)* ;
hintArgName : identifier | Number ;

fromClause
    : KW_FROM hintClause? joinSource
    ;

joinSource
    : lhs=fromSource (rhs+=joinRHS)*
    | uniqueJoinToken uniqueJoinSource (COMMA uniqueJoinSource)+
    ;

joinRHS
    : (natural=KW_NATURAL)? joinType=joinToken joinTable=fromSource
      (KW_ON joinOn=expressionList | KW_USING LPAREN commonCols=columnNameList RPAREN)?
    | lv=lateralView (KW_ON joinOn=expressionList)?
    | KW_COMBINE joinType=joinToken cbn=functionIdentifier LPAREN (exprs=expressionList)? RPAREN
      KW_AS tableAlias LPAREN alias=aliasList RPAREN
      (KW_WITH KW_UDFPROPERTIES LPAREN userDefinedJoinPropertiesList RPAREN)?
      (sort=sortByClause)?
    ;

userDefinedJoinPropertiesList
    : keyValueProperty (COMMA keyValueProperty)*
    ;

joinToken
    : COMMA
    | KW_JOIN
    | KW_INNER KW_JOIN
    | KW_CROSS KW_JOIN
    | KW_LEFT (semi=KW_SEMI | anti=KW_ANTI | KW_OUTER)? KW_JOIN
    | KW_RIGHT KW_OUTER? KW_JOIN
    | KW_FULL KW_OUTER? KW_JOIN
    ;

uniqueJoinToken : KW_UNIQUEJOIN ;
uniqueJoinSource : KW_PRESERVE? fromSource uniqueJoinExpr ;
uniqueJoinExpr : LPAREN expression (COMMA expression)* RPAREN ;

lateralView
    : KW_LATERAL KW_VIEW outer=KW_OUTER? function tableAlias (KW_AS identifier (COMMA identifier)*)?
    ;

tableAlias : identifier ;

fromSource
    : tf=tableFunctionSource
    | t=tableSource
    | sq=subQuerySource
    | vt=virtualTableSource
    | tv=tableVariableSource
    | LPAREN js=joinSource RPAREN
    ;

tableSource
    : tableName (ts=tableSample)?
      (KW_AS? alias=identifier | extra=availableSql11KeywordsForOdpsTableAlias)?
      (LPAREN col=columnNameList RPAREN)?
    ;

tableFunctionSource
    : fun=function (KW_AS? alias=identifier)?
    ;

tableVariableSource
    : var=variableName (KW_AS? alias=tableAliasWithCols)?
    ;

subQuerySource
    : subQuery=subQueryExpression KW_AS? alias=tableAliasWithCols
    ;

virtualTableSource
    : LPAREN values=valuesClause RPAREN KW_AS? tableDecl=tableAliasWithCols
    ;

tableAliasWithCols
    : table=identifier (LPAREN col=columnNameList RPAREN)?
    ;

tableSample
    : KW_TABLESAMPLE LPAREN (tableBucketSample | splitSample) RPAREN
    ;

tableBucketSample
    : KW_BUCKET Number KW_OUT KW_OF Number (KW_ON expression (COMMA expression)*)?
    ;

splitSample
    : Number (KW_PERCENT | KW_ROWS)
    | ByteLengthLiteral
    ;

valuesClause
    : KW_VALUES values=valuesTableConstructor
    ;

valuesTableConstructor
    : rows+=valueRowConstructor (COMMA rows+=valueRowConstructor)*
    ;

valueRowConstructor
    : LPAREN cols+=mathExpression (COMMA cols+=mathExpression)* RPAREN
    ;

insertClause
    : KW_INSERT KW_OVERWRITE dest=destination (ine=ifNotExists)?
    | KW_INSERT KW_INTO KW_TABLE? intoTable=insertTarget (LPAREN targetCols=columnNameList RPAREN)?
    ;

insertTarget
    : table=tableName (partitions=partitionSpec)?
    ;

destination
    : KW_LOCAL? KW_DIRECTORY StringLiteral tableRowFormat? tableFileFormat?
    | KW_TABLE table=tableOrPartition
    ;

whereClause : KW_WHERE expression ;

groupByClause
    : KW_GROUP KW_BY
      ( gpexp+=expressionTypeGroupingSet (COMMA gpexp+=expressionTypeGroupingSet)*
      | exp=expressionsNotInParenthese
        ((rollup=KW_WITH KW_ROLLUP) | (cube=KW_WITH KW_CUBE))?
        (sets=KW_GROUPING KW_SETS LPAREN groupingSetExpression (COMMA groupingSetExpression)* RPAREN)?
      )
    ;

expressionTypeGroupingSet
    : (KW_ROLLUP | KW_CUBE) groupingSetExpressionMultiple
    ;

groupingSetExpression
    : groupingSetExpressionMultiple
    | groupingExpressionSingle
    ;

groupingSetExpressionMultiple
    : LPAREN expression? (COMMA expression)* RPAREN
    ;

groupingExpressionSingle : expression ;

havingClause : KW_HAVING havingCondition ;
havingCondition : expression ;

orderByClause
    : KW_ORDER KW_BY exp+=columnRefOrder (COMMA exp+=columnRefOrder)*
    ;

clusterByClause
    : KW_CLUSTER KW_BY (expsParen=expressionsInParenthese | expsNoParen=expressionsNotInParenthese)
    ;

distributeByClause
    : KW_DISTRIBUTE KW_BY (expsParen=expressionsInParenthese | expsNoParen=expressionsNotInParenthese)
    ;

partitionByClause
    : KW_PARTITION KW_BY (expsParen=expressionsInParenthese | expsNoParen=expressionsNotInParenthese)
    ;

sortByClause
    : KW_SORT KW_BY (expsParen=columnRefOrderInParenthese | expsNoParen=columnRefOrderNotInParenthese)
    ;

columnRefOrderInParenthese : LPAREN columnRefOrderNotInParenthese RPAREN ;
columnRefOrderNotInParenthese : columnRefOrder (COMMA columnRefOrder)* ;

columnRefOrder
    : expression (KW_ASC | desc=KW_DESC)? (KW_NULLS (first=KW_FIRST | last=KW_LAST))?
    ;

limitClause
    : KW_LIMIT (offset=mathExpression COMMA)? exp=mathExpression
    | KW_LIMIT exp=mathExpression KW_OFFSET offset=mathExpression
    ;

window_clause
    : KW_WINDOW winDef+=window_defn (COMMA winDef+=window_defn)*
    ;

window_defn
    : name=identifier KW_AS spec=window_specification
    ;

window_specification
    : id=identifier
    | LPAREN (id=identifier)? (p=partitioningSpec)? (w=window_frame)? RPAREN
    ;

partitioningSpec
    : p=partitionByClause (o=orderByClause)?
    | o=orderByClause
    | d=distributeByClause (s=sortByClause)?
    | s=sortByClause
    | c=clusterByClause
    ;

window_frame
    : rows=window_range_expression
    | range=window_value_expression
    ;

window_range_expression
    : KW_ROWS b=window_frame_start_boundary
    | KW_ROWS KW_BETWEEN s=window_frame_boundary KW_AND end=window_frame_boundary
    ;

window_value_expression
    : KW_RANGE window_frame_start_boundary
    | KW_RANGE KW_BETWEEN window_frame_boundary KW_AND window_frame_boundary
    ;

window_frame_start_boundary
    : KW_UNBOUNDED KW_PRECEDING
    | KW_CURRENT KW_ROW
    | value=mathExpression KW_PRECEDING
    ;

window_frame_boundary
    : KW_UNBOUNDED d=(KW_PRECEDING | KW_FOLLOWING)
    | KW_CURRENT KW_ROW
    | value=mathExpression d=(KW_PRECEDING | KW_FOLLOWING)
    ;

// ---------------------------------------------------------------- expressions
expression
    : logicalExpression
    ;

expressionList : expression (COMMA expression)* ;

expressionsInParenthese : LPAREN expressionsNotInParenthese? RPAREN ;

expressionsNotInParenthese : expression (COMMA expression)* ;

logicalExpression
    : exp=notExpression
    | lhs=logicalExpression op=KW_AND rhs=logicalExpression
    | lhs=logicalExpression op=KW_OR rhs=logicalExpression
    ;

notExpression
    : op=KW_NOT operand=notExpression
    | exp=equalExpression
    ;

equalExpression
    : exp=mathExpression
    | lhs=equalExpression (not=KW_NOT)? op=(KW_LIKE | KW_RLIKE | KW_REGEXP) rhs=mathExpression
    | lhs=equalExpression op=(EQUAL | EQUAL_NS | NOTEQUAL | LESSTHANOREQUALTO | LESSTHAN | GREATERTHANOREQUALTO | GREATERTHAN) rhs=mathExpression
    | lhs=equalExpression KW_IS (not=KW_NOT)? op=KW_DISTINCT KW_FROM rhs=mathExpression
    | lhs=equalExpression in=inOperator
    | lhs=equalExpression between=betweenOperator
    ;

inOperator
    : (not=KW_NOT)? KW_IN (subQuery=subQueryExpression | exp=expressionsInParenthese)
    ;

betweenOperator
    : (not=KW_NOT)? KW_BETWEEN min=mathExpression KW_AND max=mathExpression
    ;

mathExpression
    : exp=unarySuffixExpression
    | lhs=mathExpression op=BITWISEXOR rhs=mathExpression
    | lhs=mathExpression op=(STAR | DIVIDE | MOD | DIV) rhs=mathExpression
    | lhs=mathExpression op=(PLUS | MINUS) rhs=mathExpression
    | lhs=mathExpression op=CONCATENATE rhs=mathExpression
    | lhs=mathExpression op=AMPERSAND rhs=mathExpression
    | lhs=mathExpression op=BITWISEOR rhs=mathExpression
    ;

unarySuffixExpression
    : operand=unarySuffixExpression op=isNullOperator
    | exp=unaryPrefixExpression
    ;

isNullOperator : KW_IS (not=KW_NOT)? KW_NULL ;

unaryPrefixExpression
    : op=(PLUS | MINUS | TILDE) operand=unaryPrefixExpression
    | exp=fieldExpression
    ;

fieldExpression
    : operand=fieldExpression method=methodAccessOperator
    | operand=fieldExpression member=memberAccessOperator
    | operand=fieldExpression ls=LSQUARE index=expression RSQUARE
    | exp=atomExpression
    ;

memberAccessOperator : DOT field=identifier ;

methodAccessOperator
    : DOT (LESSTHAN types+=anyType (COMMA types+=anyType)* GREATERTHAN)? field=identifier LPAREN (arguments=expressionList)? RPAREN
    ;

atomExpression
    : KW_NULL
    | con=constant
    | castExp=castExpression
    | caseExp=caseExpression
    | whenExp=whenExpression
    | newExp=newExpression
    | exists=existsExpression
    | subQuery=scalarSubQueryExpression
    | fun=function
    | varFun=variableCall
    | var=variableRef
    | col=tableOrColumnRef
    | LPAREN exp=expression RPAREN
    ;

variableRef : variableName ;

variableName : Variable ;

variableCall : variableName LPAREN expressionList? RPAREN ;

tableOrColumnRef : identifier ;

tableOrColumn : identifier ;

lambdaExpression
    : KW_FUNCTION p=functionParameters ((KW_RETURN | KW_RETURNS) retvar=variableName retType=parameterTypeDeclaration)?
      KW_AS (c=compoundStatement | LPAREN q=queryExpression RPAREN | e=expression)
    | p=functionParameters LAMBDA_ARROW e=expression
    ;

lambdaParameter : v=variableName (p=parameterTypeDeclaration)? ;

existsExpression : KW_EXISTS query=subQueryExpression ;

scalarSubQueryExpression : subQuery=subQueryExpression ;

subQueryExpression : LPAREN query=queryExpressionWithCTE RPAREN ;

newExpression
    : KW_NEW classNameWithPackage
      ( LPAREN (args=expressionList)? RPAREN
      | (arr+=LSQUARE RSQUARE)+ LCURLY (elem=expressionList)? RCURLY
      | (LSQUARE len=expressionList RSQUARE) (arr+=LSQUARE RSQUARE)*
      )
    ;

classNameWithPackage
    : (packages=classNameList DOT)? className=identifier (LESSTHAN types+=classNameOrArrayDecl (COMMA types+=classNameOrArrayDecl)* GREATERTHAN)?
    ;

classNameList : cn+=identifier (DOT cn+=identifier)* ;

classNameOrArrayDecl : classNameWithPackage (arr+=LSQUARE RSQUARE)* ;

castExpression
    : KW_CAST LPAREN exp=expression KW_AS typeDecl=parameterTypeDeclaration RPAREN
    ;

caseExpression
    : KW_CASE caseExp=expression
      (KW_WHEN whenExp+=expression KW_THEN thenExp+=expression)+
      (KW_ELSE elseExp=expression)? KW_END
    ;

whenExpression
    : KW_CASE
      (KW_WHEN whenExp+=expression KW_THEN thenExp+=expression)+
      (KW_ELSE elseExp=expression)? KW_END
    ;

function
    : bfs=builtinFunctionStructure
    | name=functionName LPAREN
      ( star=STAR
      | (distinct=KW_DISTINCT | KW_ALL)? (arg+=functionArgument (COMMA arg+=functionArgument)*)?
      ) RPAREN
      (KW_OVER ws=window_specification)?
    ;

functionArgument
    : s=selectExpression
    | l=lambdaExpression
    | f=funNameRef
    ;

funNameRef : KW_FUNCTION? (db=identifier COLON COLON)? fn=identifier ;

builtinFunctionStructure
    : KW_SUBSTRING LPAREN arg=expression KW_FROM st=Number (KW_FOR end=Number)? RPAREN
    | KW_EXTRACT LPAREN u=intervalQualifiersUnit KW_FROM arg=expression RPAREN
    ;

functionIdentifier
    : (db=identifier DOT)? fn=identifier
    | db=identifier COLON COLON fn=identifier
    ;

functionName : id=functionIdentifier | sql11ReservedKeywordsUsedAsCastFunctionName | KW_IF | KW_SUBSTRING | KW_MAP ;

constant
    : date=dateLiteral
    | datetime=dateTimeLiteral
    | timestamp=timestampLiteral
    | i=intervalLiteral
    | n=Number
    | bi=BigintLiteral
    | si=SmallintLiteral
    | ti=TinyintLiteral
    | df=DecimalLiteral
    | s=stringLiteral
    | cs=charSetStringLiteral
    | b=booleanValue
    ;

stringLiteral : StringLiteral+ ;

charSetStringLiteral : csName=CharSetName csLiteral=CharSetLiteral ;

booleanValue : KW_TRUE | KW_FALSE ;

dateLiteral : KW_DATE s=StringLiteral | KW_CURRENT_DATE ;

dateTimeLiteral : KW_DATETIME s=StringLiteral ;

timestampLiteral : KW_TIMESTAMP s=StringLiteral | KW_CURRENT_TIMESTAMP ;

intervalLiteral
    : KW_INTERVAL v=stringLiteral q=intervalQualifiers
    ;

intervalQualifiers
    : y2m=KW_YEAR KW_TO KW_MONTH
    | d2h=KW_DAY KW_TO KW_HOUR
    | d2m=KW_DAY KW_TO KW_MINUTE
    | d2s=KW_DAY KW_TO KW_SECOND
    | h2m=KW_HOUR KW_TO KW_MINUTE
    | h2s=KW_HOUR KW_TO KW_SECOND
    | m2s=KW_MINUTE KW_TO KW_SECOND
    | u=intervalQualifiersUnit (p=intervalQualifierPrecision)?
    ;

intervalQualifiersUnit
    : y=(KW_YEAR | KW_YEARS)
    | M=(KW_MONTH | KW_MONTHS)
    | d=(KW_DAY | KW_DAYS)
    | h=(KW_HOUR | KW_HOURS)
    | m=(KW_MINUTE | KW_MINUTES)
    | s=(KW_SECOND | KW_SECONDS)
    ;

intervalQualifierPrecision : LPAREN Number RPAREN ;


bareDate : stringLiteral | dateWithoutQuote ;

dateWithoutQuote : Number MINUS Number MINUS Number ;

// ---------------------------------------------------------------- types
type
    : pt=primitiveType
    | lt=listType
    | st=structType
    | mt=mapType
    | ut=unionType
    ;

primitiveType
    : KW_TINYINT | KW_SMALLINT | KW_INT | KW_BIGINT | KW_BOOLEAN | KW_FLOAT | KW_DOUBLE
    | KW_DATE | KW_DATETIME | KW_TIMESTAMP | KW_STRING | KW_BINARY | KW_INTERVAL
    | KW_DECIMAL (LPAREN prec=Number (COMMA scale=Number)? RPAREN)?
    | KW_VARCHAR LPAREN length=Number RPAREN
    | KW_CHAR LPAREN length=Number RPAREN
    ;

primitiveTypeOrUdt : t=primitiveType | cn=classNameOrArrayDecl ;

builtinTypeOrUdt : t=type | cn=classNameOrArrayDecl ;

listType : KW_ARRAY LESSTHAN elemType=builtinTypeOrUdt GREATERTHAN ;

structType : KW_STRUCT LESSTHAN tl=columnNameColonTypeList GREATERTHAN ;

mapType : KW_MAP LESSTHAN left=primitiveTypeOrUdt COMMA right=builtinTypeOrUdt GREATERTHAN ;

unionType : KW_UNIONTYPE LESSTHAN colTypeList GREATERTHAN ;

colType : t=builtinTypeOrUdt ;

colTypeList : colType (COMMA colType)* ;

anyType : t=colType | KW_ANY ;

anyTypeList : anyType (COMMA anyType)* ;

columnNameColonTypeList : t+=columnNameColonType (COMMA t+=columnNameColonType)* ;

columnNameColonType : n=identifier COLON t=colType (KW_COMMENT c=stringLiteral)? ;

// ---------------------------------------------------------------- DDL
ddlStatement
    : createTableStatement
    | dropTableStatement
    | truncateTableStatement
    | alterStatement
    | descStatement
    | showStatement
    | metastoreCheck
    | createViewStatement
    | dropViewStatement
    | createFunctionStatement
    | createSqlFunctionStatement
    | createMacroStatement
    | dropFunctionStatement
    | reloadFunctionStatement
    | dropMacroStatement
    | createDatabaseStatement
    | dropDatabaseStatement
    | switchDatabaseStatement
    | lockStatement
    | unlockStatement
    | lockDatabase
    | unlockDatabase
    | listStatement
    | setExstore
    | createIndexStatement
    | dropIndexStatement
    ;

ifExists : KW_IF KW_EXISTS ;
ifNotExists : KW_IF KW_NOT KW_EXISTS ;
orReplace : KW_OR KW_REPLACE ;
restrictOrCascade : KW_RESTRICT | KW_CASCADE ;
storedAsDirs : KW_STORED KW_AS KW_DIRECTORIES ;

createDatabaseStatement
    : KW_CREATE (KW_DATABASE | KW_SCHEMA) ifNotExists? identifier databaseComment? dbLocation? (KW_WITH KW_DBPROPERTIES dbProperties)?
    ;
dbLocation : KW_LOCATION StringLiteral ;
dbProperties : LPAREN dbPropertiesList RPAREN ;
dbPropertiesList : keyValueProperty (COMMA keyValueProperty)* ;
databaseComment : KW_COMMENT StringLiteral ;
switchDatabaseStatement : KW_USE identifier ;
dropDatabaseStatement : KW_DROP (KW_DATABASE | KW_SCHEMA) ifExists? identifier restrictOrCascade? ;

createTableStatement
    : KW_CREATE (temp=KW_TEMPORARY)? (ext=KW_EXTERNAL)? KW_TABLE (ine=ifNotExists)? name=tableName
      ( KW_LIKE likeName=tableName (lifecycle=tableLifecycle)?
      | (LPAREN columns=columnNameTypeList RPAREN)?
        (comment=tableComment)?
        (partitions=tablePartition)?
        (buckets=tableBuckets)?
        (KW_INTO shards=Number KW_SHARDS)?
        (KW_HUBLIFECYCLE hubLifeCycle=Number)?
        (KW_CHANGELOGS changeLogs=Number)?
        (skewed=tableSkewed)?
        (rf=tableRowFormat)?
        (ff=tableFileFormat)?
        (loc=tableLocation)?
        (res=externalTableResource)?
        (prop=tablePropertiesPrefixed)?
        (lifecycle=tableLifecycle)?
        (KW_INTO shards=Number KW_SHARDS (KW_HUBLIFECYCLE hubLifeCycle=Number)?)?
        (KW_CHANGELOGS changeLogs=Number)?
        (KW_AS dataSource=queryExpressionWithCTE)?
      )
    ;

externalTableResource : KW_USING res=stringLiteral ;

truncateTableStatement : KW_TRUNCATE KW_TABLE tablePartitionPrefix (KW_COLUMNS LPAREN columnNameList RPAREN)? ;

dropTableStatement : KW_DROP KW_TABLE ifExists? tableName KW_PURGE? replicationClause? ;

createIndexStatement
    : KW_CREATE KW_INDEX identifier KW_ON KW_TABLE tableName LPAREN columnNameList RPAREN KW_AS StringLiteral
      autoRebuild? (KW_IN KW_TABLE indexTblName)? tableRowFormat? tableFileFormat? tableLocation? indexPropertiesPrefixed? indexComment?
    ;
indexComment : KW_COMMENT comment=StringLiteral ;
autoRebuild : KW_WITH KW_DEFERRED KW_REBUILD ;
indexTblName : tableName ;
indexPropertiesPrefixed : KW_IDXPROPERTIES indexProperties ;
indexProperties : LPAREN indexPropertiesList RPAREN ;
indexPropertiesList : keyValueProperty (COMMA keyValueProperty)* ;
dropIndexStatement : KW_DROP KW_INDEX ifExists? identifier KW_ON tableName ;

alterStatement
    : KW_ALTER KW_TABLE tableName tableSuffix=alterTableStatementSuffix
    | KW_ALTER KW_VIEW tableName KW_AS? viewSuffix=alterViewStatementSuffix
    | KW_ALTER KW_INDEX idxSuffix=alterIndexStatementSuffix
    | KW_ALTER (KW_DATABASE | KW_SCHEMA) dbSuffix=alterDatabaseStatementSuffix
    | KW_ALTER (u=KW_USER | KW_ROLE) uname=identifier
      (KW_SET KW_PRIVILEGEPROPERTIES? p=tableProperties | KW_UNSET KW_PRIVILEGEPROPERTIES? k=tableProperties)
    ;

alterTableStatementSuffix
    : rename=alterStatementSuffixRename
    | addPartition=alterStatementSuffixAddPartitions
    | dropPartition=alterStatementSuffixDropPartitions
    | start=alterStatementSuffixArchive
    | alterStatementSuffixUnArchive
    | alterStatementSuffixProperties
    | alterStatementSuffixTouch
    | alterTableChangeOwner
    | alterTableEnableHubTable
    | alterTableMergePartitionSuffix
    | alterStatementSuffixSkewedby
    | alterStatementSuffixExchangePartition
    | alterStatementPartitionKeyType
    | (partition=partitionSpec)? tblPartition=alterTblPartitionStatementSuffix
    ;

alterTblPartitionStatementSuffix
    : alterStatementSuffixFileFormat
    | alterStatementSuffixLocation
    | alterStatementSuffixProtectMode
    | alterStatementSuffixMergeFiles
    | alterStatementSuffixSerdeProperties
    | alterStatementSuffixRenamePart
    | alterStatementSuffixBucketNum
    | alterTblPartitionStatementSuffixSkewedLocation
    | alterStatementSuffixClusterbySortby
    | alterStatementSuffixCompact
    | alterStatementSuffixUpdateStatsCol
    | alterStatementSuffixStatsPart
    | properties=alterTblPartitionStatementSuffixProperties
    | alterStatementSuffixPartitionLifecycle
    | addCol=alterStatementSuffixAddCol
    | renameCol=alterStatementSuffixRenameCol
    ;

alterStatementPartitionKeyType : KW_PARTITION KW_COLUMN LPAREN columnNameType RPAREN ;

alterViewStatementSuffix
    : alterViewSuffixProperties
    | alterStatementSuffixRename
    | alterViewChangeOwner
    | alterViewColumnCommentSuffix
    | table=partitionSpec
    ;

alterIndexStatementSuffix
    : identifier KW_ON tableName partitionSpec? (KW_REBUILD | KW_SET KW_IDXPROPERTIES indexProperties)
    ;

alterDatabaseStatementSuffix : alterDatabaseSuffixProperties | alterDatabaseSuffixSetOwner ;
alterDatabaseSuffixProperties : identifier KW_SET KW_DBPROPERTIES dbProperties ;
alterDatabaseSuffixSetOwner : identifier KW_SET KW_OWNER principalName ;

alterStatementSuffixRename : KW_RENAME KW_TO identifier ;

alterStatementSuffixAddCol
    : KW_ADD (KW_COLUMNS | KW_REPLACE KW_COLUMNS) LPAREN cols=columnNameTypeList RPAREN restrictOrCascade?
    | KW_REPLACE KW_COLUMNS LPAREN cols=columnNameTypeList RPAREN restrictOrCascade?
    ;

alterStatementSuffixRenameCol
    : KW_CHANGE KW_COLUMN? oldName=identifier (KW_RENAME KW_TO newName=identifier | newName=identifier colType n+=constraints*)
      (KW_COMMENT stringLiteral)? alterStatementChangeColPosition? restrictOrCascade?
    ;

alterStatementChangeColPosition : first=KW_FIRST | KW_AFTER identifier ;

alterStatementSuffixAddPartitions
    : KW_ADD ifNotExists? elem+=alterStatementSuffixAddPartitionsElement+
    ;

alterStatementSuffixAddPartitionsElement
    : spec=partitionSpec (location=partitionLocation)?
    ;

alterStatementSuffixTouch : KW_TOUCH (partitionSpec)* ;
alterStatementSuffixArchive : KW_ARCHIVE (partitionSpec)* ;
alterStatementSuffixUnArchive : KW_UNARCHIVE (partitionSpec)* ;

partitionLocation : KW_LOCATION locn=stringLiteral ;

alterStatementSuffixDropPartitions
    : KW_DROP ifExists? elem+=dropPartitionSpec (COMMA elem+=dropPartitionSpec)* ignoreProtection? (purge=KW_PURGE)? replicationClause?
    ;

dropPartitionSpec : KW_PARTITION LPAREN dropVal+=dropPartitionVal (COMMA dropVal+=dropPartitionVal)* RPAREN ;

dropPartitionVal : col=identifier op=dropPartitionOperator val=constant ;

dropPartitionOperator : EQUAL | NOTEQUAL | LESSTHANOREQUALTO | LESSTHAN | GREATERTHANOREQUALTO | GREATERTHAN ;

alterStatementSuffixProperties
    : KW_SET KW_TBLPROPERTIES tableProperties
    | KW_UNSET KW_TBLPROPERTIES ifExists? tableProperties
    | KW_SET tableComment
    | KW_SET tableLifecycle
    | KW_SET KW_HUBLIFECYCLE Number
    | KW_SET KW_CHANGELOGS Number
    ;

alterViewSuffixProperties
    : KW_SET KW_TBLPROPERTIES prop=tableProperties
    | KW_UNSET KW_TBLPROPERTIES ifExists? prop=tableProperties
    ;

alterViewColumnCommentSuffix : KW_CHANGE KW_COLUMN col=identifier KW_COMMENT cmt=stringLiteral ;

alterStatementSuffixSerdeProperties
    : KW_SET KW_SERDE StringLiteral (KW_WITH KW_SERDEPROPERTIES tableProperties)?
    | KW_SET KW_SERDEPROPERTIES tableProperties
    ;

tablePartitionPrefix : tableName partitionSpec? ;

alterStatementSuffixFileFormat : KW_SET KW_FILEFORMAT fileFormat ;

alterStatementSuffixClusterbySortby
    : KW_NOT notClustered=KW_CLUSTERED
    | KW_NOT notSorted=KW_SORTED
    | buckets=tableBuckets
    | shards=tableShards
    ;

alterTblPartitionStatementSuffixSkewedLocation : KW_SET KW_SKEWED KW_LOCATION skewedLocations ;
skewedLocations : LPAREN skewedLocationsList RPAREN ;
skewedLocationsList : skewedLocationMap (COMMA skewedLocationMap)* ;
skewedLocationMap : skewedValueLocationElement EQUAL StringLiteral ;

alterStatementSuffixLocation : KW_SET KW_LOCATION StringLiteral ;

alterStatementSuffixSkewedby
    : tableSkewed
    | KW_NOT KW_SKEWED
    | KW_NOT storedAsDirs
    ;

alterStatementSuffixExchangePartition : KW_EXCHANGE partitionSpec KW_WITH KW_TABLE tableName ;

alterStatementSuffixProtectMode : alterProtectMode ;
alterStatementSuffixRenamePart : KW_RENAME KW_TO partitionSpec ;
alterStatementSuffixStatsPart : KW_UPDATE KW_STATISTICS KW_FOR KW_COLUMN? identifier KW_SET tableProperties (KW_COMMENT StringLiteral)? ;
alterStatementSuffixUpdateStatsCol : KW_UPDATE KW_STATISTICS KW_FOR KW_COLUMN? identifier KW_SET tableProperties (KW_COMMENT StringLiteral)? ;
alterStatementSuffixMergeFiles : KW_CONCATENATE | KW_MERGE KW_SMALLFILES ;
alterStatementSuffixCompact : KW_COMPACT StringLiteral ;
alterTblPartitionStatementSuffixProperties : KW_SET KW_TBLPROPERTIES tableProperties ;
alterStatementSuffixPartitionLifecycle : (KW_ENABLE | KW_DISABLE) KW_LIFECYCLE ;

alterStatementSuffixBucketNum
    : KW_INTO num=Number KW_BUCKETS
    | KW_INTO num=Number KW_SHARDS (KW_HUBLIFECYCLE hubLifeCycle=Number)?
    ;

alterProtectMode : KW_ENABLE alterProtectModeMode | KW_DISABLE alterProtectModeMode ;
alterProtectModeMode : KW_OFFLINE | KW_NO_DROP KW_CASCADE? | KW_READONLY ;

alterTableChangeOwner : KW_CHANGEOWNER KW_TO stringLiteral ;
alterViewChangeOwner : KW_CHANGEOWNER KW_TO stringLiteral ;

alterTableEnableHubTable : KW_ENABLE KW_HUBTABLE KW_WITH Number KW_SHARDS KW_HUBLIFECYCLE Number ;

alterTableMergePartitionSuffix
    : KW_MERGE (c=ifExists)? src+=partitionSpec (COMMA src+=partitionSpec)* KW_OVERWRITE dest=partitionSpec (p=KW_PURGE)?
    ;

fileFormat
    : KW_INPUTFORMAT inFmt=StringLiteral KW_OUTPUTFORMAT outFmt=StringLiteral KW_SERDE serdeCls=StringLiteral
      (KW_INPUTDRIVER inDriver=StringLiteral KW_OUTPUTDRIVER outDriver=StringLiteral)?
    | identifier
    ;

tabTypeExpr
    : allIdentifiers (DOT (KW_ELEM_TYPE | KW_KEY_TYPE | KW_VALUE_TYPE | allIdentifiers))* identifier?
    ;

allIdentifiers : identifier ;

partTypeExpr : tabTypeExpr (pt=partitionSpec)? ;

descStatement
    : (KW_DESCRIBE | KW_DESC)
      ( KW_FUNCTION KW_EXTENDED? descFuncNames
      | KW_DATABASE KW_EXTENDED? identifier
      | KW_ROLE roleName
      | KW_PACKAGE (proj=projectName DOT)? pkgName=packageName privilegeProperties?
      | KW_PROJECT KW_EXTENDED? proj=projectName
      | KW_INSTANCE Number
      | KW_CHANGELOGS KW_FOR KW_TABLE tableName (partitionSpec)? Number?
      | KW_VARIABLE variableName
      | obj=privilegeObject
      | (KW_FORMATTED | KW_EXTENDED | KW_PRETTY)? partTypeExpr
      )
    ;

descFuncNames : sysFuncNames | StringLiteral | functionIdentifier ;

sysFuncNames
    : KW_AND | KW_OR | KW_NOT | KW_LIKE | KW_IF | KW_CASE | KW_WHEN | KW_TINYINT | KW_SMALLINT | KW_INT | KW_BIGINT
    | KW_FLOAT | KW_DOUBLE | KW_BOOLEAN | KW_STRING | KW_BINARY | KW_ARRAY | KW_MAP | KW_STRUCT | KW_UNIONTYPE
    | EQUAL | EQUAL_NS | NOTEQUAL | LESSTHANOREQUALTO | LESSTHAN | GREATERTHANOREQUALTO | GREATERTHAN
    | DIVIDE | PLUS | MINUS | STAR | MOD | DIV | AMPERSAND | TILDE | BITWISEOR | BITWISEXOR | KW_RLIKE | KW_REGEXP
    | KW_IN | KW_BETWEEN
    ;

showStatement
    : KW_SHOW (KW_DATABASES | KW_SCHEMAS) (KW_LIKE showStmtIdentifier)?
    | KW_SHOW KW_TABLES ((KW_FROM | KW_IN) db_name=identifier)? (KW_LIKE showStmtIdentifier | showStmtIdentifier)?
    | KW_SHOW KW_COLUMNS (KW_FROM | KW_IN) tableName ((KW_FROM | KW_IN) db_name=identifier)?
    | KW_SHOW KW_FUNCTIONS (KW_LIKE showFunctionIdentifier | showFunctionIdentifier)?
    | KW_SHOW KW_PARTITIONS tabName=tableName partitionSpec?
    | KW_SHOW KW_CREATE KW_TABLE tabName=tableName
    | KW_SHOW KW_TABLE KW_EXTENDED ((KW_FROM | KW_IN) db_name=identifier)? KW_LIKE showStmtIdentifier partitionSpec?
    | KW_SHOW KW_TBLPROPERTIES tableName (LPAREN StringLiteral RPAREN)?
    | KW_SHOW KW_LOCKS (KW_DATABASE identifier | partTypeExpr)? KW_EXTENDED?
    | KW_SHOW KW_INSTANCES (KW_FROM bareDate (KW_TO bareDate)?)? Number?
    | KW_SHOW KW_P (KW_FROM bareDate (KW_TO bareDate)?)? Number?
    | KW_SHOW KW_JOB Number?
    | KW_SHOW KW_FLAGS (KW_LIKE stringLiteral)?
    | KW_SHOW KW_VARIABLES
    | KW_SHOW KW_CHANGELOGS KW_FOR KW_TABLE tableName (partitionSpec)? Number?
    | KW_SHOW KW_RECYCLEBIN ((KW_FROM | KW_IN) db_name=identifier)?
    ;

showStmtIdentifier : identifier | StringLiteral ;
showFunctionIdentifier : functionIdentifier | StringLiteral ;

lockStatement : KW_LOCK KW_TABLE tableName partitionSpec? lockMode ;
lockDatabase : KW_LOCK (KW_DATABASE | KW_SCHEMA) identifier lockMode ;
lockMode : KW_SHARED | KW_EXCLUSIVE ;
unlockStatement : KW_UNLOCK KW_TABLE tableName partitionSpec? ;
unlockDatabase : KW_UNLOCK (KW_DATABASE | KW_SCHEMA) identifier ;

listStatement
    : KW_LIST (KW_RESOURCES | KW_FUNCTIONS | KW_ACCOUNTPROVIDERS | KW_TEMPORARY KW_OUTPUT | KW_PROJECTS | KW_TABLES | KW_VOLUMES)
    ;

setExstore : KW_EXSTORE tableName partitionSpec ;

metastoreCheck
    : KW_MSCK (KW_REPAIR)? (KW_TABLE tableName partitionSpec? (COMMA partitionSpec)*)?
    ;

createFunctionStatement
    : KW_CREATE (temp=KW_TEMPORARY)? KW_FUNCTION functionIdentifier KW_AS StringLiteral (KW_USING resourceList)?
    ;

createSqlFunctionStatement
    : KW_CREATE orReplace? KW_SQL KW_FUNCTION ifNotExists? name=tableName param=functionParameters
      ((KW_RETURN | KW_RETURNS) retvar=variableName retType=parameterTypeDeclaration)?
      tableComment?
      (KW_RESOURCES res=resourceList)?
      KW_AS (funBody=compoundStatement | LPAREN query=queryExpressionWithCTE RPAREN | query=queryExpressionWithCTE | exp=expression)
    ;

dropFunctionStatement : KW_DROP KW_TEMPORARY? KW_FUNCTION ifExists? functionIdentifier ;
reloadFunctionStatement : KW_RELOAD KW_FUNCTION ;
createMacroStatement : KW_CREATE KW_TEMPORARY KW_MACRO Identifier LPAREN columnNameTypeList? RPAREN expression ;
dropMacroStatement : KW_DROP KW_TEMPORARY KW_MACRO ifExists? Identifier ;

resourceList : resource (COMMA resource)* ;
resource : resourceType StringLiteral | StringLiteral ;

createViewStatement
    : KW_CREATE orReplace? KW_VIEW ifNotExists? name=tableName
      ( param=functionParameters ((KW_RETURN | KW_RETURNS) retvar=variableName retType=parameterTypeDeclaration)? )?
      (LPAREN columnNameCommentList RPAREN)? tableComment? viewPartition?
      (prop=tablePropertiesPrefixed)?
      (KW_RESOURCES res=resourceList)?
      KW_AS (funBody=compoundStatement | query=queryExpressionWithCTE)
    ;

viewPartition : KW_PARTITIONED KW_ON LPAREN columnNameList RPAREN ;

viewResource : KW_USING res=stringLiteral ;

dropViewStatement : KW_DROP KW_VIEW ifExists? name=tableName ;

tableComment : KW_COMMENT comment=stringLiteral ;

tablePartition : KW_PARTITIONED KW_BY LPAREN columnNameTypeList RPAREN ;

tableBuckets
    : KW_CLUSTERED KW_BY LPAREN bucketCols=clusterColumnNameOrderList RPAREN
      (KW_SORTED KW_BY LPAREN sortCols=columnNameOrderList RPAREN)? (KW_INTO num=Number KW_BUCKETS)?
    | range=KW_RANGE KW_CLUSTERED KW_BY LPAREN bucketCols=clusterColumnNameOrderList RPAREN
      (KW_SORTED KW_BY LPAREN sortCols=columnNameOrderList RPAREN)? (KW_INTO num=Number KW_BUCKETS)?
    ;

clusterColumnNameOrderList : columnNameOrder (COMMA columnNameOrder)* ;

tableShards
    : KW_DISTRIBUTED KW_BY LPAREN columnNameList RPAREN (KW_SORTED KW_BY LPAREN columnNameOrderList RPAREN)? KW_INTO Number KW_SHARDS
    | KW_INTO Number KW_SHARDS
    ;

tableSkewed
    : KW_SKEWED KW_BY LPAREN columnNameList RPAREN KW_ON LPAREN skewedValueElement RPAREN storedAsDirs?
    ;

skewedValueElement : skewedColumnValues | skewedColumnValuePairList ;
skewedColumnValuePairList : skewedColumnValuePair (COMMA skewedColumnValuePair)* ;
skewedColumnValuePair : LPAREN skewedColumnValues RPAREN ;
skewedColumnValues : skewedColumnValue (COMMA skewedColumnValue)* ;
skewedColumnValue : constant ;
skewedValueLocationElement : skewedColumnValue | skewedColumnValuePair ;

rowFormatSerde : KW_ROW KW_FORMAT KW_SERDE name=stringLiteral (KW_WITH KW_SERDEPROPERTIES serdeprops=tableProperties)? ;

rowFormatDelimited
    : KW_ROW KW_FORMAT KW_DELIMITED (fd=tableRowFormatFieldIdentifier)? (cd=tableRowFormatCollItemsIdentifier)?
      (md=tableRowFormatMapKeysIdentifier)? (ld=tableRowFormatLinesIdentifier)? (nul=tableRowNullFormat)?
    ;

tableRowFormat : rfd=rowFormatDelimited | rfs=rowFormatSerde ;

tablePropertiesPrefixed : KW_TBLPROPERTIES tableProperties ;

tableProperties : LPAREN tablePropertiesList RPAREN ;

tablePropertiesList : keyValueProperty (COMMA keyValueProperty)* | keyProperty (COMMA keyProperty)* ;

keyValueProperty : key=StringLiteral EQUAL value=StringLiteral ;

keyPrivProperty : key=stringLiteral (EQUAL value=stringLiteral)? ;

keyProperty : key=StringLiteral ;

tableRowFormatFieldIdentifier : KW_FIELDS KW_TERMINATED KW_BY fldIdnt=stringLiteral (KW_ESCAPED KW_BY fldEscape=stringLiteral)? ;
tableRowFormatCollItemsIdentifier : KW_COLLECTION KW_ITEMS KW_TERMINATED KW_BY collIdnt=stringLiteral ;
tableRowFormatMapKeysIdentifier : KW_MAP KW_KEYS KW_TERMINATED KW_BY mapKeysIdnt=stringLiteral ;
tableRowFormatLinesIdentifier : KW_LINES KW_TERMINATED KW_BY linesIdnt=stringLiteral ;
tableRowNullFormat : KW_NULL KW_DEFINED KW_AS nullIdnt=stringLiteral ;

tableFileFormat
    : KW_STORED KW_AS KW_INPUTFORMAT inFmt=stringLiteral KW_OUTPUTFORMAT outFmt=stringLiteral
      (KW_INPUTDRIVER inDriver=stringLiteral KW_OUTPUTDRIVER outDriver=stringLiteral)?
    | KW_STORED KW_BY storageHandler=stringLiteral (KW_WITH KW_SERDEPROPERTIES serdeprops=tableProperties)?
    | KW_STORED KW_AS genericSpec=identifier
    ;

tableLocation : KW_LOCATION locn=stringLiteral ;

tableLifecycle : KW_LIFECYCLE Number ;

columnNameTypeList : columnNameType (COMMA columnNameType)* ;

columnNameType : colName=identifier t=colType n+=constraints* (KW_COMMENT comment=stringLiteral)? ;

constraints : n=nullableSpec | d=defaultValue ;

nullableSpec : (not=KW_NOT)? KW_NULL ;

defaultValue : KW_DEFAULT constant ;

columnNameCommentList : columnNameComment (COMMA columnNameComment)* ;

columnNameComment : colName=identifier (KW_COMMENT comment=stringLiteral)? ;

columnNameList : columnName (COMMA columnName)* ;

columnName : identifier ;

columnNameOrList : columnName | LPAREN columnNameList RPAREN ;

columnNameOrderList : columnNameOrder (COMMA columnNameOrder)* ;

columnNameOrder : identifier (KW_ASC | desc=KW_DESC)? (KW_NULLS (first=KW_FIRST | last=KW_LAST))? ;

tableOrPartition : table=tableName partitionSpec? ;

partitionSpec : KW_PARTITION LPAREN partitionVal (COMMA partitionVal)* RPAREN ;

partitionVal : identifier (EQUAL (constant | variableRef))? ;

tableTypeInfo : tableName ;

tableNameColList : tableName LPAREN columnNameList RPAREN ;

ignoreProtection : KW_IGNORE KW_PROTECTION ;

tableName
    : (db=identifier DOT)? tab=identifier
    ;

// ---------------------------------------------------------------- authorization
authorizationStatement
    : grantPrivileges | revokeLabel | revokePrivileges | grantRole | revokeRole | createRoleStatement | dropRoleStatement
    | showRoleGrants | showRolePrincipals | showRoles | showCurrentRole | setRole | showGrants | showAcl
    | grantSuperPrivilege | revokeSuperPrivilege | addUserStatement | removeUserStatement | addGroupStatement
    | removeGroupStatement | addAccountProvider | removeAccountProvider | listUsers | listGroups | listRoles
    | listTrustedProjects | addTrustedProject | removeTrustedProject | showSecurityConfiguration | whoami
    | putPolicy | getPolicy | createPackage | deletePackage | addToPackage | removeFromPackage | allowPackage
    | disallowPackage | installPackage | uninstallPackage | showPackages | showItems | grantLabel
    | showLabel | clearExpiredGrants
    ;

grantPrivileges
    : KW_GRANT privilege (COMMA privilege)* KW_ON privilegeObject KW_TO principalSpecification
      withGrantOption? privilegeProperties?
    ;

revokePrivileges
    : KW_REVOKE grantOptionFor? privilege (COMMA privilege)* KW_ON privilegeObject KW_FROM principalSpecification
      privilegeProperties?
    ;

grantSuperPrivilege : KW_GRANT KW_SUPER privilege (COMMA privilege)* KW_TO (KW_USER? user | KW_GROUP principalIdentifier) ;
revokeSuperPrivilege : KW_REVOKE KW_SUPER privilege (COMMA privilege)* KW_FROM (KW_USER? user | KW_GROUP principalIdentifier) ;

grantRole : KW_GRANT roleName (COMMA roleName)* KW_TO principalSpecification withAdminOption? ;
revokeRole : KW_REVOKE adminOptionFor? roleName (COMMA roleName)* KW_FROM principalSpecification ;

createRoleStatement : KW_CREATE KW_ROLE role=identifier (KW_COMMENT comment=stringLiteral)? ;
dropRoleStatement : KW_DROP KW_ROLE roleName ;

showRoleGrants : KW_SHOW KW_ROLE KW_GRANT principalName ;
showRolePrincipals : KW_SHOW KW_PRINCIPALS roleName ;
showRoles : KW_SHOW KW_ROLES ;
showCurrentRole : KW_SHOW KW_CURRENT KW_ROLES ;
setRole : KW_SET KW_ROLE (KW_ALL | identifier) ;

showGrants
    : KW_SHOW KW_GRANT principalName? (KW_ON privilegeObjectType? privilegeObject)? privilegeProperties?
    | KW_SHOW KW_GRANTS (KW_FOR? principalName)? (KW_ON (KW_TYPE? privilegeObjectType | privilegeObject))?
      privilegeProperties?
    ;

showAcl : KW_SHOW KW_ACL KW_FOR privilegeObjectName (KW_ON KW_TYPE privilegeObjectType)? ;

privilegeObject
    : KW_TABLE tableName (LPAREN cols=columnNameList RPAREN)? (parts=partitionSpec)?
    | privilegeObjectType privilegeObjectName
    ;

privilegeObjectType
    : KW_PROJECT | KW_TABLE | KW_INSTANCE | KW_FUNCTION | KW_RESOURCE | KW_PACKAGE | KW_VOLUME | KW_OFFLINEMODEL | KW_XFLOW | KW_DATABASE
    ;

privilegeObjectName
    : (AT | DOLLAR | MINUS | SHARP)? identifier ((DOT | AT | DOLLAR | MINUS | SHARP) identifier)* STAR?
    | STAR
    ;

privilege : privilegeType (LPAREN columnNameList RPAREN)? ;

privilegeType
    : KW_ALL | KW_ALTER | KW_UPDATE | KW_CREATE | KW_DROP | KW_INDEX | KW_LOCK | KW_SELECT | KW_SHOW_DATABASE | KW_INSERT
    | KW_DELETE | KW_READ | KW_WRITE | KW_LIST | KW_DESCRIBE | KW_EXECUTE | identifier
    ;

principalSpecification : principalName (COMMA principalName)* ;

principalName
    : KW_USER principalIdentifier
    | KW_GROUP principalIdentifier
    | KW_ROLE identifier
    | principalIdentifier
    ;

principalIdentifier : id=identifier (DOT identifier)* | id=identifier COLON identifier | StringLiteral ;

withGrantOption : KW_WITH KW_GRANT KW_OPTION ;
grantOptionFor : KW_GRANT KW_OPTION KW_FOR ;
adminOptionFor : KW_ADMIN KW_OPTION KW_FOR ;
withAdminOption : KW_WITH KW_ADMIN KW_OPTION ;

privilegeProperties : KW_PRIVILEGEPROPERTIES LPAREN keyValueProperty (COMMA keyValueProperty)* RPAREN ;

privilegePropertieKeys : KW_PRIVILEGEPROPERTIES LPAREN keyPrivProperty (COMMA keyPrivProperty)* RPAREN ;

addUserStatement : KW_ADD KW_USER name=principalIdentifier (KW_COMMENT comment=stringLiteral)? ;
removeUserStatement : KW_REMOVE KW_USER user ;
addGroupStatement : KW_ADD KW_GROUP name=principalIdentifier (KW_COMMENT comment=stringLiteral)? ;
removeGroupStatement : KW_REMOVE KW_GROUP principalIdentifier ;
addAccountProvider : KW_ADD KW_ACCOUNTPROVIDER accountProvider ;
removeAccountProvider : KW_REMOVE KW_ACCOUNTPROVIDER accountProvider ;
accountProvider : identifier ;
user : principalIdentifier ;
listUsers : KW_LIST KW_USERS ;
listGroups : KW_LIST KW_GROUPS (KW_FOR KW_USER? user)? ;
listRoles : KW_LIST KW_ROLES ;
listTrustedProjects : KW_LIST KW_TRUSTEDPROJECTS ;
addTrustedProject : KW_ADD KW_TRUSTEDPROJECT projectName ;
removeTrustedProject : KW_REMOVE KW_TRUSTEDPROJECT projectName ;
showSecurityConfiguration : KW_SHOW KW_SECURITYCONFIGURATION ;
whoami : KW_WHOAMI ;
putPolicy : KW_PUT KW_POLICY filePath (KW_ON KW_ROLE roleName)? ;
getPolicy : KW_GET KW_POLICY (KW_ON KW_ROLE roleName)? ;
clearExpiredGrants : KW_CLEAR KW_EXPIRED KW_GRANTS ;
roleName : identifier ;
projectName : identifier ;
packageName : identifier ;
packageNameWithProject : (proj=identifier DOT)? name=identifier ;

createPackage : KW_CREATE KW_PACKAGE packageName ;
deletePackage : (KW_DELETE | KW_DROP) KW_PACKAGE packageName ;
addToPackage : KW_ADD privilegeObject KW_TO KW_PACKAGE packageName (KW_WITH KW_PRIVILEGES privilege (COMMA privilege)*)? (props=privilegePropertieKeys)? ;
removeFromPackage : KW_REMOVE privilegeObject KW_FROM KW_PACKAGE packageName ;
allowPackage
    : KW_ALLOW KW_PROJECT (pj=projectName | st=STAR) KW_TO KW_INSTALL KW_PACKAGE packageName
      (KW_WITH privilege (COMMA privilege)*)? (KW_USING KW_LABEL label)? (KW_EXPIRED Number)?
    ;
disallowPackage : KW_DISALLOW KW_PROJECT (projectName | st=STAR) KW_TO KW_INSTALL KW_PACKAGE packageName ;
installPackage : KW_INSTALL KW_PACKAGE pkg=packageNameWithProject privilegeProperties? ;
uninstallPackage : KW_UNINSTALL KW_PACKAGE pkg=packageNameWithProject privilegeProperties? ;
showPackages : KW_SHOW KW_PACKAGES (KW_WITH privilegeObject)? privilegeProperties? ;
showItems : KW_SHOW KW_INSTALLED? KW_ITEMS (KW_FROM KW_PACKAGE pkg=packageNameWithProject)? (KW_ON KW_TYPE privilegeObjectType)? (KW_IN prj=projectName)? privilegeProperties? ;

grantLabel
    : KW_SET KW_LABEL label KW_TO KW_USER p=principalName KW_ON KW_TABLE tabName=identifier (LPAREN columnNameList RPAREN)?
      (KW_WITH KW_EXP Number)? (props=privilegeProperties)?
    ;
revokeLabel
    : KW_REVOKE KW_LABEL KW_ON KW_TABLE tabName=identifier (LPAREN columnNameList RPAREN)? KW_FROM KW_USER p=principalName (props=privilegeProperties)?
    ;
showLabel
    : KW_SHOW KW_LABEL label? KW_GRANTS (forTable=KW_FOR KW_TABLE tabName=identifier)? (KW_FOR KW_USER p=principalName)? (props=privilegeProperties)?
    ;
label : Number ;

userRoleComments : optionsSpec? stringLiteral ;

policyCondition : op=policyConditionOp (and=KW_AND rhs=policyCondition)? ;
policyConditionOp
    : key=policyKey
      ( eq=EQUAL val+=policyValue | ne=NOTEQUAL val+=policyValue | lt=LESSTHAN val+=policyValue
      | le=LESSTHANOREQUALTO val+=policyValue | gt=GREATERTHAN val+=policyValue | ge=GREATERTHANOREQUALTO val+=policyValue
      | (not=KW_NOT)? like=KW_LIKE val+=policyValue
      | (not=KW_NOT)? in=KW_IN LPAREN val+=policyValue (COMMA val+=policyValue)* RPAREN )
    ;
policyKey : (prefix=identifier COLON)? key=identifier | lower=identifier LPAREN key=identifier RPAREN ;
policyValue : str=stringLiteral | Number ;

// ---------------------------------------------------------------- names and keywords
identifier
    : Identifier
    | nonReserved
    | odpsqlNonReserved
    | sql11ReservedKeywordsUsedAsIdentifier
    ;

identifierWithoutSql11
    : Identifier
    | nonReserved
    | odpsqlNonReserved
    ;

availableSql11KeywordsForOdpsTableAlias
    : KW_USER | KW_DATE | KW_DATETIME | KW_TIMESTAMP | KW_BINARY
    ;

relaxedKeywords : KW_INTERVAL | KW_CONF | KW_EXCHANGE | KW_ADMIN ;

reserved : KW_SELECT | KW_FROM | KW_WHERE | KW_GROUP | KW_ORDER | KW_JOIN | KW_ON | KW_AS | KW_UNION | KW_INSERT ;

odpsqlNonReserved
    : KW_ACCOUNTPROVIDER | KW_ACCOUNTPROVIDERS | KW_ALLOW | KW_ANY | KW_ARCHIVE | KW_CACHE | KW_CHANGELOGS | KW_CHANGEOWNER
    | KW_CLEAR | KW_COUNT | KW_DISALLOW | KW_EXP | KW_EXPIRED | KW_EXSTORE | KW_FILE | KW_FLAGS
    | KW_HUBLIFECYCLE | KW_HUBTABLE | KW_INSTALL | KW_INSTALLED | KW_INSTANCE | KW_INSTANCES | KW_JAR | KW_JOB
    | KW_KILL | KW_LABEL | KW_LIFECYCLE | KW_MERGE | KW_OFFLINEMODEL | KW_OUTPUT | KW_P | KW_PACKAGE
    | KW_PACKAGES | KW_POLICY | KW_PRIVILEGEPROPERTIES | KW_PROJECT | KW_PROJECTPROTECTION | KW_PROJECTS | KW_PY | KW_READ
    | KW_RECYCLEBIN | KW_REDO | KW_RESOURCE | KW_RESOURCES | KW_RETURNS | KW_SECURITYCONFIGURATION | KW_SETPROJECT | KW_SHARDS
    | KW_SKEWINFO | KW_SMALLFILES | KW_SQL | KW_STATISTIC | KW_STATISTIC_LIST | KW_STATUS | KW_TRUSTEDPROJECT | KW_TRUSTEDPROJECTS
    | KW_UDFPROPERTIES | KW_UNINSTALL | KW_VOLUME | KW_VOLUMEARCHIVE | KW_VOLUMEFILE | KW_VOLUMES | KW_WHOAMI | KW_XFLOW
    ;

nonReserved
    : KW_ABORT | KW_ACL | KW_ADD | KW_ADMIN | KW_AFTER | KW_ANALYZE | KW_APPLY | KW_ASC
    | KW_AUTHORIZATION | KW_BEFORE | KW_BOTH | KW_BUCKET | KW_BUCKETS | KW_CASCADE | KW_CHANGE | KW_CLUSTERED
    | KW_COLLECTION | KW_COLUMN | KW_COLUMNS | KW_COMMENT | KW_COMPACT | KW_COMPACTIONS | KW_COMPUTE | KW_CONCATENATE
    | KW_CONF | KW_CONTINUE | KW_DATA | KW_DATABASE | KW_DATABASES | KW_DAY | KW_DAYS | KW_DBPROPERTIES
    | KW_DEFAULT | KW_DEFERRED | KW_DEFINED | KW_DELIMITED | KW_DEPENDENCY | KW_DIRECTORIES | KW_DIRECTORY | KW_DISABLE
    | KW_DISTMAPJOIN | KW_DISTRIBUTED | KW_DO | KW_ELEM_TYPE | KW_ENABLE | KW_ESCAPED | KW_EXCEPTION | KW_EXCHANGE
    | KW_EXCLUSIVE | KW_EXECUTE | KW_EXPLAIN | KW_EXPORT | KW_EXTENDED | KW_EXTERNAL | KW_FETCH | KW_FIELDS
    | KW_FILEFORMAT | KW_FIRST | KW_FORMAT | KW_FORMATTED | KW_FUNCTIONS | KW_GET | KW_GRANTS | KW_GROUPS
    | KW_HOLD_DDLTIME | KW_HOUR | KW_HOURS | KW_IDXPROPERTIES | KW_IGNORE | KW_IMPORT | KW_INDEX | KW_INDEXES
    | KW_INPATH | KW_INPUTDRIVER | KW_INPUTFORMAT | KW_ITEMS | KW_KEYS | KW_KEY_TYPE | KW_LAST | KW_LINES
    | KW_LIST | KW_LOAD | KW_LOCAL | KW_LOCATION | KW_LOCK | KW_LOCKS | KW_LOGICAL | KW_LONG
    | KW_MACRO | KW_MATCHED | KW_MATERIALIZED | KW_METADATA | KW_MINUTE | KW_MINUTES | KW_MONTH | KW_MONTHS
    | KW_MORE | KW_MSCK | KW_NORELY | KW_NOSCAN | KW_NOVALIDATE | KW_NO_DROP | KW_NULLS | KW_OF
    | KW_OFFLINE | KW_OFFSET | KW_OPTION | KW_OUT | KW_OUTPUTDRIVER | KW_OUTPUTFORMAT | KW_OVERWRITE | KW_OWNER
    | KW_PARTIALSCAN | KW_PARTITIONED | KW_PARTITIONS | KW_PERCENT | KW_PLUS | KW_PRESERVE | KW_PRETTY | KW_PRINCIPALS
    | KW_PRIVILEGES | KW_PROTECTION | KW_PURGE | KW_PUT | KW_QUARTER | KW_READONLY | KW_REBUILD | KW_RECORDREADER
    | KW_RECORDWRITER | KW_RELOAD | KW_RELY | KW_REMOVE | KW_RENAME | KW_REPAIR | KW_REPL | KW_REPLACE
    | KW_REPLICATION | KW_RESTRICT | KW_RETURN | KW_REWRITE | KW_ROLE | KW_ROLES | KW_SCHEMA | KW_SCHEMAS
    | KW_SECOND | KW_SECONDS | KW_SERDE | KW_SERDEPROPERTIES | KW_SERVER | KW_SETS | KW_SHARED | KW_SHOW
    | KW_SHOW_DATABASE | KW_SKEWED | KW_SORTED | KW_SSL | KW_STATISTICS | KW_STORED | KW_STREAMTABLE | KW_SUMMARY
    | KW_SUPER | KW_TABLES | KW_TBLPROPERTIES | KW_TEMPORARY | KW_TERMINATED | KW_TOUCH | KW_TRANSACTIONS | KW_TRUNCATE
    | KW_TYPE | KW_UNARCHIVE | KW_UNDO | KW_UNLOCK | KW_UNSET | KW_UNSIGNED | KW_UPDATE | KW_URI
    | KW_USE | KW_USERS | KW_UTC | KW_UTCTIMESTAMP | KW_VALIDATE | KW_VALUE_TYPE | KW_VARIABLE | KW_VARIABLES
    | KW_VECTORIZATION | KW_VIEW | KW_VIEWS | KW_WAIT | KW_WEEK | KW_WHILE | KW_WORK | KW_WRITE
    | KW_YEAR | KW_YEARS | KW_ZONE
    ;

sql11ReservedKeywordsUsedAsCastFunctionName
    : KW_BIGINT | KW_BINARY | KW_BOOLEAN | KW_CURRENT_DATE | KW_CURRENT_TIMESTAMP | KW_DATE | KW_DATETIME | KW_DOUBLE
    | KW_FLOAT | KW_INT | KW_SMALLINT | KW_TIMESTAMP | KW_TINYINT | KW_STRING
    ;

sql11ReservedKeywordsUsedAsIdentifier
    : KW_ALTER | KW_ARRAY | KW_BIGINT | KW_BINARY | KW_BOOLEAN | KW_CREATE | KW_CUBE | KW_DATE
    | KW_DATETIME | KW_DECIMAL | KW_DELETE | KW_DESCRIBE | KW_DOUBLE | KW_DROP | KW_EXISTS | KW_FLOAT
    | KW_GRANT | KW_GROUPING | KW_INSERT | KW_INT | KW_INTERVAL | KW_LATERAL | KW_REGEXP | KW_RLIKE
    | KW_ROLLUP | KW_SMALLINT | KW_STRING | KW_STRUCT | KW_TIMESTAMP | KW_TINYINT | KW_TRANSFORM | KW_USER
    | KW_VARCHAR | KW_VALUES | KW_ROW | KW_ROWS | KW_RANGE | KW_CURRENT | KW_UNBOUNDED | KW_PRECEDING
    | KW_FOLLOWING
    ;
