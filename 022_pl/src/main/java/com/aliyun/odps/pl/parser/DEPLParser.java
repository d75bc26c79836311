/*
 * Parses a token stream in the procedural language into an ANTLR 3 tree, with one method per
 * grammar rule. Each rule builds its subtree through the shared TreeAdaptor and returns it in a
 * small *_return scope. Parsing starts at depl and goes down through declareSection, body,
 * statementBlock and statement into the statement rules. Expressions are parsed by the chain
 * expression, orExpr, andExpr, notExpr, isNullExpr, relExpr and atom, from loosest to tightest
 * binding. Most rules push a context phrase on msgs when they start and pop it when they succeed,
 * so getErrorMessage can name the innermost rule that was running when a RecognitionException
 * escaped. forStatement keeps loopCount raised while its body is parsed, which lets
 * continueStatement and exitStatement reject use outside a loop.
 */
package com.aliyun.odps.pl.parser;

import java.util.Stack;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.tree.CommonTreeAdaptor;
import org.antlr.runtime.tree.RewriteRuleSubtreeStream;
import org.antlr.runtime.tree.RewriteRuleTokenStream;
import org.antlr.runtime.tree.TreeAdaptor;

/**
 * Parser whose token types are the int constants below. Each constant matches the position of its
 * name in tokenNames; for example, Declare = 22 and tokenNames[22] is "Declare". Several lookahead
 * tests compare ranges of these values with >= and <=. The numeric order of the constants is
 * therefore part of the parsing logic, and the token types read from input must use this same
 * numbering.
 */
public class DEPLParser extends Parser {
  /**
   * Indexed by token type. Entries 0 to 3 are the runtime's reserved types. TOK_DECLARESECTION (4)
   * through TOK_DATETIME (21) are used in this class only as node types for rewritten trees, and
   * the remaining entries name lexer tokens. getTokenNames hands this array to the runtime's
   * standard error wording.
   */
  public static final String[] tokenNames = new String[] { "<invalid>", "<EOR>",
      "<DOWN>", "<UP>", "TOK_DECLARESECTION", "TOK_VARIABLEDECLARATION",
      "TOK_STATEMENTBLOCK", "TOK_ASSIGNMENT", "TOK_EXP", "TOK_IDLIST",
      "TOK_IF", "TOK_FOR", "TOK_CONTINUE", "TOK_EXIT", "TOK_SQL", "TOK_PRINT",
      "TOK_ASSERT", "TOK_BIGINT", "TOK_DOUBLE", "TOK_STRING", "TOK_BOOLEAN",
      "TOK_DATETIME", "Declare", "Semi", "Identifier", "BIGINT", "DOUBLE",
      "STRING", "BOOLEAN", "DATETIME", "Begin", "End", "Assign", "If", "Then",
      "Elsif", "Else", "For", "In", "DoubleDot", "Loop", "Continue", "Exit",
      "Create", "Table", "Drop", "View", "Alter", "Insert", "From", "Read",
      "Count", "Show", "Select", "VariableRef", "Null", "Print", "Assert",
      "Or", "And", "Not", "Is", "Equals", "NEquals", "GTEquals", "LTEquals",
      "GT", "LT", "IntegerLiteral", "DoubleLiteral", "BooleanLiteral",
      "QuotedString", "OParen", "CParen", "Into", "Dollar", "Asterisk", "Dot",
      "Plus", "Minus", "Backslash", "Comma", "All", "Like", "Exists", "Asc",
      "Desc", "Order", "By", "Group", "Where", "As", "Distinct", "Overwrite",
      "Outer", "Uniquejoin", "Preserve", "Join", "Left", "Right", "Full", "On",
      "Partition", "Partitions", "Tables", "Index", "Indexes", "Rebuild",
      "Functions", "Msck", "Repair", "Directory", "Local", "Transform",
      "Using", "Cluster", "Distribute", "Sort", "Union", "Load", "Data",
      "Inpath", "External", "Change", "Column", "First", "After", "Describe",
      "Rename", "To", "Tinyint", "Smallint", "Int", "Float", "Date",
      "Timestamp", "Array", "Struct", "Map", "Uniontype", "Reduce",
      "Partitioned", "Clustered", "Sorted", "Buckets", "Row", "Format",
      "Delimited", "Fields", "Terminated", "Escaped", "Collection", "Items",
      "Keys", "Key_type", "Lines", "Stored", "Fileformat", "Sequencefile",
      "Textfile", "Rcfile", "Cfile", "Autofile", "Inputformat", "Outputformat",
      "Inputdriver", "Outputdriver", "Offline", "Enable", "Disable",
      "Readonly", "No_drop", "Location", "Tablesample", "Bucket", "Out", "Of",
      "Cast", "Add", "Replace", "Columns", "Rlike", "Regexp", "Temporary",
      "Function", "Explain", "Extended", "Formatted", "Serde", "With",
      "Deferred", "Serdeproperties", "Limit", "Set", "Tblproperties",
      "Idxproperties", "Value_type", "Elem_type", "Case", "When", "Mapjoin",
      "Streamtable", "Hold_ddltime", "Clusterstatus", "Utc", "Utctimestamp",
      "Long", "Delete", "Fetch", "Intersect", "Database", "Databases",
      "Materialized", "Schema", "Schemas", "Grant", "Revoke", "Ssl", "Undo",
      "Lock", "Locks", "Unlock", "Shared", "Exclusive", "Procedure",
      "Unsigned", "While", "Reads", "Purge", "Range", "Analyze", "Before",
      "Between", "Both", "Binary", "Cross", "Cursor", "Trigger", "Recordreader",
      "Recordwriter", "Lateral", "Touch", "Archive", "Unarchive", "Compute",
      "Statistics", "Use", "Over", "Rows", "Unbounded", "Preceding",
      "Following", "Current", "Colon", "LSquare", "RSquare", "LCurly",
      "RCurly", "Divide", "Mod", "Div", "Ampersand", "Tilde", "Bitwiseor",
      "Bitwisexor", "Question", "Letter", "Digit", "CharSetName",
      "Number_Value", "SL_Comment", "ML_COMMENT", "Space" };
  /**
   * The declaration order of these constants carries no meaning, but their values do. The ranges
   * Continue..Create (41..43), Alter..Select (47..53), Null..Assert (55..57), Equals..LT (62..67)
   * and the SQL swallow ranges are all tested numerically, so renumbering a token inside or next
   * to them changes which tokens those tests accept.
   */
  public static final int Format = 146;
  public static final int Statistics = 245;
  public static final int Insert = 48;
  public static final int TOK_ASSIGNMENT = 7;
  public static final int TOK_ASSERT = 16;
  public static final int Array = 136;
  public static final int Cross = 235;
  public static final int Repair = 110;
  public static final int Where = 90;
  public static final int Unbounded = 249;
  public static final int Elsif = 35;
  /**
   * EOF is -1, below every range tested in swallowToSemiWithVariableRef and notSemiAndVariableRef.
   * End of input is therefore never taken as part of a swallowed SQL statement, and it stops that
   * loop just as Semi does.
   */
  public static final int EOF = -1;
  public static final int Int = 132;
  public static final int Bitwiseor = 263;
  public static final int Out = 175;
  public static final int Offline = 167;
  public static final int To = 129;
  public static final int Bucket = 174;
  public static final int RSquare = 255;
  public static final int Union = 118;
  public static final int Tinyint = 130;
  public static final int When = 199;
  public static final int Functions = 108;
  public static final int Rename = 128;
  public static final int Index = 105;
  public static final int Tables = 104;
  public static final int Schemas = 214;
  public static final int Dollar = 75;
  public static final int Limit = 192;
  /**
   * Null plays three roles: it starts a null statement, it is an operand in atom, and it ends an
   * Is [Not] Null test. Because statement sends a leading Null to nullStatement, a statement can
   * never begin with a Null operand.
   */
  public static final int Null = 55;
  public static final int Analyze = 230;
  public static final int Exclusive = 223;
  public static final int Mod = 259;
  public static final int Lateral = 240;
  public static final int Serde = 188;
  public static final int TOK_BIGINT = 17;
  public static final int Distribute = 116;
  public static final int Idxproperties = 195;
  public static final int Partition = 102;
  public static final int Smallint = 131;
  public static final int Drop = 45;
  public static final int Question = 265;
  /**
   * Create (43) closes the range Continue..Create that statementBlock uses to recognise Continue,
   * Exit and Create as statement starts in a single test.
   */
  public static final int Create = 43;
  public static final int TOK_SQL = 14;
  public static final int Rcfile = 160;
  public static final int Inputdriver = 165;
  public static final int RCurly = 257;
  public static final int With = 189;
  public static final int From = 49;
  public static final int Right = 99;
  public static final int Items = 152;
  public static final int Asc = 85;
  public static final int Range = 229;
  public static final int Cfile = 161;
  public static final int Inputformat = 163;
  public static final int Function = 184;
  public static final int Key_type = 154;
  public static final int Recordreader = 238;
  public static final int GT = 66;
  public static final int Outer = 94;
  public static final int Msck = 109;
  public static final int Explain = 185;
  public static final int Enable = 168;
  public static final int Tablesample = 173;
  public static final int DoubleLiteral = 69;
  public static final int TOK_STATEMENTBLOCK = 6;
  public static final int BooleanLiteral = 70;
  public static final int Partitions = 103;
  public static final int Load = 119;
  /**
   * TOK_EXP is the node type of every If, Elsif and Else branch, not of expressions in general.
   * Assignments, prints, asserts and loop bounds carry their expression trees directly, without a
   * TOK_EXP wrapper.
   */
  public static final int TOK_EXP = 8;
  public static final int Textfile = 159;
  public static final int Recordwriter = 239;
  public static final int CharSetName = 268;
  public static final int Temporary = 183;
  public static final int TOK_DOUBLE = 18;
  /**
   * No rule method names a token type from Into (74) upward, apart from Space as a range bound.
   * Those types can appear in the tree only as tokens swallowed inside an SQL statement.
   */
  public static final int Into = 74;
  public static final int While = 226;
  public static final int TOK_DATETIME = 21;
  public static final int QuotedString = 71;
  public static final int Add = 178;
  public static final int Set = 193;
  /**
   * Space (272) is the highest type and the upper end of the swallow ranges. A token type numbered
   * above it would not be accepted inside SQL statements unless those ranges were widened.
   */
  public static final int Space = 272;
  public static final int Current = 252;
  public static final int Between = 232;
  public static final int Binary = 234;
  public static final int Assign = 32;
  public static final int Change = 123;
  public static final int Overwrite = 93;
  public static final int Terminated = 149;
  public static final int GTEquals = 64;
  public static final int Print = 56;
  public static final int Hold_ddltime = 202;
  public static final int Databases = 211;
  public static final int Sequencefile = 158;
  public static final int Unarchive = 243;
  public static final int Or = 58;
  public static final int Extended = 186;
  public static final int Read = 50;
  public static final int Struct = 137;
  public static final int Div = 260;
  public static final int Clusterstatus = 203;
  public static final int As = 91;
  public static final int Continue = 41;
  public static final int Unsigned = 225;
  public static final int Procedure = 224;
  public static final int Mapjoin = 200;
  public static final int Lock = 219;
  public static final int Cursor = 236;
  public static final int Trigger = 237;
  public static final int Declare = 22;
  public static final int Transform = 113;
  public static final int Full = 100;
  public static final int Divide = 258;
  public static final int Unlock = 221;
  /**
   * VariableRef (54) lies between Select (53) and Null (55). This is the second gap that the SQL
   * swallowing ranges leave open, so VariableRef needs its own alternative there.
   */
  public static final int VariableRef = 54;
  public static final int Tblproperties = 194;
  public static final int Ampersand = 261;
  public static final int By = 88;
  public static final int TOK_EXIT = 13;
  public static final int Archive = 242;
  public static final int Over = 247;
  public static final int Locks = 220;
  public static final int Local = 112;
  public static final int Shared = 222;
  public static final int Reduce = 140;
  public static final int Rebuild = 107;
  public static final int Rlike = 181;
  public static final int BIGINT = 25;
  public static final int No_drop = 171;
  public static final int Join = 97;
  public static final int Readonly = 170;
  public static final int IntegerLiteral = 68;
  public static final int Bitwisexor = 264;
  public static final int DoubleDot = 39;
  public static final int STRING = 27;
  public static final int Directory = 111;
  public static final int Rows = 248;
  public static final int LT = 67;
  public static final int Before = 231;
  public static final int First = 125;
  public static final int Cluster = 115;
  public static final int Touch = 241;
  public static final int Group = 89;
  public static final int After = 126;
  public static final int Data = 120;
  public static final int Date = 134;
  public static final int Distinct = 92;
  public static final int Describe = 127;
  /**
   * Identifier has several uses. It names a variable in the declare section, it is the loop
   * counter in for, it starts an assignment when it begins a statement, and it is an operand in
   * atom.
   */
  public static final int Identifier = 24;
  public static final int Long = 206;
  public static final int TOK_IDLIST = 9;
  public static final int Lines = 155;
  public static final int CParen = 73;
  public static final int Show = 52;
  public static final int Clustered = 142;
  public static final int Ssl = 217;
  public static final int LCurly = 256;
  public static final int Left = 98;
  public static final int DOUBLE = 26;
  public static final int Formatted = 187;
  public static final int Inpath = 121;
  public static final int Escaped = 150;
  public static final int SL_Comment = 270;
  public static final int Row = 145;
  public static final int Tilde = 262;
  public static final int Use = 246;
  public static final int TOK_VARIABLEDECLARATION = 5;
  public static final int Materialized = 212;
  public static final int Elem_type = 197;
  public static final int Outputformat = 164;
  public static final int Table = 44;
  public static final int Colon = 253;
  public static final int Grant = 215;
  public static final int Autofile = 162;
  public static final int Desc = 86;
  public static final int Float = 133;
  public static final int Collection = 151;
  public static final int Minus = 79;
  /**
   * Semi (23) sits between Declare (22) and Identifier (24). The SQL swallowing ranges split at
   * this gap to exclude exactly Semi, which is how a swallowed statement stops at its terminator.
   */
  public static final int Semi = 23;
  public static final int Fields = 148;
  public static final int Schema = 213;
  public static final int TOK_STRING = 19;
  public static final int Timestamp = 135;
  public static final int Keys = 153;
  public static final int Backslash = 80;
  public static final int External = 122;
  public static final int Intersect = 209;
  public static final int On = 101;
  public static final int Value_type = 196;
  public static final int Else = 36;
  /**
   * Equals through LT (62 to 67) are the six comparison operators that relExpr accepts as one
   * contiguous range. A new comparison token would have to be numbered inside this range to be
   * recognised there.
   */
  public static final int Equals = 62;
  public static final int Letter = 266;
  public static final int Alter = 47;
  public static final int Of = 176;
  public static final int Loop = 40;
  public static final int Reads = 227;
  public static final int End = 31;
  public static final int Exit = 42;
  public static final int OParen = 72;
  public static final int TOK_CONTINUE = 12;
  public static final int TOK_FOR = 11;
  public static final int Uniquejoin = 95;
  public static final int All = 82;
  public static final int Assert = 57;
  public static final int TOK_DECLARESECTION = 4;
  public static final int Column = 124;
  public static final int Cast = 177;
  public static final int Preceding = 250;
  public static final int Case = 198;
  public static final int Delete = 207;
  public static final int Begin = 30;
  public static final int Utctimestamp = 205;
  public static final int Regexp = 182;
  public static final int ML_COMMENT = 271;
  public static final int Sort = 117;
  public static final int BOOLEAN = 28;
  public static final int Purge = 228;
  public static final int Map = 138;
  public static final int Preserve = 96;
  public static final int Like = 83;
  public static final int Deferred = 190;
  public static final int Fetch = 208;
  public static final int Indexes = 106;
  public static final int Select = 53;
  public static final int Exists = 84;
  public static final int Following = 251;
  public static final int TOK_IF = 10;
  public static final int Buckets = 144;
  public static final int If = 33;
  public static final int And = 59;
  public static final int Fileformat = 157;
  public static final int Columns = 180;
  public static final int Asterisk = 76;
  public static final int Sorted = 143;
  public static final int Count = 51;
  public static final int In = 38;
  public static final int Disable = 169;
  public static final int Database = 210;
  public static final int NEquals = 63;
  public static final int Then = 34;
  public static final int Order = 87;
  public static final int Delimited = 147;
  public static final int Stored = 156;
  /**
   * Is serves two purposes. It is the keyword matched in isNull, and through create(Is, "Is") it
   * is also the type of the fresh root node that isNullExpr builds for a null test.
   */
  public static final int Is = 61;
  public static final int DATETIME = 29;
  public static final int Outputdriver = 166;
  public static final int Number_Value = 269;
  public static final int View = 46;
  public static final int Utc = 204;
  public static final int Digit = 267;
  public static final int TOK_BOOLEAN = 20;
  public static final int For = 37;
  public static final int Revoke = 216;
  public static final int TOK_PRINT = 15;
  public static final int Partitioned = 141;
  public static final int Plus = 78;
  public static final int Both = 233;
  public static final int Undo = 218;
  public static final int Location = 172;
  /**
   * Not has two uses that are told apart only by position: a prefix operator in notExpr, and the
   * optional token after Is in isNull.
   */
  public static final int Not = 60;
  public static final int Dot = 77;
  public static final int Replace = 179;
  public static final int LSquare = 254;
  public static final int Using = 114;
  public static final int Uniontype = 139;
  public static final int Serdeproperties = 191;
  public static final int Comma = 81;
  public static final int Compute = 244;
  public static final int Streamtable = 201;
  public static final int LTEquals = 65;

