/*
 * Lexer of the DEPL scripting language, for DEPLParser. ANTLR 3.0.1 names the class DEPLLexer
 * after this lexer grammar DEPL. Token types come from DEPLParser.tokens, which lists DEPLParser's
 * constants, so every rule here emits the number the parser tests for. Keywords
 * are matched in upper case: ParseDriver feeds the lexer through a stream whose lookahead is
 * upper-cased, while token text keeps the script's spelling. The keywords and symbols from All on
 * are SQL words that the parser passes through inside SQL statements.
 */
lexer grammar DEPL;

options {
  tokenVocab = DEPLParser;
}

@header {
package com.aliyun.odps.pl.parser;
}

@members {
  // lexical errors, with their line and column, raised by ParseDriver after parsing
  java.util.List<String> errors = new java.util.ArrayList<String>();

  public void displayRecognitionError(String[] tokenNames, RecognitionException e) {
    errors.add(getErrorHeader(e) + " " + getErrorMessage(e, tokenNames));
  }
}

Declare : 'DECLARE' ;
Semi : ';' ;
BIGINT : 'BIGINT' ;
DOUBLE : 'DOUBLE' ;
STRING : 'STRING' ;
BOOLEAN : 'BOOLEAN' ;
DATETIME : 'DATETIME' ;
Begin : 'BEGIN' ;
End : 'END' ;
Assign : ':=' ;
If : 'IF' ;
Then : 'THEN' ;
Elsif : 'ELSIF' ;
Else : 'ELSE' ;
For : 'FOR' ;
In : 'IN' ;
DoubleDot : '..' ;
Loop : 'LOOP' ;
Continue : 'CONTINUE' ;
Exit : 'EXIT' ;
Create : 'CREATE' ;
Table : 'TABLE' ;
Drop : 'DROP' ;
View : 'VIEW' ;
Alter : 'ALTER' ;
Insert : 'INSERT' ;
From : 'FROM' ;
Read : 'READ' ;
Count : 'COUNT' ;
Show : 'SHOW' ;
Select : 'SELECT' ;

// a variable inside SQL text, e.g. $cnt; the tree walker drops the leading '$'
VariableRef : '$' (Letter | '_') (Letter | Digit | '_')* ;

Null : 'NULL' ;
Print : 'PRINT' ;
Assert : 'ASSERT' ;
Or : 'OR' ;
And : 'AND' ;
Not : 'NOT' ;
Is : 'IS' ;
Equals : '=' | '==' ;
NEquals : '<>' | '!=' ;
GTEquals : '>=' ;
LTEquals : '<=' ;
GT : '>' ;
LT : '<' ;
// 1.5 is a DoubleLiteral; in 1..5 the dot after the 1 starts a DoubleDot
IntegerLiteral : Digit+ (('.' Digit) => '.' Digit+ { $type = DoubleLiteral; })? ;
BooleanLiteral : 'TRUE' | 'FALSE' ;
QuotedString
  : '\'' (~('\'' | '\\') | '\\' .)* '\''
  | '"' (~('"' | '\\') | '\\' .)* '"'
  ;
OParen : '(' ;
CParen : ')' ;
Into : 'INTO' ;
Dollar : '$' ;
Asterisk : '*' ;
Dot : '.' ;
Plus : '+' ;
Minus : '-' ;
Backslash : '\\' ;
Comma : ',' ;