  /**
   * Token types coming from input must follow the numbering above. Trees are built with a
   * CommonTreeAdaptor unless setTreeAdaptor replaces it before parsing.
   */
  public DEPLParser(TokenStream input) {
    super(input);
  }

  /**
   * Every node and subtree in the rule methods and in the rewrite streams is created through this
   * adaptor, so it decides the node class of the whole result tree. Set it before calling depl,
   * because each rule reads the field when it starts.
   */
  protected TreeAdaptor adaptor = new CommonTreeAdaptor();

  public void setTreeAdaptor(TreeAdaptor adaptor) {
    this.adaptor = adaptor;
  }

  public TreeAdaptor getTreeAdaptor() {
    return adaptor;
  }

  @Override
  public String[] getTokenNames() {
    return DEPLParser.tokenNames;
  }

  @Override
  public String getGrammarFileName() {
    return "/home/admin/devuser/data_engine/java/procedural_language/src/com/aliyun/odps/pl/grammar/DEPL.g";
  }

  /**
   * Stack of context phrases such as "if stat" or "expression". Most rules push a phrase when they
   * start and pop it only when they return normally. When a RecognitionException escapes, the
   * entries for the failing rule and its callers therefore stay, and getErrorMessage reports the
   * top one. sqlPrefix, swallowToSemiWithVariableRef, notSemiAndVariableRef, isNull and atom push
   * nothing, so errors inside them are reported with their caller's phrase.
   */
  Stack<String> msgs = new Stack<String>();

  /**
   * Number of forStatement rules whose body is currently being parsed. A value of 0 means the
   * parser is outside every loop, which makes CONTINUE and EXIT illegal. For example, with For i
   * ... Loop For j ... Loop Exit Semi, the count is 2 at the Exit.
   */
  int loopCount = 0;

  /**
   * Carries a ready-made message for rule violations found while parsing, such as CONTINUE outside
   * a loop. Constructing it from the input stream records the current token as the error position.
   * getErrorMessage returns its text unchanged, without the usual context suffix.
   */
  public class DEPLRecognitionException extends RecognitionException {
    private String message;

    public DEPLRecognitionException(IntStream input, String message) {
      super(input);
      this.message = message;
    }

    @Override
    public String getMessage() {
      return message;
    }
  }

  @Override
  public String getErrorMessage(RecognitionException e, String[] tokenNames) {
    String msg = null;
    if (e instanceof NoViableAltException) {
      NoViableAltException nvae = (NoViableAltException) e;
      msg = "cannot recognize input " + getTokenErrorDisplay(e.token);
    } else if (e instanceof MismatchedSetException) {
      MismatchedSetException mse = (MismatchedSetException) e;
      msg = "mismatched input " + getTokenErrorDisplay(e.token)
          + " expecting set " + mse.expecting;
    } else if (e instanceof DEPLRecognitionException) {
      // Rule-violation messages are returned at once, so the context suffix below is never added
      // to them.
      return e.getMessage();
    } else {
      // This branch covers MismatchedTokenException from mismatch and EarlyExitException from the
      // SQL swallow loop, both of which use the runtime's standard wording.
      msg = super.getErrorMessage(e, tokenNames);
    }

    // The stack is peeked, not popped, so calling this again for the same failure gives the same
    // text.
    if (msgs.size() > 0) {
      msg += " in " + msgs.peek();
    }

    return msg;
  }

  /**
   * Throws as soon as a token does not match, instead of trying to repair the input by skipping or
   * inserting a token. The first wrong token therefore ends the parse, and the follow set is
   * ignored.
   */
  protected void mismatch(IntStream input, int ttype, BitSet follow)
      throws RecognitionException {
    throw new MismatchedTokenException(ttype, input);
  }

  /**
   * Rethrows the exception it receives. The set matches in notSemiAndVariableRef and relExpr call
   * this before their own throw, so a set mismatch also ends the parse.
   */
  public void recoverFromMismatchedSet(IntStream input, RecognitionException e,
      BitSet follow) throws RecognitionException {
    throw e;
  }

  /**
   * Result of depl. start and stop are the first and last tokens the rule covered, and tree is the
   * built tree. Every *_return class below has this same shape for its own rule.
   */
  public static class depl_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // depl : ( Declare declareSection )? body ;
  public final DEPLParser.depl_return depl() throws RecognitionException {
    // Entry point of the parse. It collects the optional declare section and the body into a nil
    // list. rulePostProcessing returns the single child of a nil root in its place, so without
    // Declare the result is the TOK_STATEMENTBLOCK tree alone. With Declare, the result is a list
    // holding TOK_DECLARESECTION followed by TOK_STATEMENTBLOCK. The method returns as soon as
    // body has matched its closing Semi, and any later tokens stay unread in the stream.
    DEPLParser.depl_return retval = new DEPLParser.depl_return();
    // LT(1), read before anything is consumed, is the first token of this rule. Every rule records
    // start this way and stop as LT(-1) once it has finished matching.
    retval.start = input.LT(1);

    Object root_0 = null;

    Token Declare1 = null;
    DEPLParser.declareSection_return declareSection2 = null;

    DEPLParser.body_return body3 = null;

    Object Declare1_tree = null;

    // Pushed before the try, so a failure anywhere in the program reports at least this phrase. It
    // is popped only on success.
    msgs.push("odps procedural language");

    try {
      {
        root_0 = (Object) adaptor.nil();

        // One token of lookahead decides. Only Declare selects the declare section; any other
        // token goes straight to body, which then requires Begin.
        int alt1 = 2;
        int LA1_0 = input.LA(1);

        if ((LA1_0 == Declare)) {
          alt1 = 1;
        }
        switch (alt1) {
        case 1:
          {
            Declare1 = input.LT(1);
            // The Declare keyword is matched but never added to the tree.
            match(input, Declare, FOLLOW_Declare_in_depl223);

            // pushFollow before a sub-rule call and _fsp-- after it keep the follow-set stack
            // balanced. Every sub-rule call in this class is wrapped in that pair, and a thrown
            // exception skips the decrement.
            pushFollow(FOLLOW_declareSection_in_depl226);
            declareSection2 = declareSection();

            _fsp--;

            adaptor.addChild(root_0, declareSection2.getTree());

          }
          break;

        }

        pushFollow(FOLLOW_body_in_depl230);
        body3 = body();

        _fsp--;

        adaptor.addChild(root_0, body3.getTree());

      }

      // stop is the last token consumed. setTokenBoundaries records start and stop on the tree,
      // which lets a node be traced back to its token range.
      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      // Placed inside the try after all matching, so a sub-rule that throws skips it and leaves
      // this phrase on msgs.
      msgs.pop();

    } catch (RecognitionException re) {
      // Rethrown unchanged. No rule in this class catches an error in order to recover, so the
      // first RecognitionException reaches the caller of depl.
      throw re;
    }
    return retval;
  }

  public static class declareSection_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // declareSection : ( variableDeclaration Semi )* -> ^( TOK_DECLARESECTION ( variableDeclaration )* ) ;
  public final DEPLParser.declareSection_return declareSection()
      throws RecognitionException {
    // Collects zero or more variable declarations, each ended by Semi, under one
    // TOK_DECLARESECTION node. The loop runs while the next token is Identifier, so it stops at
    // Begin. Example: Declare a BIGINT Semi b STRING Semi Begin gives ^(TOK_DECLARESECTION
    // ^(TOK_VARIABLEDECLARATION a TOK_BIGINT) ^(TOK_VARIABLEDECLARATION b TOK_STRING)). Declare
    // followed directly by Begin gives a TOK_DECLARESECTION with no children.
    DEPLParser.declareSection_return retval = new DEPLParser.declareSection_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    Token Semi5 = null;
    DEPLParser.variableDeclaration_return variableDeclaration4 = null;

    Object Semi5_tree = null;
    // Semi tokens are gathered into this stream, but the rewrite below never reads it, so the
    // separators do not appear in the tree.
    RewriteRuleTokenStream stream_Semi = new RewriteRuleTokenStream(adaptor,
        "token Semi");
    // Keeps each declaration subtree in input order until the rewrite moves them under the section
    // node.
    RewriteRuleSubtreeStream stream_variableDeclaration = new RewriteRuleSubtreeStream(
        adaptor, "rule variableDeclaration");
    msgs.push("declare section");
    try {
      {
        loop2: do {
          int alt2 = 2;
          int LA2_0 = input.LA(1);

          if ((LA2_0 == Identifier)) {
            alt2 = 1;
          }

          switch (alt2) {
          case 1:
          {
            pushFollow(FOLLOW_variableDeclaration_in_declareSection260);
            variableDeclaration4 = variableDeclaration();

            _fsp--;

            stream_variableDeclaration.add(variableDeclaration4.getTree());
            Semi5 = input.LT(1);
            // Each declaration must end with Semi. If one is missing, a MismatchedTokenException
            // is thrown with "declare section" on top of msgs, because variableDeclaration has
            // already popped its own phrase.
            match(input, Semi, FOLLOW_Semi_in_declareSection262);
            stream_Semi.add(Semi5);

          }
            break;

          default:
            break loop2;
          }
        } while (true);

        retval.tree = root_0;
        RewriteRuleSubtreeStream stream_retval = new RewriteRuleSubtreeStream(
            adaptor, "token retval",
            retval != null ? retval.tree : null);

        // root_0 is replaced by a fresh nil list, so only the rewritten tree below becomes the
        // rule's result. The same step appears in every rule that has a rewrite.
        root_0 = (Object) adaptor.nil();
        // -> ^( TOK_DECLARESECTION ( variableDeclaration )* )
        {
          {
            Object root_1 = (Object) adaptor.nil();
            // Calling becomeRoot with an imaginary node and an empty nil list yields that node as
            // a bare root ready to take children. Every ^( TOK_... ) rewrite in this class creates
            // its root this way.
            root_1 = (Object) adaptor.becomeRoot(
                (Object) adaptor.create(TOK_DECLARESECTION,
                    "TOK_DECLARESECTION"),
                root_1);

            // Emits declarations in the order they were parsed. Because of the hasNext check, an
            // empty section still produces a childless node instead of failing.
            while (stream_variableDeclaration.hasNext()) {
              adaptor.addChild(root_1, stream_variableDeclaration.next());

            }
            stream_variableDeclaration.reset();

            adaptor.addChild(root_0, root_1);
          }

        }

        retval.tree = root_0;

      }

      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      msgs.pop();

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class variableDeclaration_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // variableDeclaration : Identifier type -> ^( TOK_VARIABLEDECLARATION Identifier type ) ;
  public final DEPLParser.variableDeclaration_return variableDeclaration()
      throws RecognitionException {
    // Matches a name followed by a type keyword and returns ^(TOK_VARIABLEDECLARATION name
    // typeNode). The name must be an Identifier. A line that starts with some other token, such as
    // a type keyword, does not enter this rule at all: it ends the declareSection loop, and the
    // parse then fails in body when it tries to match Begin.
    DEPLParser.variableDeclaration_return retval = new DEPLParser.variableDeclaration_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    Token Identifier6 = null;
    DEPLParser.type_return type7 = null;

    Object Identifier6_tree = null;
    RewriteRuleTokenStream stream_Identifier = new RewriteRuleTokenStream(
        adaptor, "token Identifier");
    RewriteRuleSubtreeStream stream_type = new RewriteRuleSubtreeStream(
        adaptor, "rule type");
    msgs.push("variable declaration");
    try {
      {
        Identifier6 = input.LT(1);
        match(input, Identifier, FOLLOW_Identifier_in_variableDeclaration308);
        stream_Identifier.add(Identifier6);
        pushFollow(FOLLOW_type_in_variableDeclaration310);
        type7 = type();

        _fsp--;

        stream_type.add(type7.getTree());

        retval.tree = root_0;
        RewriteRuleSubtreeStream stream_retval = new RewriteRuleSubtreeStream(
            adaptor, "token retval",
            retval != null ? retval.tree : null);

        root_0 = (Object) adaptor.nil();
        // -> ^( TOK_VARIABLEDECLARATION Identifier type )
        {
          {
            Object root_1 = (Object) adaptor.nil();
            root_1 = (Object) adaptor.becomeRoot(
                (Object) adaptor.create(TOK_VARIABLEDECLARATION,
                    "TOK_VARIABLEDECLARATION"),
                root_1);

            // next() on a token stream builds a node from the saved Identifier token, so the tree
            // keeps the variable's source text and position.
            adaptor.addChild(root_1, stream_Identifier.next());
            adaptor.addChild(root_1, stream_type.next());

            adaptor.addChild(root_0, root_1);
          }

        }

        retval.tree = root_0;

      }

      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      msgs.pop();

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class type_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // type : ( BIGINT -> TOK_BIGINT | DOUBLE -> TOK_DOUBLE | STRING -> TOK_STRING | BOOLEAN -> TOK_BOOLEAN | DATETIME -> TOK_DATETIME );
  public final DEPLParser.type_return type() throws RecognitionException {
    // Maps each of the five type keywords to its imaginary node: BIGINT to TOK_BIGINT, DOUBLE to
    // TOK_DOUBLE, STRING to TOK_STRING, BOOLEAN to TOK_BOOLEAN and DATETIME to TOK_DATETIME. The
    // keyword token is matched and dropped, so the node carries only its type and the fixed text
    // given to create, with no source position.
    DEPLParser.type_return retval = new DEPLParser.type_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    Token BIGINT8 = null;
    Token DOUBLE9 = null;
    Token STRING10 = null;
    Token BOOLEAN11 = null;
    Token DATETIME12 = null;

    Object BIGINT8_tree = null;
    Object DOUBLE9_tree = null;
    Object STRING10_tree = null;
    Object BOOLEAN11_tree = null;
    Object DATETIME12_tree = null;
    RewriteRuleTokenStream stream_DOUBLE = new RewriteRuleTokenStream(adaptor,
        "token DOUBLE");
    RewriteRuleTokenStream stream_BOOLEAN = new RewriteRuleTokenStream(adaptor,
        "token BOOLEAN");
    RewriteRuleTokenStream stream_BIGINT = new RewriteRuleTokenStream(adaptor,
        "token BIGINT");
    RewriteRuleTokenStream stream_DATETIME = new RewriteRuleTokenStream(
        adaptor, "token DATETIME");
    RewriteRuleTokenStream stream_STRING = new RewriteRuleTokenStream(adaptor,
        "token STRING");
    msgs.push("variable type");
    try {
      // The choice depends only on LA(1). Any other token raises NoViableAltException, which is
      // reported as "cannot recognize input" plus that token and " in variable type".
      int alt3 = 5;
      switch (input.LA(1)) {
      case BIGINT: {
        alt3 = 1;
      }
        break;
      case DOUBLE: {
        alt3 = 2;
      }
        break;
      case STRING: {
        alt3 = 3;
      }
        break;
      case BOOLEAN: {
        alt3 = 4;
      }
        break;
      case DATETIME: {
        alt3 = 5;
      }
        break;
      default:
        NoViableAltException nvae = new NoViableAltException(
            "130:1: type : ( BIGINT -> TOK_BIGINT | DOUBLE -> TOK_DOUBLE | STRING -> TOK_STRING | BOOLEAN -> TOK_BOOLEAN | DATETIME -> TOK_DATETIME );",
            3, 0, input);

        throw nvae;
      }

      switch (alt3) {
      case 1:
      {
        BIGINT8 = input.LT(1);
        match(input, BIGINT, FOLLOW_BIGINT_in_type355);
        stream_BIGINT.add(BIGINT8);

        retval.tree = root_0;
        RewriteRuleSubtreeStream stream_retval = new RewriteRuleSubtreeStream(
            adaptor, "token retval",
            retval != null ? retval.tree : null);

        root_0 = (Object) adaptor.nil();
        // -> TOK_BIGINT
        {
          // Only the imaginary node is added. The matched BIGINT token stays in its stream, and
          // the same holds in the four cases that follow.
          adaptor.addChild(root_0, (Object) adaptor.create(TOK_BIGINT,
              "TOK_BIGINT"));

        }

        retval.tree = root_0;

      }
        break;
      case 2:
      {
        DOUBLE9 = input.LT(1);
        match(input, DOUBLE, FOLLOW_DOUBLE_in_type370);
        stream_DOUBLE.add(DOUBLE9);

        retval.tree = root_0;
        RewriteRuleSubtreeStream stream_retval = new RewriteRuleSubtreeStream(
            adaptor, "token retval",
            retval != null ? retval.tree : null);

        root_0 = (Object) adaptor.nil();
        // -> TOK_DOUBLE
        {
          adaptor.addChild(root_0, (Object) adaptor.create(TOK_DOUBLE,
              "TOK_DOUBLE"));

        }

        retval.tree = root_0;

      }
        break;
      case 3:
      {
        STRING10 = input.LT(1);
        match(input, STRING, FOLLOW_STRING_in_type385);
        stream_STRING.add(STRING10);

        retval.tree = root_0;
        RewriteRuleSubtreeStream stream_retval = new RewriteRuleSubtreeStream(
            adaptor, "token retval",
            retval != null ? retval.tree : null);

        root_0 = (Object) adaptor.nil();
        // -> TOK_STRING
        {
          adaptor.addChild(root_0, (Object) adaptor.create(TOK_STRING,
              "TOK_STRING"));

        }

        retval.tree = root_0;

      }
        break;
      case 4:
      {
        BOOLEAN11 = input.LT(1);
        match(input, BOOLEAN, FOLLOW_BOOLEAN_in_type400);
        stream_BOOLEAN.add(BOOLEAN11);

        retval.tree = root_0;
        RewriteRuleSubtreeStream stream_retval = new RewriteRuleSubtreeStream(
            adaptor, "token retval",
            retval != null ? retval.tree : null);

        root_0 = (Object) adaptor.nil();
        // -> TOK_BOOLEAN
        {
          adaptor.addChild(root_0, (Object) adaptor.create(TOK_BOOLEAN,
              "TOK_BOOLEAN"));

        }

        retval.tree = root_0;

      }
        break;
      case 5:
      {
        DATETIME12 = input.LT(1);
        match(input, DATETIME, FOLLOW_DATETIME_in_type414);
        stream_DATETIME.add(DATETIME12);

        retval.tree = root_0;
        RewriteRuleSubtreeStream stream_retval = new RewriteRuleSubtreeStream(
            adaptor, "token retval",
            retval != null ? retval.tree : null);

        root_0 = (Object) adaptor.nil();
        // -> TOK_DATETIME
        {
          adaptor.addChild(root_0, (Object) adaptor.create(TOK_DATETIME,
              "TOK_DATETIME"));

        }

        retval.tree = root_0;

      }
        break;

      }
      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      msgs.pop();

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class body_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // body : Begin statementBlock End Semi -> statementBlock ;
  public final DEPLParser.body_return body() throws RecognitionException {
    // Requires Begin, a statement block, End and Semi, in that order, and returns only the block's
    // tree. The three keyword tokens are matched for structure and then dropped. A missing Semi
    // after End throws with "statement body" on top of msgs.
    DEPLParser.body_return retval = new DEPLParser.body_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    Token Begin13 = null;
    Token End15 = null;
    Token Semi16 = null;
    DEPLParser.statementBlock_return statementBlock14 = null;

    Object Begin13_tree = null;
    Object End15_tree = null;
    Object Semi16_tree = null;
    RewriteRuleTokenStream stream_End = new RewriteRuleTokenStream(adaptor,
        "token End");
    RewriteRuleTokenStream stream_Semi = new RewriteRuleTokenStream(adaptor,
        "token Semi");
    RewriteRuleTokenStream stream_Begin = new RewriteRuleTokenStream(adaptor,
        "token Begin");
    RewriteRuleSubtreeStream stream_statementBlock = new RewriteRuleSubtreeStream(
        adaptor, "rule statementBlock");
    msgs.push("statement body");
    try {
      {
        Begin13 = input.LT(1);
        match(input, Begin, FOLLOW_Begin_in_body452);
        stream_Begin.add(Begin13);
        pushFollow(FOLLOW_statementBlock_in_body454);
        statementBlock14 = statementBlock();

        _fsp--;

        stream_statementBlock.add(statementBlock14.getTree());
        End15 = input.LT(1);
        // The block stops at the first token that cannot start a statement. If that token is
        // anything other than End, for example a stray Then, this match fails.
        match(input, End, FOLLOW_End_in_body456);
        stream_End.add(End15);
        Semi16 = input.LT(1);
        match(input, Semi, FOLLOW_Semi_in_body458);
        stream_Semi.add(Semi16);

        retval.tree = root_0;
        RewriteRuleSubtreeStream stream_retval = new RewriteRuleSubtreeStream(
            adaptor, "token retval",
            retval != null ? retval.tree : null);

        root_0 = (Object) adaptor.nil();
        // -> statementBlock
        {
          // Exactly one block was added to the stream above, so a single next() moves it into the
          // result.
          adaptor.addChild(root_0, stream_statementBlock.next());

        }

        retval.tree = root_0;

      }

      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      msgs.pop();

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class statementBlock_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // statementBlock : ( statement Semi )* -> ^( TOK_STATEMENTBLOCK ( statement )* ) ;
  public final DEPLParser.statementBlock_return statementBlock()
      throws RecognitionException {
    // Repeats statement followed by Semi while the next token can start a statement, then puts
    // every statement tree, in order, under one TOK_STATEMENTBLOCK. The loop ends at any other
    // token, such as End, Elsif or Else, and leaves it for the enclosing rule to match. An empty
    // block still yields a childless TOK_STATEMENTBLOCK.
    DEPLParser.statementBlock_return retval = new DEPLParser.statementBlock_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    Token Semi18 = null;
    DEPLParser.statement_return statement17 = null;

    Object Semi18_tree = null;
    RewriteRuleTokenStream stream_Semi = new RewriteRuleTokenStream(adaptor,
        "token Semi");
    RewriteRuleSubtreeStream stream_statement = new RewriteRuleSubtreeStream(
        adaptor, "rule statement");
    msgs.push("statement block");
    try {
      {
        loop4: do {
          int alt4 = 2;
          // The test below accepts the same tokens as the switch in statement: Identifier, If,
          // For, Continue, Exit, Create, Drop, Alter, Insert, From, Read, Count, Show, Select,
          // Null, Print and Assert. Continue..Create is 41..43, Alter..Select is 47..53 and
          // Null..Assert is 55..57. Table (44) and View (46) fall in the gaps, so neither can
          // start a statement.
          int LA4_0 = input.LA(1);

          // tokens that can start a statement
          if ((LA4_0 == Identifier || LA4_0 == If || LA4_0 == For
              || LA4_0 >= Continue && LA4_0 <= Create || LA4_0 == Drop
              || LA4_0 >= Alter && LA4_0 <= Select
              || LA4_0 >= Null && LA4_0 <= Assert)) {
            alt4 = 1;
          }

          switch (alt4) {
          case 1:
          {
            pushFollow(FOLLOW_statement_in_statementBlock491);
            statement17 = statement();

            _fsp--;

            // A null statement's tree is null, and adding null to a rewrite stream has no effect,
            // so NULL statements leave no child in the block. For example, Null Semi Print 1 Semi
            // gives a block with only the TOK_PRINT child.
            stream_statement.add(statement17.getTree());
            Semi18 = input.LT(1);
            // Every statement must be followed by Semi here, including if and for statements. The
            // Semi after End If or End Loop is matched on this line, not inside ifStatement or
            // forStatement.
            match(input, Semi, FOLLOW_Semi_in_statementBlock493);
            stream_Semi.add(Semi18);

          }
            break;

          default:
            break loop4;
          }
        } while (true);

        retval.tree = root_0;
        RewriteRuleSubtreeStream stream_retval = new RewriteRuleSubtreeStream(
            adaptor, "token retval",
            retval != null ? retval.tree : null);

        root_0 = (Object) adaptor.nil();
        // -> ^( TOK_STATEMENTBLOCK ( statement )* )
        {
          {
            Object root_1 = (Object) adaptor.nil();
            root_1 = (Object) adaptor.becomeRoot(
                (Object) adaptor.create(TOK_STATEMENTBLOCK,
                    "TOK_STATEMENTBLOCK"),
                root_1);

            while (stream_statement.hasNext()) {
              adaptor.addChild(root_1, stream_statement.next());

            }
            stream_statement.reset();

            adaptor.addChild(root_0, root_1);
          }

        }

        retval.tree = root_0;

      }

      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      msgs.pop();

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class statement_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // statement : ( assignment | ifStatement | forStatement | continueStatement | exitStatement | sqlStatement | printStatement | assertStatement | nullStatement -> );
  public final DEPLParser.statement_return statement()
      throws RecognitionException {
    // Chooses the statement kind from the first token alone and returns that sub-rule's tree
    // unchanged, except that a null statement returns no tree. A leading Identifier always means
    // an assignment. The nine SQL keywords all go to sqlStatement, which checks the second token
    // where a keyword needs one.
    DEPLParser.statement_return retval = new DEPLParser.statement_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    DEPLParser.assignment_return assignment19 = null;

    DEPLParser.ifStatement_return ifStatement20 = null;

    DEPLParser.forStatement_return forStatement21 = null;

    DEPLParser.continueStatement_return continueStatement22 = null;

    DEPLParser.exitStatement_return exitStatement23 = null;

    DEPLParser.sqlStatement_return sqlStatement24 = null;

    DEPLParser.printStatement_return printStatement25 = null;

    DEPLParser.assertStatement_return assertStatement26 = null;

    DEPLParser.nullStatement_return nullStatement27 = null;

    RewriteRuleSubtreeStream stream_nullStatement = new RewriteRuleSubtreeStream(
        adaptor, "rule nullStatement");
    msgs.push("statement");
    try {
      int alt5 = 9;
      switch (input.LA(1)) {
      case Identifier: {
        alt5 = 1;
      }
        break;
      case If: {
        alt5 = 2;
      }
        break;
      case For: {
        alt5 = 3;
      }
        break;
      case Continue: {
        alt5 = 4;
      }
        break;
      case Exit: {
        alt5 = 5;
      }
        break;
      case Create:
      case Drop:
      case Alter:
      case Insert:
      case From:
      case Read:
      case Count:
      case Show:
      case Select: {
        alt5 = 6;
      }
        break;
      case Print: {
        alt5 = 7;
      }
        break;
      case Assert: {
        alt5 = 8;
      }
        break;
      case Null: {
        alt5 = 9;
      }
        break;
      // Not reached from statementBlock, because that loop calls statement only when the next
      // token is one of those listed in this switch.
      default:
        NoViableAltException nvae = new NoViableAltException(
            "153:1: statement : ( assignment | ifStatement | forStatement | continueStatement | exitStatement | sqlStatement | printStatement | assertStatement | nullStatement ->);",
            5, 0, input);

        throw nvae;
      }

      switch (alt5) {
      case 1:
      {
        // Alternatives without a rewrite add the sub-rule's tree to a nil root, and
        // rulePostProcessing then returns that single child on its own.
        root_0 = (Object) adaptor.nil();

        pushFollow(FOLLOW_assignment_in_statement540);
        assignment19 = assignment();

        _fsp--;

        adaptor.addChild(root_0, assignment19.getTree());

      }
        break;
      case 2:
      {
        root_0 = (Object) adaptor.nil();

        pushFollow(FOLLOW_ifStatement_in_statement549);
        ifStatement20 = ifStatement();

        _fsp--;

        adaptor.addChild(root_0, ifStatement20.getTree());

      }
        break;
      case 3:
      {
        root_0 = (Object) adaptor.nil();

        pushFollow(FOLLOW_forStatement_in_statement558);
        forStatement21 = forStatement();

        _fsp--;

        adaptor.addChild(root_0, forStatement21.getTree());

      }
        break;
      case 4:
      {
        root_0 = (Object) adaptor.nil();

        pushFollow(FOLLOW_continueStatement_in_statement567);
        continueStatement22 = continueStatement();

        _fsp--;

        adaptor.addChild(root_0, continueStatement22.getTree());

      }
        break;
      case 5:
      {
        root_0 = (Object) adaptor.nil();

        pushFollow(FOLLOW_exitStatement_in_statement576);
        exitStatement23 = exitStatement();

        _fsp--;

        adaptor.addChild(root_0, exitStatement23.getTree());

      }
        break;
      case 6:
      {
        root_0 = (Object) adaptor.nil();

        pushFollow(FOLLOW_sqlStatement_in_statement585);
        // The SQL alternative covers nine different first tokens. Checking the second token for
        // Create, Drop and Alter happens inside sqlPrefix, not in this switch.
        sqlStatement24 = sqlStatement();

        _fsp--;

        adaptor.addChild(root_0, sqlStatement24.getTree());

      }
        break;
      case 7:
      {
        root_0 = (Object) adaptor.nil();

        pushFollow(FOLLOW_printStatement_in_statement594);
        printStatement25 = printStatement();

        _fsp--;

        adaptor.addChild(root_0, printStatement25.getTree());

      }
        break;
      case 8:
      {
        root_0 = (Object) adaptor.nil();

        pushFollow(FOLLOW_assertStatement_in_statement603);
        assertStatement26 = assertStatement();

        _fsp--;

        adaptor.addChild(root_0, assertStatement26.getTree());

      }
        break;
      case 9:
      {
        pushFollow(FOLLOW_nullStatement_in_statement613);
        nullStatement27 = nullStatement();

        _fsp--;

        // The Null node goes into a stream that the empty rewrite below never reads.
        stream_nullStatement.add(nullStatement27.getTree());

        retval.tree = root_0;
        RewriteRuleSubtreeStream stream_retval = new RewriteRuleSubtreeStream(
            adaptor, "token retval",
            retval != null ? retval.tree : null);

        root_0 = (Object) adaptor.nil();
        // -> (a null statement produces no tree)
        {
          // Setting root_0 to null makes the rule's tree null, which is how the empty rewrite
          // drops the statement from the block.
          root_0 = null;
        }

        retval.tree = root_0;

      }
        break;

      }
      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      msgs.pop();

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class assignment_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // assignment : Identifier Assign expression -> ^( TOK_ASSIGNMENT Identifier expression ) ;
  public final DEPLParser.assignment_return assignment()
      throws RecognitionException {
    // Builds ^(TOK_ASSIGNMENT name value) from Identifier, Assign and an expression, and drops the
    // Assign token. For example, Identifier x, Assign, IntegerLiteral 1 gives ^(TOK_ASSIGNMENT x
    // 1). The target must be a bare Identifier; a parenthesised or literal target never reaches
    // this rule, because statement chooses by the first token.
    DEPLParser.assignment_return retval = new DEPLParser.assignment_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    Token Identifier28 = null;
    Token Assign29 = null;
    DEPLParser.expression_return expression30 = null;

    Object Identifier28_tree = null;
    Object Assign29_tree = null;
    RewriteRuleTokenStream stream_Assign = new RewriteRuleTokenStream(adaptor,
        "token Assign");
    RewriteRuleTokenStream stream_Identifier = new RewriteRuleTokenStream(
        adaptor, "token Identifier");
    RewriteRuleSubtreeStream stream_expression = new RewriteRuleSubtreeStream(
        adaptor, "rule expression");
    msgs.push("assignment");
    try {
      {
        Identifier28 = input.LT(1);
        match(input, Identifier, FOLLOW_Identifier_in_assignment643);
        stream_Identifier.add(Identifier28);
        Assign29 = input.LT(1);
        // Assign is required right after the name. A name followed by anything else, such as a
        // second Identifier, throws here with "assignment" on top of msgs.
        match(input, Assign, FOLLOW_Assign_in_assignment645);
        stream_Assign.add(Assign29);
        pushFollow(FOLLOW_expression_in_assignment647);
        expression30 = expression();

        _fsp--;

        stream_expression.add(expression30.getTree());

        retval.tree = root_0;
        RewriteRuleSubtreeStream stream_retval = new RewriteRuleSubtreeStream(
            adaptor, "token retval",
            retval != null ? retval.tree : null);

        root_0 = (Object) adaptor.nil();
        // -> ^( TOK_ASSIGNMENT Identifier expression )
        {
          {
            Object root_1 = (Object) adaptor.nil();
            root_1 = (Object) adaptor.becomeRoot(
                (Object) adaptor.create(TOK_ASSIGNMENT, "TOK_ASSIGNMENT"),
                root_1);

            adaptor.addChild(root_1, stream_Identifier.next());
            adaptor.addChild(root_1, stream_expression.next());

            adaptor.addChild(root_0, root_1);
          }

        }

        retval.tree = root_0;

      }

      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      msgs.pop();

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class ifStatement_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // ifStatement : ifStat ( elsifStat )* ( elseStat )? End If -> ^( TOK_IF ifStat ( elsifStat )* ( elseStat )? ) ;
  public final DEPLParser.ifStatement_return ifStatement()
      throws RecognitionException {
    // Parses the first branch, any number of Elsif branches and an optional Else, then requires
    // End If, and puts all branches under one TOK_IF in source order. Each branch is a TOK_EXP
    // node. Conditional branches have two children (condition and block), while the else branch
    // has one (block), and that child count is how the branches are told apart. Example: If a Then
    // ... Elsif b Then ... Else ... End If gives ^(TOK_IF ^(TOK_EXP a block) ^(TOK_EXP b block)
    // ^(TOK_EXP block)).
    DEPLParser.ifStatement_return retval = new DEPLParser.ifStatement_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    Token End34 = null;
    Token If35 = null;
    DEPLParser.ifStat_return ifStat31 = null;

    DEPLParser.elsifStat_return elsifStat32 = null;

    DEPLParser.elseStat_return elseStat33 = null;

    Object End34_tree = null;
    Object If35_tree = null;
    RewriteRuleTokenStream stream_End = new RewriteRuleTokenStream(adaptor,
        "token End");
    RewriteRuleTokenStream stream_If = new RewriteRuleTokenStream(adaptor,
        "token If");
    RewriteRuleSubtreeStream stream_elsifStat = new RewriteRuleSubtreeStream(
        adaptor, "rule elsifStat");
    RewriteRuleSubtreeStream stream_ifStat = new RewriteRuleSubtreeStream(
        adaptor, "rule ifStat");
    RewriteRuleSubtreeStream stream_elseStat = new RewriteRuleSubtreeStream(
        adaptor, "rule elseStat");
    msgs.push("if statement");
    try {
      {
        pushFollow(FOLLOW_ifStat_in_ifStatement692);
        ifStat31 = ifStat();

        _fsp--;

        stream_ifStat.add(ifStat31.getTree());
        // Each Elsif starts a new branch. The previous branch's statement block stops at Elsif
        // because Elsif cannot start a statement.
        loop6: do {
          int alt6 = 2;
          int LA6_0 = input.LA(1);

          if ((LA6_0 == Elsif)) {
            alt6 = 1;
          }

          switch (alt6) {
          case 1:
          {
            pushFollow(FOLLOW_elsifStat_in_ifStatement694);
            elsifStat32 = elsifStat();

            _fsp--;

            stream_elsifStat.add(elsifStat32.getTree());

          }
            break;

          default:
            break loop6;
          }
        } while (true);

        int alt7 = 2;
        int LA7_0 = input.LA(1);

        // At most one Else is taken. A second Else after it is neither End nor a statement start,
        // so the match for End below throws.
        if ((LA7_0 == Else)) {
          alt7 = 1;
        }
        switch (alt7) {
        case 1:
        {
          pushFollow(FOLLOW_elseStat_in_ifStatement697);
          elseStat33 = elseStat();

          _fsp--;

          stream_elseStat.add(elseStat33.getTree());

        }
          break;

        }

        // End If closes the whole chain exactly once. The Semi that follows it is left for
        // statementBlock.
        End34 = input.LT(1);
        match(input, End, FOLLOW_End_in_ifStatement700);
        stream_End.add(End34);
        If35 = input.LT(1);
        match(input, If, FOLLOW_If_in_ifStatement702);
        stream_If.add(If35);

        retval.tree = root_0;
        RewriteRuleSubtreeStream stream_retval = new RewriteRuleSubtreeStream(
            adaptor, "token retval",
            retval != null ? retval.tree : null);

        root_0 = (Object) adaptor.nil();
        // -> ^( TOK_IF ifStat ( elsifStat )* ( elseStat )? )
        {
          {
            Object root_1 = (Object) adaptor.nil();
            root_1 = (Object) adaptor.becomeRoot(
                (Object) adaptor.create(TOK_IF, "TOK_IF"), root_1);

            // The If branch goes first and is always present, so consumers can treat the first
            // child of TOK_IF as the If condition and block.
            adaptor.addChild(root_1, stream_ifStat.next());
            while (stream_elsifStat.hasNext()) {
              adaptor.addChild(root_1, stream_elsifStat.next());

            }
            stream_elsifStat.reset();
            if (stream_elseStat.hasNext()) {
              adaptor.addChild(root_1, stream_elseStat.next());

            }
            stream_elseStat.reset();

            adaptor.addChild(root_0, root_1);
          }

        }

        retval.tree = root_0;

      }

      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      msgs.pop();

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class ifStat_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // ifStat : If expression Then statementBlock -> ^( TOK_EXP expression statementBlock ) ;
  public final DEPLParser.ifStat_return ifStat() throws RecognitionException {
    // Matches If, the condition, Then and the branch block, and returns ^(TOK_EXP condition
    // block). The If and Then tokens are dropped.
    DEPLParser.ifStat_return retval = new DEPLParser.ifStat_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    Token If36 = null;
    Token Then38 = null;
    DEPLParser.expression_return expression37 = null;

    DEPLParser.statementBlock_return statementBlock39 = null;

    Object If36_tree = null;
    Object Then38_tree = null;
    RewriteRuleTokenStream stream_Then = new RewriteRuleTokenStream(adaptor,
        "token Then");
    RewriteRuleTokenStream stream_If = new RewriteRuleTokenStream(adaptor,
        "token If");
    RewriteRuleSubtreeStream stream_expression = new RewriteRuleSubtreeStream(
        adaptor, "rule expression");
    RewriteRuleSubtreeStream stream_statementBlock = new RewriteRuleSubtreeStream(
        adaptor, "rule statementBlock");
    msgs.push("if stat");
    try {
      {
        If36 = input.LT(1);
        match(input, If, FOLLOW_If_in_ifStat744);
        stream_If.add(If36);
        pushFollow(FOLLOW_expression_in_ifStat746);
        expression37 = expression();

        _fsp--;

        stream_expression.add(expression37.getTree());
        Then38 = input.LT(1);
        match(input, Then, FOLLOW_Then_in_ifStat748);
        stream_Then.add(Then38);
        pushFollow(FOLLOW_statementBlock_in_ifStat750);
        statementBlock39 = statementBlock();

        _fsp--;

        stream_statementBlock.add(statementBlock39.getTree());

        retval.tree = root_0;
        RewriteRuleSubtreeStream stream_retval = new RewriteRuleSubtreeStream(
            adaptor, "token retval",
            retval != null ? retval.tree : null);

        root_0 = (Object) adaptor.nil();
        // -> ^( TOK_EXP expression statementBlock )
        {
          {
            Object root_1 = (Object) adaptor.nil();
            root_1 = (Object) adaptor.becomeRoot(
                (Object) adaptor.create(TOK_EXP, "TOK_EXP"), root_1);

            adaptor.addChild(root_1, stream_expression.next());
            adaptor.addChild(root_1, stream_statementBlock.next());

            adaptor.addChild(root_0, root_1);
          }

        }

        retval.tree = root_0;

      }

      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      msgs.pop();

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class elsifStat_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // elsifStat : Elsif expression Then statementBlock -> ^( TOK_EXP expression statementBlock ) ;
  public final DEPLParser.elsifStat_return elsifStat()
      throws RecognitionException {
    // Has the same shape as ifStat but starts with Elsif. The tree is identical, so only its
    // position under TOK_IF marks it as an Elsif branch.
    DEPLParser.elsifStat_return retval = new DEPLParser.elsifStat_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    Token Elsif40 = null;
    Token Then42 = null;
    DEPLParser.expression_return expression41 = null;

    DEPLParser.statementBlock_return statementBlock43 = null;

    Object Elsif40_tree = null;
    Object Then42_tree = null;
    RewriteRuleTokenStream stream_Then = new RewriteRuleTokenStream(adaptor,
        "token Then");
    RewriteRuleTokenStream stream_Elsif = new RewriteRuleTokenStream(adaptor,
        "token Elsif");
    RewriteRuleSubtreeStream stream_expression = new RewriteRuleSubtreeStream(
        adaptor, "rule expression");
    RewriteRuleSubtreeStream stream_statementBlock = new RewriteRuleSubtreeStream(
        adaptor, "rule statementBlock");
    msgs.push("elsif stat");
    try {
      {
        Elsif40 = input.LT(1);
        match(input, Elsif, FOLLOW_Elsif_in_elsifStat788);
        stream_Elsif.add(Elsif40);
        pushFollow(FOLLOW_expression_in_elsifStat790);
        expression41 = expression();

        _fsp--;

        stream_expression.add(expression41.getTree());
        Then42 = input.LT(1);
        match(input, Then, FOLLOW_Then_in_elsifStat792);
        stream_Then.add(Then42);
        pushFollow(FOLLOW_statementBlock_in_elsifStat794);
        statementBlock43 = statementBlock();

        _fsp--;

        stream_statementBlock.add(statementBlock43.getTree());

        retval.tree = root_0;
        RewriteRuleSubtreeStream stream_retval = new RewriteRuleSubtreeStream(
            adaptor, "token retval",
            retval != null ? retval.tree : null);

        root_0 = (Object) adaptor.nil();
        // -> ^( TOK_EXP expression statementBlock )
        {
          {
            Object root_1 = (Object) adaptor.nil();
            root_1 = (Object) adaptor.becomeRoot(
                (Object) adaptor.create(TOK_EXP, "TOK_EXP"), root_1);

            adaptor.addChild(root_1, stream_expression.next());
            adaptor.addChild(root_1, stream_statementBlock.next());

            adaptor.addChild(root_0, root_1);
          }

        }

        retval.tree = root_0;

      }

      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      msgs.pop();

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class elseStat_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // elseStat : Else statementBlock -> ^( TOK_EXP statementBlock ) ;
  public final DEPLParser.elseStat_return elseStat()
      throws RecognitionException {
    // Returns ^(TOK_EXP block) with no condition child. This one-child form is what separates the
    // else branch from the conditional branches.
    DEPLParser.elseStat_return retval = new DEPLParser.elseStat_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    Token Else44 = null;
    DEPLParser.statementBlock_return statementBlock45 = null;

    Object Else44_tree = null;
    RewriteRuleTokenStream stream_Else = new RewriteRuleTokenStream(adaptor,
        "token Else");
    RewriteRuleSubtreeStream stream_statementBlock = new RewriteRuleSubtreeStream(
        adaptor, "rule statementBlock");
    msgs.push("else stat");
    try {
      {
        Else44 = input.LT(1);
        match(input, Else, FOLLOW_Else_in_elseStat832);
        stream_Else.add(Else44);
        pushFollow(FOLLOW_statementBlock_in_elseStat834);
        statementBlock45 = statementBlock();

        _fsp--;

        stream_statementBlock.add(statementBlock45.getTree());

        retval.tree = root_0;
        RewriteRuleSubtreeStream stream_retval = new RewriteRuleSubtreeStream(
            adaptor, "token retval",
            retval != null ? retval.tree : null);

        root_0 = (Object) adaptor.nil();
        // -> ^( TOK_EXP statementBlock )
        {
          {
            Object root_1 = (Object) adaptor.nil();
            root_1 = (Object) adaptor.becomeRoot(
                (Object) adaptor.create(TOK_EXP, "TOK_EXP"), root_1);

            adaptor.addChild(root_1, stream_statementBlock.next());

            adaptor.addChild(root_0, root_1);
          }

        }

        retval.tree = root_0;

      }

      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      msgs.pop();

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class forStatement_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // forStatement : For loopCounter In lowerBoundary DoubleDot upperBoundary Loop statementBlock End Loop
  //   -> ^( TOK_FOR loopCounter lowerBoundary upperBoundary statementBlock ) ;
  public final DEPLParser.forStatement_return forStatement()
      throws RecognitionException {
    // Matches For, counter, In, lower bound, DoubleDot, upper bound, Loop, block, End, Loop, and
    // returns ^(TOK_FOR counter lower upper block) with the keywords and DoubleDot dropped. Both
    // bounds are full expressions, and nothing here checks their types or their order. Example:
    // For i In 1 DoubleDot n Loop Print i Semi End Loop gives ^(TOK_FOR i 1 n ^(TOK_STATEMENTBLOCK
    // ^(TOK_PRINT i))).
    DEPLParser.forStatement_return retval = new DEPLParser.forStatement_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    Token For46 = null;
    Token In48 = null;
    Token DoubleDot50 = null;
    Token Loop52 = null;
    Token End54 = null;
    Token Loop55 = null;
    DEPLParser.loopCounter_return loopCounter47 = null;

    DEPLParser.lowerBoundary_return lowerBoundary49 = null;

    DEPLParser.upperBoundary_return upperBoundary51 = null;

    DEPLParser.statementBlock_return statementBlock53 = null;

    Object For46_tree = null;
    Object In48_tree = null;
    Object DoubleDot50_tree = null;
    Object Loop52_tree = null;
    Object End54_tree = null;
    Object Loop55_tree = null;
    RewriteRuleTokenStream stream_End = new RewriteRuleTokenStream(adaptor,
        "token End");
    RewriteRuleTokenStream stream_In = new RewriteRuleTokenStream(adaptor,
        "token In");
    RewriteRuleTokenStream stream_For = new RewriteRuleTokenStream(adaptor,
        "token For");
    RewriteRuleTokenStream stream_DoubleDot = new RewriteRuleTokenStream(
        adaptor, "token DoubleDot");
    // Both Loop tokens, the opening one and the closing one, go into this one stream, and the
    // rewrite emits neither.
    RewriteRuleTokenStream stream_Loop = new RewriteRuleTokenStream(adaptor,
        "token Loop");
    RewriteRuleSubtreeStream stream_lowerBoundary = new RewriteRuleSubtreeStream(
        adaptor, "rule lowerBoundary");
    RewriteRuleSubtreeStream stream_upperBoundary = new RewriteRuleSubtreeStream(
        adaptor, "rule upperBoundary");
    RewriteRuleSubtreeStream stream_statementBlock = new RewriteRuleSubtreeStream(
        adaptor, "rule statementBlock");
    RewriteRuleSubtreeStream stream_loopCounter = new RewriteRuleSubtreeStream(
        adaptor, "rule loopCounter");
    msgs.push("for statement");
    // tracks loop nesting so CONTINUE / EXIT can be validated
    loopCount++;
    // The count was raised before the body is parsed and is lowered below only after the tree is
    // built. CONTINUE or EXIT at any depth inside this block, including inside If branches,
    // therefore sees a positive count.
    try {
      {
        For46 = input.LT(1);
        match(input, For, FOLLOW_For_in_forStatement874);
        stream_For.add(For46);
        pushFollow(FOLLOW_loopCounter_in_forStatement876);
        loopCounter47 = loopCounter();

        _fsp--;

        stream_loopCounter.add(loopCounter47.getTree());
        In48 = input.LT(1);
        match(input, In, FOLLOW_In_in_forStatement878);
        stream_In.add(In48);
        pushFollow(FOLLOW_lowerBoundary_in_forStatement880);
        lowerBoundary49 = lowerBoundary();

        _fsp--;

        stream_lowerBoundary.add(lowerBoundary49.getTree());
        DoubleDot50 = input.LT(1);
        match(input, DoubleDot, FOLLOW_DoubleDot_in_forStatement882);
        stream_DoubleDot.add(DoubleDot50);
        pushFollow(FOLLOW_upperBoundary_in_forStatement884);
        upperBoundary51 = upperBoundary();

        _fsp--;

        stream_upperBoundary.add(upperBoundary51.getTree());
        Loop52 = input.LT(1);
        match(input, Loop, FOLLOW_Loop_in_forStatement886);
        stream_Loop.add(Loop52);
        pushFollow(FOLLOW_statementBlock_in_forStatement888);
        statementBlock53 = statementBlock();

        _fsp--;

        stream_statementBlock.add(statementBlock53.getTree());
        End54 = input.LT(1);
        match(input, End, FOLLOW_End_in_forStatement890);
        stream_End.add(End54);
        Loop55 = input.LT(1);
        // The closing keyword must be Loop. End followed by If here throws a
        // MismatchedTokenException with "for statement" on top of msgs.
        match(input, Loop, FOLLOW_Loop_in_forStatement892);
        stream_Loop.add(Loop55);

        retval.tree = root_0;
        RewriteRuleSubtreeStream stream_retval = new RewriteRuleSubtreeStream(
            adaptor, "token retval",
            retval != null ? retval.tree : null);

        root_0 = (Object) adaptor.nil();
        // -> ^( TOK_FOR loopCounter lowerBoundary upperBoundary statementBlock )
        {
          {
            Object root_1 = (Object) adaptor.nil();
            root_1 = (Object) adaptor.becomeRoot(
                (Object) adaptor.create(TOK_FOR, "TOK_FOR"), root_1);

            // The children are always in this fixed order, counter, lower, upper, block, so
            // consumers can read them by position.
            adaptor.addChild(root_1, stream_loopCounter.next());
            adaptor.addChild(root_1, stream_lowerBoundary.next());
            adaptor.addChild(root_1, stream_upperBoundary.next());
            adaptor.addChild(root_1, stream_statementBlock.next());

            adaptor.addChild(root_0, root_1);
          }

        }

        retval.tree = root_0;

      }

      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      msgs.pop();
      // Kept inside the try after the tree is built, so a thrown error skips this decrement
      // together with msgs.pop().
      loopCount--;

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class loopCounter_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // loopCounter : Identifier ;
  public final DEPLParser.loopCounter_return loopCounter()
      throws RecognitionException {
    // Accepts only a bare Identifier and returns it as one node, because a nil root holding a
    // single child collapses to that child.
    DEPLParser.loopCounter_return retval = new DEPLParser.loopCounter_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    Token Identifier56 = null;

    Object Identifier56_tree = null;
    msgs.push("for statement loop counter");
    try {
      {
        root_0 = (Object) adaptor.nil();

        Identifier56 = input.LT(1);
        match(input, Identifier, FOLLOW_Identifier_in_loopCounter942);
        Identifier56_tree = (Object) adaptor.create(Identifier56);
        adaptor.addChild(root_0, Identifier56_tree);

      }

      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      msgs.pop();

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class lowerBoundary_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // lowerBoundary : expression ;
  public final DEPLParser.lowerBoundary_return lowerBoundary()
      throws RecognitionException {
    // Returns the expression's tree unchanged. Keeping the bound in its own rule gives it its own
    // phrase on msgs while it is being parsed.
    DEPLParser.lowerBoundary_return retval = new DEPLParser.lowerBoundary_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    DEPLParser.expression_return expression57 = null;

    msgs.push("for statement lower boundary");
    try {
      {
        root_0 = (Object) adaptor.nil();

        pushFollow(FOLLOW_expression_in_lowerBoundary970);
        expression57 = expression();

        _fsp--;

        adaptor.addChild(root_0, expression57.getTree());

      }

      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      msgs.pop();

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class upperBoundary_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // upperBoundary : expression ;
  public final DEPLParser.upperBoundary_return upperBoundary()
      throws RecognitionException {
    // Same as lowerBoundary but for the bound after DoubleDot. The result is the expression's tree
    // unchanged.
    DEPLParser.upperBoundary_return retval = new DEPLParser.upperBoundary_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    DEPLParser.expression_return expression58 = null;

    msgs.push("for statement upper boundary");
    try {
      {
        root_0 = (Object) adaptor.nil();

        pushFollow(FOLLOW_expression_in_upperBoundary999);
        expression58 = expression();

        _fsp--;

        adaptor.addChild(root_0, expression58.getTree());

      }

      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      msgs.pop();

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class continueStatement_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // continueStatement : Continue -> ^( TOK_CONTINUE Continue ) ;
  public final DEPLParser.continueStatement_return continueStatement()
      throws RecognitionException {
    // Rejects CONTINUE with DEPLRecognitionException when loopCount is 0, checked before the token
    // is matched; that exception's message is reported as it is. Otherwise returns ^(TOK_CONTINUE
    // Continue), keeping the keyword token as the only child.
    DEPLParser.continueStatement_return retval = new DEPLParser.continueStatement_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    Token Continue59 = null;

    Object Continue59_tree = null;
    RewriteRuleTokenStream stream_Continue = new RewriteRuleTokenStream(
        adaptor, "token Continue");
    msgs.push("continue statement");
    // loopCount covers only for loops whose body is still being parsed, so a CONTINUE placed after
    // the End Loop of the last enclosing loop is rejected.
    if (loopCount <= 0) {
      throw new DEPLRecognitionException(input,
          "illegal CONTINUE statement, it must appear inside a loop");
    }
    try {
      {
        Continue59 = input.LT(1);
        match(input, Continue, FOLLOW_Continue_in_continueStatement1029);
        stream_Continue.add(Continue59);

        retval.tree = root_0;
        RewriteRuleSubtreeStream stream_retval = new RewriteRuleSubtreeStream(
            adaptor, "token retval",
            retval != null ? retval.tree : null);

        root_0 = (Object) adaptor.nil();
        // -> ^( TOK_CONTINUE Continue )
        {
          {
            Object root_1 = (Object) adaptor.nil();
            root_1 = (Object) adaptor.becomeRoot(
                (Object) adaptor.create(TOK_CONTINUE, "TOK_CONTINUE"), root_1);

            // Keeping the keyword token as the child gives the node the source position of the
            // CONTINUE.
            adaptor.addChild(root_1, stream_Continue.next());

            adaptor.addChild(root_0, root_1);
          }

        }

        retval.tree = root_0;

      }

      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      msgs.pop();

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class exitStatement_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // exitStatement : Exit -> ^( TOK_EXIT Exit ) ;
  public final DEPLParser.exitStatement_return exitStatement()
      throws RecognitionException {
    // Applies the same check and builds the same shape as continueStatement. EXIT with loopCount 0
    // throws, and otherwise the result is ^(TOK_EXIT Exit). Example: Begin Exit Semi End Semi with
    // no enclosing For fails with the EXIT message.
    DEPLParser.exitStatement_return retval = new DEPLParser.exitStatement_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    Token Exit60 = null;

    Object Exit60_tree = null;
    RewriteRuleTokenStream stream_Exit = new RewriteRuleTokenStream(adaptor,
        "token Exit");
    msgs.push("exit statement");
    if (loopCount <= 0) {
      throw new DEPLRecognitionException(input,
          "illegal EXIT statement, it must appear inside a loop");
    }
    try {
      {
        Exit60 = input.LT(1);
        match(input, Exit, FOLLOW_Exit_in_exitStatement1065);
        stream_Exit.add(Exit60);

        retval.tree = root_0;
        RewriteRuleSubtreeStream stream_retval = new RewriteRuleSubtreeStream(
            adaptor, "token retval",
            retval != null ? retval.tree : null);

        root_0 = (Object) adaptor.nil();
        // -> ^( TOK_EXIT Exit )
        {
          {
            Object root_1 = (Object) adaptor.nil();
            root_1 = (Object) adaptor.becomeRoot(
                (Object) adaptor.create(TOK_EXIT, "TOK_EXIT"), root_1);

            adaptor.addChild(root_1, stream_Exit.next());

            adaptor.addChild(root_0, root_1);
          }

        }

        retval.tree = root_0;

      }

      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      msgs.pop();

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class sqlStatement_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // sqlStatement : sqlPrefix swallowToSemiWithVariableRef -> ^( TOK_SQL sqlPrefix swallowToSemiWithVariableRef ) ;
  public final DEPLParser.sqlStatement_return sqlStatement()
      throws RecognitionException {
    // Treats an SQL command as opaque tokens. sqlPrefix recognises its leading keyword or keyword
    // pair, and swallowToSemiWithVariableRef takes every following token up to the next Semi. Both
    // parts are flat token lists, so adding them under TOK_SQL places the prefix tokens and then
    // the remaining tokens directly beneath that node in source order. Example: Select Asterisk
    // From t VariableRef Semi gives ^(TOK_SQL Select Asterisk From t VariableRef).
    DEPLParser.sqlStatement_return retval = new DEPLParser.sqlStatement_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    DEPLParser.sqlPrefix_return sqlPrefix61 = null;

    DEPLParser.swallowToSemiWithVariableRef_return swallowToSemiWithVariableRef62 = null;

    RewriteRuleSubtreeStream stream_sqlPrefix = new RewriteRuleSubtreeStream(
        adaptor, "rule sqlPrefix");
    RewriteRuleSubtreeStream stream_swallowToSemiWithVariableRef = new RewriteRuleSubtreeStream(
        adaptor, "rule swallowToSemiWithVariableRef");
    msgs.push("sql statement");
    try {
      {
        pushFollow(FOLLOW_sqlPrefix_in_sqlStatement1101);
        sqlPrefix61 = sqlPrefix();

        _fsp--;

        stream_sqlPrefix.add(sqlPrefix61.getTree());
        pushFollow(FOLLOW_swallowToSemiWithVariableRef_in_sqlStatement1103);
        swallowToSemiWithVariableRef62 = swallowToSemiWithVariableRef();

        _fsp--;

        stream_swallowToSemiWithVariableRef
            .add(swallowToSemiWithVariableRef62.getTree());

        retval.tree = root_0;
        RewriteRuleSubtreeStream stream_retval = new RewriteRuleSubtreeStream(
            adaptor, "token retval",
            retval != null ? retval.tree : null);

        root_0 = (Object) adaptor.nil();
        // -> ^( TOK_SQL sqlPrefix swallowToSemiWithVariableRef )
        {
          {
            Object root_1 = (Object) adaptor.nil();
            root_1 = (Object) adaptor
                .becomeRoot((Object) adaptor.create(TOK_SQL, "TOK_SQL"), root_1);

            // The prefix tokens are added first, so the first one or two children of TOK_SQL
            // identify the command kind.
            adaptor.addChild(root_1, stream_sqlPrefix.next());
            adaptor.addChild(root_1,
                stream_swallowToSemiWithVariableRef.next());

            adaptor.addChild(root_0, root_1);
          }

        }

        retval.tree = root_0;

      }

      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      msgs.pop();

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class sqlPrefix_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // sqlPrefix : ( Create Table | Drop Table | Create View | Drop View | Alter Table | Alter View | Insert | From | Read | Count | Show | Select );
  public final DEPLParser.sqlPrefix_return sqlPrefix()
      throws RecognitionException {
    // Recognises the accepted leading keywords. Create, Drop and Alter need Table or View as the
    // second token, which is decided with two-token lookahead; Insert, From, Read, Count, Show and
    // Select stand alone. Matched tokens are kept as plain nodes. This rule pushes no phrase on
    // msgs, so a failure here is reported with "sql statement"; for example, Create Index throws
    // NoViableAltException at the second token.
    DEPLParser.sqlPrefix_return retval = new DEPLParser.sqlPrefix_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    Token Create63 = null;
    Token Table64 = null;
    Token Drop65 = null;
    Token Table66 = null;
    Token Create67 = null;
    Token View68 = null;
    Token Drop69 = null;
    Token View70 = null;
    Token Alter71 = null;
    Token Table72 = null;
    Token Alter73 = null;
    Token View74 = null;
    Token Insert75 = null;
    Token From76 = null;
    Token Read77 = null;
    Token Count78 = null;
    Token Show79 = null;
    Token Select80 = null;

    Object Create63_tree = null;
    Object Table64_tree = null;
    Object Drop65_tree = null;
    Object Table66_tree = null;
    Object Create67_tree = null;
    Object View68_tree = null;
    Object Drop69_tree = null;
    Object View70_tree = null;
    Object Alter71_tree = null;
    Object Table72_tree = null;
    Object Alter73_tree = null;
    Object View74_tree = null;
    Object Insert75_tree = null;
    Object From76_tree = null;
    Object Read77_tree = null;
    Object Count78_tree = null;
    Object Show79_tree = null;
    Object Select80_tree = null;

    try {
      int alt8 = 12;
      switch (input.LA(1)) {
      case Create: {
        // Create must be followed by Table or View. Any other second token throws here before
        // anything is consumed.
        switch (input.LA(2)) {
        case Table: {
          alt8 = 1;
        }
          break;
        case View: {
          alt8 = 3;
        }
          break;
        default:
          NoViableAltException nvae = new NoViableAltException(
              "255:8: ( Create Table | Drop Table | Create View | Drop View | Alter Table | Alter View | Insert | From | Read | Count | Show | Select )",
              8, 1, input);

          throw nvae;
        }

      }
        break;
      case Drop: {
        switch (input.LA(2)) {
        case Table: {
          alt8 = 2;
        }
          break;
        case View: {
          alt8 = 4;
        }
          break;
        default:
          NoViableAltException nvae = new NoViableAltException(
              "255:8: ( Create Table | Drop Table | Create View | Drop View | Alter Table | Alter View | Insert | From | Read | Count | Show | Select )",
              8, 2, input);

          throw nvae;
        }

      }
        break;
      case Alter: {
        switch (input.LA(2)) {
        case View: {
          alt8 = 6;
        }
          break;
        case Table: {
          alt8 = 5;
        }
          break;
        default:
          NoViableAltException nvae = new NoViableAltException(
              "255:8: ( Create Table | Drop Table | Create View | Drop View | Alter Table | Alter View | Insert | From | Read | Count | Show | Select )",
              8, 3, input);

          throw nvae;
        }

      }
        break;
      case Insert: {
        alt8 = 7;
      }
        break;
      case From: {
        alt8 = 8;
      }
        break;
      case Read: {
        alt8 = 9;
      }
        break;
      case Count: {
        alt8 = 10;
      }
        break;
      case Show: {
        alt8 = 11;
      }
        break;
      case Select: {
        alt8 = 12;
      }
        break;
      default:
        NoViableAltException nvae = new NoViableAltException(
            "255:8: ( Create Table | Drop Table | Create View | Drop View | Alter Table | Alter View | Insert | From | Read | Count | Show | Select )",
            8, 0, input);

        throw nvae;
      }

      switch (alt8) {
      case 1:
      {
        // Both keywords are kept as sibling nodes in a nil list. The pair, such as Create Table,
        // is what distinguishes the command kinds in the TOK_SQL tree.
        root_0 = (Object) adaptor.nil();

        Create63 = input.LT(1);
        match(input, Create, FOLLOW_Create_in_sqlPrefix1140);
        Create63_tree = (Object) adaptor.create(Create63);
        adaptor.addChild(root_0, Create63_tree);

        Table64 = input.LT(1);
        match(input, Table, FOLLOW_Table_in_sqlPrefix1142);
        Table64_tree = (Object) adaptor.create(Table64);
        adaptor.addChild(root_0, Table64_tree);

      }
        break;
      case 2:
      {
        root_0 = (Object) adaptor.nil();

        Drop65 = input.LT(1);
        match(input, Drop, FOLLOW_Drop_in_sqlPrefix1146);
        Drop65_tree = (Object) adaptor.create(Drop65);
        adaptor.addChild(root_0, Drop65_tree);

        Table66 = input.LT(1);
        match(input, Table, FOLLOW_Table_in_sqlPrefix1148);
        Table66_tree = (Object) adaptor.create(Table66);
        adaptor.addChild(root_0, Table66_tree);

      }
        break;
      case 3:
      {
        root_0 = (Object) adaptor.nil();

        Create67 = input.LT(1);
        match(input, Create, FOLLOW_Create_in_sqlPrefix1152);
        Create67_tree = (Object) adaptor.create(Create67);
        adaptor.addChild(root_0, Create67_tree);

        View68 = input.LT(1);
        match(input, View, FOLLOW_View_in_sqlPrefix1154);
        View68_tree = (Object) adaptor.create(View68);
        adaptor.addChild(root_0, View68_tree);

      }
        break;
      case 4:
      {
        root_0 = (Object) adaptor.nil();

        Drop69 = input.LT(1);
        match(input, Drop, FOLLOW_Drop_in_sqlPrefix1158);
        Drop69_tree = (Object) adaptor.create(Drop69);
        adaptor.addChild(root_0, Drop69_tree);

        View70 = input.LT(1);
        match(input, View, FOLLOW_View_in_sqlPrefix1160);
        View70_tree = (Object) adaptor.create(View70);
        adaptor.addChild(root_0, View70_tree);

      }
        break;
      case 5:
      {
        root_0 = (Object) adaptor.nil();

        Alter71 = input.LT(1);
        match(input, Alter, FOLLOW_Alter_in_sqlPrefix1164);
        Alter71_tree = (Object) adaptor.create(Alter71);
        adaptor.addChild(root_0, Alter71_tree);

        Table72 = input.LT(1);
        match(input, Table, FOLLOW_Table_in_sqlPrefix1166);
        Table72_tree = (Object) adaptor.create(Table72);
        adaptor.addChild(root_0, Table72_tree);

      }
        break;
      case 6:
      {
        root_0 = (Object) adaptor.nil();

        Alter73 = input.LT(1);
        match(input, Alter, FOLLOW_Alter_in_sqlPrefix1170);
        Alter73_tree = (Object) adaptor.create(Alter73);
        adaptor.addChild(root_0, Alter73_tree);

        View74 = input.LT(1);
        match(input, View, FOLLOW_View_in_sqlPrefix1172);
        View74_tree = (Object) adaptor.create(View74);
        adaptor.addChild(root_0, View74_tree);

      }
        break;
      case 7:
      {
        // Single-keyword forms produce a one-node list, which rulePostProcessing collapses to the
        // node itself.
        root_0 = (Object) adaptor.nil();

        Insert75 = input.LT(1);
        match(input, Insert, FOLLOW_Insert_in_sqlPrefix1176);
        Insert75_tree = (Object) adaptor.create(Insert75);
        adaptor.addChild(root_0, Insert75_tree);

      }
        break;
      case 8:
      {
        root_0 = (Object) adaptor.nil();

        From76 = input.LT(1);
        match(input, From, FOLLOW_From_in_sqlPrefix1180);
        From76_tree = (Object) adaptor.create(From76);
        adaptor.addChild(root_0, From76_tree);

      }
        break;
      case 9:
      {
        root_0 = (Object) adaptor.nil();

        Read77 = input.LT(1);
        match(input, Read, FOLLOW_Read_in_sqlPrefix1184);
        Read77_tree = (Object) adaptor.create(Read77);
        adaptor.addChild(root_0, Read77_tree);

      }
        break;
      case 10:
      {
        root_0 = (Object) adaptor.nil();

        Count78 = input.LT(1);
        match(input, Count, FOLLOW_Count_in_sqlPrefix1188);
        Count78_tree = (Object) adaptor.create(Count78);
        adaptor.addChild(root_0, Count78_tree);

      }
        break;
      case 11:
      {
        root_0 = (Object) adaptor.nil();

        Show79 = input.LT(1);
        match(input, Show, FOLLOW_Show_in_sqlPrefix1192);
        Show79_tree = (Object) adaptor.create(Show79);
        adaptor.addChild(root_0, Show79_tree);

      }
        break;
      case 12:
      {
        root_0 = (Object) adaptor.nil();

        Select80 = input.LT(1);
        match(input, Select, FOLLOW_Select_in_sqlPrefix1196);
        Select80_tree = (Object) adaptor.create(Select80);
        adaptor.addChild(root_0, Select80_tree);

      }
        break;

      }
      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class swallowToSemiWithVariableRef_return extends
      ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // swallowToSemiWithVariableRef : ( VariableRef | notSemiAndVariableRef )+ ;
  public final DEPLParser.swallowToSemiWithVariableRef_return swallowToSemiWithVariableRef()
      throws RecognitionException {
    // Consumes one or more tokens until the next Semi or the end of input and returns them as a
    // flat list in order. VariableRef tokens are matched by their own alternative and every other
    // allowed token through notSemiAndVariableRef. Both end up as plain nodes, so the two kinds
    // differ in the tree only by token type. If the very first token is Semi, nothing is consumed
    // and EarlyExitException is thrown, so an SQL statement needs at least one token after its
    // prefix.
    DEPLParser.swallowToSemiWithVariableRef_return retval = new DEPLParser.swallowToSemiWithVariableRef_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    Token VariableRef81 = null;
    DEPLParser.notSemiAndVariableRef_return notSemiAndVariableRef82 = null;

    Object VariableRef81_tree = null;

    try {
      {
        root_0 = (Object) adaptor.nil();

        int cnt9 = 0;
        loop9: do {
          // The ranges 4..22, 24..53 and 55..272 cover every token type from TOK_DECLARESECTION to
          // Space except Semi (23) and VariableRef (54). EOF (-1) and the reserved types 0 to 3
          // fall outside them and end the loop as well.
          int alt9 = 3;
          int LA9_0 = input.LA(1);

          if ((LA9_0 == VariableRef)) {
            alt9 = 1;
          } else if (LA9_0 >= TOK_DECLARESECTION && LA9_0 <= Declare
              || LA9_0 >= Identifier && LA9_0 <= Select
              || LA9_0 >= Null && LA9_0 <= Space) {
            alt9 = 2;
          }

          switch (alt9) {
          case 1:
          {
            VariableRef81 = input.LT(1);
            match(input, VariableRef,
                FOLLOW_VariableRef_in_swallowToSemiWithVariableRef1217);
            // A VariableRef becomes an ordinary node among the swallowed tokens. Because its token
            // type is kept, a tree walker can find the variable references inside the SQL text by
            // type.
            VariableRef81_tree = (Object) adaptor.create(VariableRef81);
            adaptor.addChild(root_0, VariableRef81_tree);

          }
            break;
          case 2:
          {
            pushFollow(FOLLOW_notSemiAndVariableRef_in_swallowToSemiWithVariableRef1221);
            notSemiAndVariableRef82 = notSemiAndVariableRef();

            _fsp--;

            adaptor.addChild(root_0, notSemiAndVariableRef82.getTree());

          }
            break;

          default:
            // Stopping is allowed once at least one token has been taken, and the Semi is left for
            // statementBlock to match. At end of input the loop also stops, and the missing Semi
            // is then reported by statementBlock.
            if (cnt9 >= 1) {
              break loop9;
            }
            EarlyExitException eee = new EarlyExitException(9, input);
            throw eee;
          }
          cnt9++;
        } while (true);

      }

      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class notSemiAndVariableRef_return extends
      ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // notSemiAndVariableRef : ~ ( Semi | VariableRef ) ;
  public final DEPLParser.notSemiAndVariableRef_return notSemiAndVariableRef()
      throws RecognitionException {
    // Matches one token of any type in the same three ranges, which means anything except Semi and
    // VariableRef, and returns it as one node. A token outside the ranges produces a
    // MismatchedSetException, which recoverFromMismatchedSet rethrows.
    DEPLParser.notSemiAndVariableRef_return retval = new DEPLParser.notSemiAndVariableRef_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    Token set83 = null;

    Object set83_tree = null;

    try {
      {
        root_0 = (Object) adaptor.nil();

        set83 = input.LT(1);
        if ((input.LA(1) >= TOK_DECLARESECTION && input.LA(1) <= Declare)
            || (input.LA(1) >= Identifier && input.LA(1) <= Select)
            || (input.LA(1) >= Null && input.LA(1) <= Space)) {
          // consume followed by errorRecovery = false does for a set of types what match does for
          // a single type, since match takes only one token type.
          input.consume();
          adaptor.addChild(root_0, (Object) adaptor.create(set83));
          errorRecovery = false;
        } else {
          MismatchedSetException mse = new MismatchedSetException(null, input);
          recoverFromMismatchedSet(input, mse,
              FOLLOW_set_in_notSemiAndVariableRef1241);
          throw mse;
        }

      }

      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class nullStatement_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // nullStatement : Null ;
  public final DEPLParser.nullStatement_return nullStatement()
      throws RecognitionException {
    // Matches the Null keyword and returns it as a node. statement discards this tree, so the node
    // never reaches the enclosing block.
    DEPLParser.nullStatement_return retval = new DEPLParser.nullStatement_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    Token Null84 = null;

    Object Null84_tree = null;
    msgs.push("null statement");
    try {
      {
        root_0 = (Object) adaptor.nil();

        Null84 = input.LT(1);
        match(input, Null, FOLLOW_Null_in_nullStatement1276);
        Null84_tree = (Object) adaptor.create(Null84);
        adaptor.addChild(root_0, Null84_tree);

      }

      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      msgs.pop();

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class printStatement_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // printStatement : Print expression -> ^( TOK_PRINT expression ) ;
  public final DEPLParser.printStatement_return printStatement()
      throws RecognitionException {
    // Returns ^(TOK_PRINT expression) and drops the Print keyword. Exactly one expression follows
    // it, so a second operand before the Semi fails at the Semi match in statementBlock.
    DEPLParser.printStatement_return retval = new DEPLParser.printStatement_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    Token Print85 = null;
    DEPLParser.expression_return expression86 = null;

    Object Print85_tree = null;
    RewriteRuleTokenStream stream_Print = new RewriteRuleTokenStream(adaptor,
        "token Print");
    RewriteRuleSubtreeStream stream_expression = new RewriteRuleSubtreeStream(
        adaptor, "rule expression");
    msgs.push("print statement");
    try {
      {
        Print85 = input.LT(1);
        match(input, Print, FOLLOW_Print_in_printStatement1305);
        stream_Print.add(Print85);
        pushFollow(FOLLOW_expression_in_printStatement1307);
        expression86 = expression();

        _fsp--;

        stream_expression.add(expression86.getTree());

        retval.tree = root_0;
        RewriteRuleSubtreeStream stream_retval = new RewriteRuleSubtreeStream(
            adaptor, "token retval",
            retval != null ? retval.tree : null);

        root_0 = (Object) adaptor.nil();
        // -> ^( TOK_PRINT expression )
        {
          {
            Object root_1 = (Object) adaptor.nil();
            root_1 = (Object) adaptor.becomeRoot(
                (Object) adaptor.create(TOK_PRINT, "TOK_PRINT"), root_1);

            adaptor.addChild(root_1, stream_expression.next());

            adaptor.addChild(root_0, root_1);
          }

        }

        retval.tree = root_0;

      }

      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      msgs.pop();

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class assertStatement_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // assertStatement : Assert expression -> ^( TOK_ASSERT expression ) ;
  public final DEPLParser.assertStatement_return assertStatement()
      throws RecognitionException {
    // Returns ^(TOK_ASSERT expression) and drops the Assert keyword. The expression's type is not
    // checked here; any expression the chain accepts is allowed.
    DEPLParser.assertStatement_return retval = new DEPLParser.assertStatement_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    Token Assert87 = null;
    DEPLParser.expression_return expression88 = null;

    Object Assert87_tree = null;
    RewriteRuleTokenStream stream_Assert = new RewriteRuleTokenStream(adaptor,
        "token Assert");
    RewriteRuleSubtreeStream stream_expression = new RewriteRuleSubtreeStream(
        adaptor, "rule expression");
    msgs.push("assert statement");
    try {
      {
        Assert87 = input.LT(1);
        match(input, Assert, FOLLOW_Assert_in_assertStatement1351);
        stream_Assert.add(Assert87);
        pushFollow(FOLLOW_expression_in_assertStatement1353);
        expression88 = expression();

        _fsp--;

        stream_expression.add(expression88.getTree());

        retval.tree = root_0;
        RewriteRuleSubtreeStream stream_retval = new RewriteRuleSubtreeStream(
            adaptor, "token retval",
            retval != null ? retval.tree : null);

        root_0 = (Object) adaptor.nil();
        // -> ^( TOK_ASSERT expression )
        {
          {
            Object root_1 = (Object) adaptor.nil();
            root_1 = (Object) adaptor.becomeRoot(
                (Object) adaptor.create(TOK_ASSERT, "TOK_ASSERT"), root_1);

            adaptor.addChild(root_1, stream_expression.next());

            adaptor.addChild(root_0, root_1);
          }

        }

        retval.tree = root_0;

      }

      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      msgs.pop();

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class expression_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // expression : orExpr ;
  public final DEPLParser.expression_return expression()
      throws RecognitionException {
    // Top of the precedence chain, from loosest to tightest: Or, And, Not, Is [Not] Null,
    // comparisons, atoms. It adds nothing of its own and returns the orExpr tree unchanged.
    DEPLParser.expression_return retval = new DEPLParser.expression_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    DEPLParser.orExpr_return orExpr89 = null;

    msgs.push("expression");
    try {
      {
        root_0 = (Object) adaptor.nil();

        pushFollow(FOLLOW_orExpr_in_expression1397);
        orExpr89 = orExpr();

        _fsp--;

        adaptor.addChild(root_0, orExpr89.getTree());

      }

      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      msgs.pop();

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class orExpr_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // orExpr : andExpr ( Or^ andExpr )* ;
  public final DEPLParser.orExpr_return orExpr() throws RecognitionException {
    // Left-associative: each Or becomes the root over the tree built so far and then takes the
    // next operand. Example: a Or b Or c gives (Or (Or a b) c). With no Or, the result is just the
    // first andExpr tree.
    DEPLParser.orExpr_return retval = new DEPLParser.orExpr_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    Token Or91 = null;
    DEPLParser.andExpr_return andExpr90 = null;

    DEPLParser.andExpr_return andExpr92 = null;

    Object Or91_tree = null;
    msgs.push("or expr");
    try {
      {
        root_0 = (Object) adaptor.nil();

        pushFollow(FOLLOW_andExpr_in_orExpr1425);
        andExpr90 = andExpr();

        _fsp--;

        adaptor.addChild(root_0, andExpr90.getTree());
        loop10: do {
          int alt10 = 2;
          int LA10_0 = input.LA(1);

          if ((LA10_0 == Or)) {
            alt10 = 1;
          }

          switch (alt10) {
          case 1:
          {
            Or91 = input.LT(1);
            match(input, Or, FOLLOW_Or_in_orExpr1428);
            Or91_tree = (Object) adaptor.create(Or91);
            // becomeRoot makes the new Or node the parent of whatever root_0 holds, which is the
            // first operand on the first round and the previous Or subtree after that.
            root_0 = (Object) adaptor.becomeRoot(Or91_tree, root_0);

            pushFollow(FOLLOW_andExpr_in_orExpr1431);
            andExpr92 = andExpr();

            _fsp--;

            adaptor.addChild(root_0, andExpr92.getTree());

          }
            break;

          default:
            break loop10;
          }
        } while (true);

      }

      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      msgs.pop();

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class andExpr_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // andExpr : notExpr ( And^ notExpr )* ;
  public final DEPLParser.andExpr_return andExpr()
      throws RecognitionException {
    // Builds left-associative And trees the same way orExpr builds Or trees, one level tighter.
    // For example, a Or b And c gives (Or a (And b c)).
    DEPLParser.andExpr_return retval = new DEPLParser.andExpr_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    Token And94 = null;
    DEPLParser.notExpr_return notExpr93 = null;

    DEPLParser.notExpr_return notExpr95 = null;

    Object And94_tree = null;
    msgs.push("and expr");
    try {
      {
        root_0 = (Object) adaptor.nil();

        pushFollow(FOLLOW_notExpr_in_andExpr1461);
        notExpr93 = notExpr();

        _fsp--;

        adaptor.addChild(root_0, notExpr93.getTree());
        loop11: do {
          int alt11 = 2;
          int LA11_0 = input.LA(1);

          if ((LA11_0 == And)) {
            alt11 = 1;
          }

          switch (alt11) {
          case 1:
          {
            And94 = input.LT(1);
            match(input, And, FOLLOW_And_in_andExpr1464);
            And94_tree = (Object) adaptor.create(And94);
            root_0 = (Object) adaptor.becomeRoot(And94_tree, root_0);

            pushFollow(FOLLOW_notExpr_in_andExpr1467);
            notExpr95 = notExpr();

            _fsp--;

            adaptor.addChild(root_0, notExpr95.getTree());

          }
            break;

          default:
            break loop11;
          }
        } while (true);

      }

      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      msgs.pop();

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class notExpr_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // notExpr : ( Not^ )? isNullExpr ;
  public final DEPLParser.notExpr_return notExpr()
      throws RecognitionException {
    // Takes at most one leading Not and makes it the root over the isNullExpr that follows. Not
    // binds looser than comparisons, so Not a Equals b gives (Not (Equals a b)). Not Not a fails,
    // because the second Not reaches atom, which does not accept it, while Not (Not a) works
    // through a parenthesised atom.
    DEPLParser.notExpr_return retval = new DEPLParser.notExpr_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    Token Not96 = null;
    DEPLParser.isNullExpr_return isNullExpr97 = null;

    Object Not96_tree = null;
    msgs.push("not expr");
    try {
      {
        root_0 = (Object) adaptor.nil();

        int alt12 = 2;
        int LA12_0 = input.LA(1);

        if ((LA12_0 == Not)) {
          alt12 = 1;
        }
        switch (alt12) {
        case 1:
        {
          Not96 = input.LT(1);
          match(input, Not, FOLLOW_Not_in_notExpr1497);
          Not96_tree = (Object) adaptor.create(Not96);
          // Making Not the root before the operand is parsed lets the operand be added as its only
          // child below.
          root_0 = (Object) adaptor.becomeRoot(Not96_tree, root_0);

        }
          break;

        }

        pushFollow(FOLLOW_isNullExpr_in_notExpr1501);
        isNullExpr97 = isNullExpr();

        _fsp--;

        adaptor.addChild(root_0, isNullExpr97.getTree());

      }

      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      msgs.pop();

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class isNullExpr_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // isNullExpr : relExpr ( c= isNull -> ^( Is["Is"] isNull relExpr ) | -> relExpr ) ;
  public final DEPLParser.isNullExpr_return isNullExpr()
      throws RecognitionException {
    // Parses a relExpr and, if Is follows, wraps it in a null test. The result is ^(Is [Not] Null
    // operand). The Is node is created fresh with the text "Is", the isNull list supplies Null or
    // Not Null, and the operand comes last. Without Is, the relExpr tree is returned unchanged.
    // Example: a Is Not Null gives (Is Not Null a), and a Is Null gives (Is Null a).
    DEPLParser.isNullExpr_return retval = new DEPLParser.isNullExpr_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    DEPLParser.isNull_return c = null;

    DEPLParser.relExpr_return relExpr98 = null;

    RewriteRuleSubtreeStream stream_isNull = new RewriteRuleSubtreeStream(
        adaptor, "rule isNull");
    RewriteRuleSubtreeStream stream_relExpr = new RewriteRuleSubtreeStream(
        adaptor, "rule relExpr");
    msgs.push("is null expr");
    try {
      {
        pushFollow(FOLLOW_relExpr_in_isNullExpr1531);
        relExpr98 = relExpr();

        _fsp--;

        stream_relExpr.add(relExpr98.getTree());
        int alt13 = 2;
        int LA13_0 = input.LA(1);

        // One token of lookahead is enough, because Is has no other use in the expression rules.
        if ((LA13_0 == Is)) {
          alt13 = 1;
        }
        switch (alt13) {
        case 1:
        {
          pushFollow(FOLLOW_isNull_in_isNullExpr1535);
          c = isNull();

          _fsp--;

          stream_isNull.add(c.getTree());

          retval.tree = root_0;
          RewriteRuleSubtreeStream stream_retval = new RewriteRuleSubtreeStream(
              adaptor, "token retval",
              retval != null ? retval.tree : null);

          root_0 = (Object) adaptor.nil();
          // -> ^( Is["Is"] isNull relExpr )
          {
            {
              Object root_1 = (Object) adaptor.nil();
              root_1 = (Object) adaptor.becomeRoot(
                  (Object) adaptor.create(Is, "Is"), root_1);

              // The null-test tokens are added before the operand, even though the operand comes
              // first in the input. Consumers therefore find the operand as the last child, and a
              // child count of three means the test is negated.
              adaptor.addChild(root_1, stream_isNull.next());
              adaptor.addChild(root_1, stream_relExpr.next());

              adaptor.addChild(root_0, root_1);
            }

          }

          retval.tree = root_0;

        }
          break;
        case 2:
        {
          retval.tree = root_0;
          RewriteRuleSubtreeStream stream_retval = new RewriteRuleSubtreeStream(
              adaptor, "token retval",
              retval != null ? retval.tree : null);

          root_0 = (Object) adaptor.nil();
          // -> relExpr
          {
            // Without Is, the operand's tree passes through untouched, so most expressions never
            // carry an Is node.
            adaptor.addChild(root_0, stream_relExpr.next());

          }

          retval.tree = root_0;

        }
          break;

        }

      }

      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      msgs.pop();

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class isNull_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // isNull : Is! ( Not )? Null ;
  public final DEPLParser.isNull_return isNull() throws RecognitionException {
    // Matches Is, an optional Not and Null. Is is matched but not added, because the caller
    // supplies its own Is node. The result is either the list Not Null or the single node Null.
    DEPLParser.isNull_return retval = new DEPLParser.isNull_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    Token Is99 = null;
    Token Not100 = null;
    Token Null101 = null;

    Object Is99_tree = null;
    Object Not100_tree = null;
    Object Null101_tree = null;

    try {
      {
        root_0 = (Object) adaptor.nil();

        Is99 = input.LT(1);
        match(input, Is, FOLLOW_Is_in_isNull1598);
        int alt14 = 2;
        int LA14_0 = input.LA(1);

        if ((LA14_0 == Not)) {
          alt14 = 1;
        }
        switch (alt14) {
        case 1:
        {
          Not100 = input.LT(1);
          match(input, Not, FOLLOW_Not_in_isNull1601);
          Not100_tree = (Object) adaptor.create(Not100);
          adaptor.addChild(root_0, Not100_tree);

        }
          break;

        }

        Null101 = input.LT(1);
        match(input, Null, FOLLOW_Null_in_isNull1604);
        Null101_tree = (Object) adaptor.create(Null101);
        adaptor.addChild(root_0, Null101_tree);

      }

      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class relExpr_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // relExpr : atom ( ( Equals | NEquals | GTEquals | LTEquals | GT | LT )^ atom )* ;
  public final DEPLParser.relExpr_return relExpr()
      throws RecognitionException {
    // Left-associative chain of comparisons over atoms, with any of the six operators Equals..LT
    // (62..67) as the root. There is no precedence among the six; for example, a LT b Equals c
    // gives (Equals (LT a b) c).
    DEPLParser.relExpr_return retval = new DEPLParser.relExpr_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    Token set103 = null;
    DEPLParser.atom_return atom102 = null;

    DEPLParser.atom_return atom104 = null;

    Object set103_tree = null;
    msgs.push("relation expr");
    try {
      {
        root_0 = (Object) adaptor.nil();

        pushFollow(FOLLOW_atom_in_relExpr1632);
        atom102 = atom();

        _fsp--;

        adaptor.addChild(root_0, atom102.getTree());
        loop15: do {
          int alt15 = 2;
          int LA15_0 = input.LA(1);

          if ((LA15_0 >= Equals && LA15_0 <= LT)) {
            alt15 = 1;
          }

          switch (alt15) {
          case 1:
          {
            set103 = input.LT(1);
            // Rechecks the same range tested above, so the else branch cannot be taken when this
            // code is entered from the loop.
            if ((input.LA(1) >= Equals && input.LA(1) <= LT)) {
              input.consume();
              // The operator token becomes the root over the left-hand tree before the right-hand
              // atom is parsed and added.
              root_0 = (Object) adaptor.becomeRoot(
                  (Object) adaptor.create(set103), root_0);
              errorRecovery = false;
            } else {
              MismatchedSetException mse = new MismatchedSetException(null,
                  input);
              recoverFromMismatchedSet(input, mse, FOLLOW_set_in_relExpr1635);
              throw mse;
            }

            pushFollow(FOLLOW_atom_in_relExpr1660);
            atom104 = atom();

            _fsp--;

            adaptor.addChild(root_0, atom104.getTree());

          }
            break;

          default:
            break loop15;
          }
        } while (true);

      }

      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      msgs.pop();

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class atom_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  // atom : ( IntegerLiteral | DoubleLiteral | BooleanLiteral | QuotedString | Null | Identifier | OParen! expression CParen! );
  public final DEPLParser.atom_return atom() throws RecognitionException {
    // Accepts a literal, Null, an Identifier or a parenthesised expression. It returns a single
    // node, or for the parenthesised form the inner expression's tree with both parentheses
    // dropped. It pushes nothing on msgs, so a bad operand is reported with "relation expr"; for
    // example, If Then fails here on Then with "cannot recognize input", that token and " in
    // relation expr".
    DEPLParser.atom_return retval = new DEPLParser.atom_return();
    retval.start = input.LT(1);

    Object root_0 = null;

    Token IntegerLiteral105 = null;
    Token DoubleLiteral106 = null;
    Token BooleanLiteral107 = null;
    Token QuotedString108 = null;
    Token Null109 = null;
    Token Identifier110 = null;
    Token OParen111 = null;
    Token CParen113 = null;
    DEPLParser.expression_return expression112 = null;

    Object IntegerLiteral105_tree = null;
    Object DoubleLiteral106_tree = null;
    Object BooleanLiteral107_tree = null;
    Object QuotedString108_tree = null;
    Object Null109_tree = null;
    Object Identifier110_tree = null;
    Object OParen111_tree = null;
    Object CParen113_tree = null;

    try {
      int alt16 = 7;
      switch (input.LA(1)) {
      case IntegerLiteral: {
        alt16 = 1;
      }
        break;
      case DoubleLiteral: {
        alt16 = 2;
      }
        break;
      case BooleanLiteral: {
        alt16 = 3;
      }
        break;
      case QuotedString: {
        alt16 = 4;
      }
        break;
      case Null: {
        alt16 = 5;
      }
        break;
      case Identifier: {
        alt16 = 6;
      }
        break;
      case OParen: {
        alt16 = 7;
      }
        break;
      default:
        NoViableAltException nvae = new NoViableAltException(
            "328:1: atom : ( IntegerLiteral | DoubleLiteral | BooleanLiteral | QuotedString | Null | Identifier | OParen expression CParen );",
            16, 0, input);

        throw nvae;
      }

      switch (alt16) {
      case 1:
      {
        root_0 = (Object) adaptor.nil();

        IntegerLiteral105 = input.LT(1);
        match(input, IntegerLiteral, FOLLOW_IntegerLiteral_in_atom1680);
        IntegerLiteral105_tree = (Object) adaptor.create(IntegerLiteral105);
        adaptor.addChild(root_0, IntegerLiteral105_tree);

      }
        break;
      case 2:
      {
        root_0 = (Object) adaptor.nil();

        DoubleLiteral106 = input.LT(1);
        match(input, DoubleLiteral, FOLLOW_DoubleLiteral_in_atom1689);
        DoubleLiteral106_tree = (Object) adaptor.create(DoubleLiteral106);
        adaptor.addChild(root_0, DoubleLiteral106_tree);

      }
        break;
      case 3:
      {
        root_0 = (Object) adaptor.nil();

        BooleanLiteral107 = input.LT(1);
        match(input, BooleanLiteral, FOLLOW_BooleanLiteral_in_atom1699);
        BooleanLiteral107_tree = (Object) adaptor.create(BooleanLiteral107);
        adaptor.addChild(root_0, BooleanLiteral107_tree);

      }
        break;
      case 4:
      {
        root_0 = (Object) adaptor.nil();

        QuotedString108 = input.LT(1);
        match(input, QuotedString, FOLLOW_QuotedString_in_atom1708);
        QuotedString108_tree = (Object) adaptor.create(QuotedString108);
        adaptor.addChild(root_0, QuotedString108_tree);

      }
        break;
      case 5:
      {
        root_0 = (Object) adaptor.nil();

        Null109 = input.LT(1);
        match(input, Null, FOLLOW_Null_in_atom1717);
        Null109_tree = (Object) adaptor.create(Null109);
        adaptor.addChild(root_0, Null109_tree);

      }
        break;
      case 6:
      {
        root_0 = (Object) adaptor.nil();

        Identifier110 = input.LT(1);
        match(input, Identifier, FOLLOW_Identifier_in_atom1726);
        Identifier110_tree = (Object) adaptor.create(Identifier110);
        adaptor.addChild(root_0, Identifier110_tree);

      }
        break;
      case 7:
      {
        root_0 = (Object) adaptor.nil();

        OParen111 = input.LT(1);
        // OParen is matched but not added. The nested call restarts at the loosest precedence,
        // which lets parentheses override the chain, as in (a Or b) And c.
        match(input, OParen, FOLLOW_OParen_in_atom1735);

        pushFollow(FOLLOW_expression_in_atom1738);
        expression112 = expression();

        _fsp--;

        adaptor.addChild(root_0, expression112.getTree());
        CParen113 = input.LT(1);
        // A missing closing parenthesis throws MismatchedTokenException here, with the enclosing
        // relExpr's "relation expr" on top of msgs, because the inner expression popped its own
        // phrases.
        match(input, CParen, FOLLOW_CParen_in_atom1740);

      }
        break;

      }
      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  /**
   * Follow sets passed to match and pushFollow. Each constant is named after the element matched,
   * the rule it belongs to and a position number.
   */
  public static final BitSet FOLLOW_Declare_in_depl223 = new BitSet(
      new long[] { 1090519040L });
  public static final BitSet FOLLOW_declareSection_in_depl226 = new BitSet(
      new long[] { 1073741824L });
  public static final BitSet FOLLOW_body_in_depl230 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_variableDeclaration_in_declareSection260 = new BitSet(
      new long[] { 8388608L });
  public static final BitSet FOLLOW_Semi_in_declareSection262 = new BitSet(
      new long[] { 16777218L });
  public static final BitSet FOLLOW_Identifier_in_variableDeclaration308 = new BitSet(
      new long[] { 1040187392L });
  public static final BitSet FOLLOW_type_in_variableDeclaration310 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_BIGINT_in_type355 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_DOUBLE_in_type370 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_STRING_in_type385 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_BOOLEAN_in_type400 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_DATETIME_in_type414 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_Begin_in_body452 = new BitSet(
      new long[] { 270125965881901056L });
  public static final BitSet FOLLOW_statementBlock_in_body454 = new BitSet(
      new long[] { 2147483648L });
  public static final BitSet FOLLOW_End_in_body456 = new BitSet(
      new long[] { 8388608L });
  public static final BitSet FOLLOW_Semi_in_body458 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_statement_in_statementBlock491 = new BitSet(
      new long[] { 8388608L });
  public static final BitSet FOLLOW_Semi_in_statementBlock493 = new BitSet(
      new long[] { 270125963734417410L });
  public static final BitSet FOLLOW_assignment_in_statement540 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_ifStatement_in_statement549 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_forStatement_in_statement558 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_continueStatement_in_statement567 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_exitStatement_in_statement576 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_sqlStatement_in_statement585 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_printStatement_in_statement594 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_assertStatement_in_statement603 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_nullStatement_in_statement613 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_Identifier_in_assignment643 = new BitSet(
      new long[] { 4294967296L });
  public static final BitSet FOLLOW_Assign_in_assignment645 = new BitSet(
      new long[] { 1188950301642588160L, 496L });
  public static final BitSet FOLLOW_expression_in_assignment647 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_ifStat_in_ifStatement692 = new BitSet(
      new long[] { 105226698752L });
  public static final BitSet FOLLOW_elsifStat_in_ifStatement694 = new BitSet(
      new long[] { 105226698752L });
  public static final BitSet FOLLOW_elseStat_in_ifStatement697 = new BitSet(
      new long[] { 2147483648L });
  public static final BitSet FOLLOW_End_in_ifStatement700 = new BitSet(
      new long[] { 8589934592L });
  public static final BitSet FOLLOW_If_in_ifStatement702 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_If_in_ifStat744 = new BitSet(
      new long[] { 1188950301642588160L, 496L });
  public static final BitSet FOLLOW_expression_in_ifStat746 = new BitSet(
      new long[] { 17179869184L });
  public static final BitSet FOLLOW_Then_in_ifStat748 = new BitSet(
      new long[] { 270125963734417410L });
  public static final BitSet FOLLOW_statementBlock_in_ifStat750 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_Elsif_in_elsifStat788 = new BitSet(
      new long[] { 1188950301642588160L, 496L });
  public static final BitSet FOLLOW_expression_in_elsifStat790 = new BitSet(
      new long[] { 17179869184L });
  public static final BitSet FOLLOW_Then_in_elsifStat792 = new BitSet(
      new long[] { 270125963734417410L });
  public static final BitSet FOLLOW_statementBlock_in_elsifStat794 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_Else_in_elseStat832 = new BitSet(
      new long[] { 270125963734417410L });
  public static final BitSet FOLLOW_statementBlock_in_elseStat834 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_For_in_forStatement874 = new BitSet(
      new long[] { 16777216L });
  public static final BitSet FOLLOW_loopCounter_in_forStatement876 = new BitSet(
      new long[] { 274877906944L });
  public static final BitSet FOLLOW_In_in_forStatement878 = new BitSet(
      new long[] { 1188950301642588160L, 496L });
  public static final BitSet FOLLOW_lowerBoundary_in_forStatement880 = new BitSet(
      new long[] { 549755813888L });
  public static final BitSet FOLLOW_DoubleDot_in_forStatement882 = new BitSet(
      new long[] { 1188950301642588160L, 496L });
  public static final BitSet FOLLOW_upperBoundary_in_forStatement884 = new BitSet(
      new long[] { 1099511627776L });
  public static final BitSet FOLLOW_Loop_in_forStatement886 = new BitSet(
      new long[] { 270125965881901056L });
  public static final BitSet FOLLOW_statementBlock_in_forStatement888 = new BitSet(
      new long[] { 2147483648L });
  public static final BitSet FOLLOW_End_in_forStatement890 = new BitSet(
      new long[] { 1099511627776L });
  public static final BitSet FOLLOW_Loop_in_forStatement892 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_Identifier_in_loopCounter942 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_expression_in_lowerBoundary970 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_expression_in_upperBoundary999 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_Continue_in_continueStatement1029 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_Exit_in_exitStatement1065 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_sqlPrefix_in_sqlStatement1101 = new BitSet(
      new long[] { -8388624L, -1L, -1L, -1L, 131071L });
  public static final BitSet FOLLOW_swallowToSemiWithVariableRef_in_sqlStatement1103 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_Create_in_sqlPrefix1140 = new BitSet(
      new long[] { 17592186044416L });
  public static final BitSet FOLLOW_Table_in_sqlPrefix1142 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_Drop_in_sqlPrefix1146 = new BitSet(
      new long[] { 17592186044416L });
  public static final BitSet FOLLOW_Table_in_sqlPrefix1148 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_Create_in_sqlPrefix1152 = new BitSet(
      new long[] { 70368744177664L });
  public static final BitSet FOLLOW_View_in_sqlPrefix1154 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_Drop_in_sqlPrefix1158 = new BitSet(
      new long[] { 70368744177664L });
  public static final BitSet FOLLOW_View_in_sqlPrefix1160 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_Alter_in_sqlPrefix1164 = new BitSet(
      new long[] { 17592186044416L });
  public static final BitSet FOLLOW_Table_in_sqlPrefix1166 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_Alter_in_sqlPrefix1170 = new BitSet(
      new long[] { 70368744177664L });
  public static final BitSet FOLLOW_View_in_sqlPrefix1172 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_Insert_in_sqlPrefix1176 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_From_in_sqlPrefix1180 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_Read_in_sqlPrefix1184 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_Count_in_sqlPrefix1188 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_Show_in_sqlPrefix1192 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_Select_in_sqlPrefix1196 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_VariableRef_in_swallowToSemiWithVariableRef1217 = new BitSet(
      new long[] { -8388622L, -1L, -1L, -1L, 131071L });
  public static final BitSet FOLLOW_notSemiAndVariableRef_in_swallowToSemiWithVariableRef1221 = new BitSet(
      new long[] { -8388622L, -1L, -1L, -1L, 131071L });
  public static final BitSet FOLLOW_set_in_notSemiAndVariableRef1241 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_Null_in_nullStatement1276 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_Print_in_printStatement1305 = new BitSet(
      new long[] { 1188950301642588160L, 496L });
  public static final BitSet FOLLOW_expression_in_printStatement1307 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_Assert_in_assertStatement1351 = new BitSet(
      new long[] { 1188950301642588160L, 496L });
  public static final BitSet FOLLOW_expression_in_assertStatement1353 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_orExpr_in_expression1397 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_andExpr_in_orExpr1425 = new BitSet(
      new long[] { 288230376151711746L });
  public static final BitSet FOLLOW_Or_in_orExpr1428 = new BitSet(
      new long[] { 1188950301642588160L, 496L });
  public static final BitSet FOLLOW_andExpr_in_orExpr1431 = new BitSet(
      new long[] { 288230376151711746L });
  public static final BitSet FOLLOW_notExpr_in_andExpr1461 = new BitSet(
      new long[] { 576460752303423490L });
  public static final BitSet FOLLOW_And_in_andExpr1464 = new BitSet(
      new long[] { 1188950301642588160L, 496L });
  public static final BitSet FOLLOW_notExpr_in_andExpr1467 = new BitSet(
      new long[] { 576460752303423490L });
  public static final BitSet FOLLOW_Not_in_notExpr1497 = new BitSet(
      new long[] { 36028797035741184L, 496L });
  public static final BitSet FOLLOW_isNullExpr_in_notExpr1501 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_relExpr_in_isNullExpr1531 = new BitSet(
      new long[] { 2305843009213693954L });
  public static final BitSet FOLLOW_isNull_in_isNullExpr1535 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_Is_in_isNull1598 = new BitSet(
      new long[] { 1188950301625810944L });
  public static final BitSet FOLLOW_Not_in_isNull1601 = new BitSet(
      new long[] { 36028797018963968L });
  public static final BitSet FOLLOW_Null_in_isNull1604 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_atom_in_relExpr1632 = new BitSet(
      new long[] { -4611686018427387902L, 15L });
  public static final BitSet FOLLOW_set_in_relExpr1635 = new BitSet(
      new long[] { 36028797035741184L, 496L });
  public static final BitSet FOLLOW_atom_in_relExpr1660 = new BitSet(
      new long[] { -4611686018427387902L, 15L });
  public static final BitSet FOLLOW_IntegerLiteral_in_atom1680 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_DoubleLiteral_in_atom1689 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_BooleanLiteral_in_atom1699 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_QuotedString_in_atom1708 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_Null_in_atom1717 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_Identifier_in_atom1726 = new BitSet(
      new long[] { 2L });
  public static final BitSet FOLLOW_OParen_in_atom1735 = new BitSet(
      new long[] { 1188950301642588160L, 496L });
  public static final BitSet FOLLOW_expression_in_atom1738 = new BitSet(
      new long[] { 0L, 512L });
  public static final BitSet FOLLOW_CParen_in_atom1740 = new BitSet(
      new long[] { 2L });

}