All : 'ALL' ;
Like : 'LIKE' ;
Exists : 'EXISTS' ;
Asc : 'ASC' ;
Desc : 'DESC' ;
Order : 'ORDER' ;
By : 'BY' ;
Group : 'GROUP' ;
Where : 'WHERE' ;
As : 'AS' ;
Distinct : 'DISTINCT' ;
Overwrite : 'OVERWRITE' ;
Outer : 'OUTER' ;
Uniquejoin : 'UNIQUEJOIN' ;
Preserve : 'PRESERVE' ;
Join : 'JOIN' ;
Left : 'LEFT' ;
Right : 'RIGHT' ;
Full : 'FULL' ;
On : 'ON' ;
Partition : 'PARTITION' ;
Partitions : 'PARTITIONS' ;
Tables : 'TABLES' ;
Index : 'INDEX' ;
Indexes : 'INDEXES' ;
Rebuild : 'REBUILD' ;
Functions : 'FUNCTIONS' ;
Msck : 'MSCK' ;
Repair : 'REPAIR' ;
Directory : 'DIRECTORY' ;
Local : 'LOCAL' ;
Transform : 'TRANSFORM' ;
Using : 'USING' ;
Cluster : 'CLUSTER' ;
Distribute : 'DISTRIBUTE' ;
Sort : 'SORT' ;
Union : 'UNION' ;
Load : 'LOAD' ;
Data : 'DATA' ;
Inpath : 'INPATH' ;
External : 'EXTERNAL' ;
Change : 'CHANGE' ;
Column : 'COLUMN' ;
First : 'FIRST' ;
After : 'AFTER' ;
Describe : 'DESCRIBE' ;
Rename : 'RENAME' ;
To : 'TO' ;
Tinyint : 'TINYINT' ;
Smallint : 'SMALLINT' ;
Int : 'INT' ;
Float : 'FLOAT' ;
Date : 'DATE' ;
Timestamp : 'TIMESTAMP' ;
Array : 'ARRAY' ;
Struct : 'STRUCT' ;
Map : 'MAP' ;
Uniontype : 'UNIONTYPE' ;
Reduce : 'REDUCE' ;
Partitioned : 'PARTITIONED' ;
Clustered : 'CLUSTERED' ;
Sorted : 'SORTED' ;
Buckets : 'BUCKETS' ;
Row : 'ROW' ;
Format : 'FORMAT' ;
Delimited : 'DELIMITED' ;
Fields : 'FIELDS' ;
Terminated : 'TERMINATED' ;
Escaped : 'ESCAPED' ;
Collection : 'COLLECTION' ;
Items : 'ITEMS' ;
Keys : 'KEYS' ;
Key_type : '$KEY$' ;
Lines : 'LINES' ;
Stored : 'STORED' ;
Fileformat : 'FILEFORMAT' ;
Sequencefile : 'SEQUENCEFILE' ;
Textfile : 'TEXTFILE' ;
Rcfile : 'RCFILE' ;
Cfile : 'CFILE' ;
Autofile : 'AUTOFILE' ;
Inputformat : 'INPUTFORMAT' ;
Outputformat : 'OUTPUTFORMAT' ;
Inputdriver : 'INPUTDRIVER' ;
Outputdriver : 'OUTPUTDRIVER' ;
Offline : 'OFFLINE' ;
Enable : 'ENABLE' ;
Disable : 'DISABLE' ;
Readonly : 'READONLY' ;
No_drop : 'NO_DROP' ;
Location : 'LOCATION' ;
Tablesample : 'TABLESAMPLE' ;
Bucket : 'BUCKET' ;
Out : 'OUT' ;
Of : 'OF' ;
Cast : 'CAST' ;
Add : 'ADD' ;
Replace : 'REPLACE' ;
Columns : 'COLUMNS' ;
Rlike : 'RLIKE' ;
Regexp : 'REGEXP' ;
Temporary : 'TEMPORARY' ;
Function : 'FUNCTION' ;
Explain : 'EXPLAIN' ;
Extended : 'EXTENDED' ;
Formatted : 'FORMATTED' ;
Serde : 'SERDE' ;
With : 'WITH' ;
Deferred : 'DEFERRED' ;
Serdeproperties : 'SERDEPROPERTIES' ;
Limit : 'LIMIT' ;
Set : 'SET' ;
Tblproperties : 'TBLPROPERTIES' ;
Idxproperties : 'IDXPROPERTIES' ;
Value_type : '$VALUE$' ;
Elem_type : '$ELEM$' ;
Case : 'CASE' ;
When : 'WHEN' ;
Mapjoin : 'MAPJOIN' ;
Streamtable : 'STREAMTABLE' ;
Hold_ddltime : 'HOLD_DDLTIME' ;
Clusterstatus : 'CLUSTERSTATUS' ;
Utc : 'UTC' ;
Utctimestamp : 'UTC_TIMESTAMP' ;
Long : 'LONG' ;
Delete : 'DELETE' ;
Fetch : 'FETCH' ;
Intersect : 'INTERSECT' ;
Database : 'DATABASE' ;
Databases : 'DATABASES' ;
Materialized : 'MATERIALIZED' ;
Schema : 'SCHEMA' ;
Schemas : 'SCHEMAS' ;
Grant : 'GRANT' ;
Revoke : 'REVOKE' ;
Ssl : 'SSL' ;
Undo : 'UNDO' ;
Lock : 'LOCK' ;
Locks : 'LOCKS' ;
Unlock : 'UNLOCK' ;
Shared : 'SHARED' ;
Exclusive : 'EXCLUSIVE' ;
Procedure : 'PROCEDURE' ;
Unsigned : 'UNSIGNED' ;
While : 'WHILE' ;
Reads : 'READS' ;
Purge : 'PURGE' ;
Range : 'RANGE' ;
Analyze : 'ANALYZE' ;
Before : 'BEFORE' ;
Between : 'BETWEEN' ;
Both : 'BOTH' ;
Binary : 'BINARY' ;
Cross : 'CROSS' ;
Cursor : 'CURSOR' ;
Trigger : 'TRIGGER' ;
Recordreader : 'RECORDREADER' ;
Recordwriter : 'RECORDWRITER' ;
Lateral : 'LATERAL' ;
Touch : 'TOUCH' ;
Archive : 'ARCHIVE' ;
Unarchive : 'UNARCHIVE' ;
Compute : 'COMPUTE' ;
Statistics : 'STATISTICS' ;
Use : 'USE' ;
Over : 'OVER' ;
Rows : 'ROWS' ;
Unbounded : 'UNBOUNDED' ;
Preceding : 'PRECEDING' ;
Following : 'FOLLOWING' ;
Current : 'CURRENT' ;

Colon : ':' ;
LSquare : '[' ;
RSquare : ']' ;
LCurly : '{' ;
RCurly : '}' ;
Divide : '/' ;
Mod : '%' ;
Div : 'DIV' ;
Ampersand : '&' ;
Tilde : '~' ;
Bitwiseor : '|' ;
Bitwisexor : '^' ;
Question : '?' ;

Identifier : (Letter | '_') (Letter | Digit | '_')* ;

fragment Letter : 'A'..'Z' | 'a'..'z' ;
fragment Digit : '0'..'9' ;
fragment CharSetName : '_' (Letter | Digit | '_' | '-' | '.' | ':')+ ;
fragment Number_Value : Digit+ ('.' Digit*)? ;

SL_Comment : '--' (~('\n' | '\r'))* { $channel = HIDDEN; } ;
ML_COMMENT : '/*' (options { greedy = false; } : .)* '*/' { $channel = HIDDEN; } ;
Space : (' ' | '\t' | '\r' | '\n' | '\f')+ { $channel = HIDDEN; } ;
