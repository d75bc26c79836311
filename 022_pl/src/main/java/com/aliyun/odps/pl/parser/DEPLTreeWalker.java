/*
 * Walks an ANTLR tree-node stream holding a procedural script and builds an executable tree of
 * pl.tree nodes from it. depl is the entry point: it takes an optional declaration section and
 * then a body of statements. Each rule below works the same way: it matches a root node, steps
 * DOWN into the children, calls the rules for those children in a fixed order, steps back UP, and
 * only then builds its node or attaches it to a parent passed in. Every node built from a
 * declaration, assignment, loop counter, identifier, variable reference or SQL statement gets the
 * one container field, and SQL nodes also get option, so option must be set before the walk
 * reaches any SQL statement. Each rule catches its own RecognitionException, reports it and
 * recovers, then returns whatever it had built by then, which can be null.
 */
package com.aliyun.odps.pl.parser;

import com.aliyun.odps.pl.common.Container;
import com.aliyun.odps.pl.tree.AndNode;
import com.aliyun.odps.pl.tree.AssertStatementNode;
import com.aliyun.odps.pl.tree.AssignmentNode;
import com.aliyun.odps.pl.tree.AtomNode;
import com.aliyun.odps.pl.tree.BlockNode;
import com.aliyun.odps.pl.tree.CommonSqlStatementNode;
import com.aliyun.odps.pl.tree.ContinueStatementNode;
import com.aliyun.odps.pl.tree.DEPLNode;
import com.aliyun.odps.pl.tree.DeclareSectionNode;
import com.aliyun.odps.pl.tree.EqualsNode;
import com.aliyun.odps.pl.tree.ExitStatementNode;
import com.aliyun.odps.pl.tree.ForStatementNode;
import com.aliyun.odps.pl.tree.GTEqualsNode;
import com.aliyun.odps.pl.tree.GTNode;
import com.aliyun.odps.pl.tree.IdentifierNode;
import com.aliyun.odps.pl.tree.IfNode;
import com.aliyun.odps.pl.tree.IsNullNode;
import com.aliyun.odps.pl.tree.LTEqualsNode;
import com.aliyun.odps.pl.tree.LTNode;
import com.aliyun.odps.pl.tree.NotEqualsNode;
import com.aliyun.odps.pl.tree.NotNode;
import com.aliyun.odps.pl.tree.OrNode;
import com.aliyun.odps.pl.tree.PrintStatementNode;
import com.aliyun.odps.pl.tree.SqlStatementNode;
import com.aliyun.odps.pl.tree.VariableRefNode;
import com.aliyun.odps.pl.wrapper.ClientOption;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.TreeNodeStream;
import org.antlr.runtime.tree.TreeParser;
import org.antlr.runtime.tree.TreeRuleReturnScope;

/**
 * A TreeParser whose rule methods each consume one subtree from input. Each method either returns
 * the node built from that subtree or adds it to a parent node passed in. One instance keeps one
 * container for every rule it runs.
 */
public class DEPLTreeWalker extends TreeParser {

    /**
     * Display names indexed by token type, so the entry at index n names the constant whose value
     * is n. Index 4 is TOK_DECLARESECTION, matching TOK_DECLARESECTION=4, and indexes 0 to 3 are
     * the library's invalid, end-of-rule, DOWN and UP markers. The library reads this array
     * through getTokenNames when it formats error messages.
     */
    public static final String[] tokenNames = new String[] {
        "<invalid>", "<EOR>", "<DOWN>", "<UP>", "TOK_DECLARESECTION","TOK_VARIABLEDECLARATION","TOK_STATEMENTBLOCK","TOK_ASSIGNMENT","TOK_EXP","TOK_IDLIST","TOK_IF","TOK_FOR","TOK_CONTINUE","TOK_EXIT","TOK_SQL","TOK_PRINT","TOK_ASSERT","TOK_BIGINT","TOK_DOUBLE","TOK_STRING","TOK_BOOLEAN","TOK_DATETIME","Declare","Semi","Identifier","BIGINT","DOUBLE","STRING","BOOLEAN","DATETIME","Begin","End","Assign","If","Then","Elsif","Else","For","In","DoubleDot","Loop","Continue","Exit","Create","Table","Drop","View","Alter","Insert","From","Read","Count","Show","Select","VariableRef","Null","Print","Assert","Or","And","Not","Is","Equals","NEquals","GTEquals","LTEquals","GT","LT","IntegerLiteral","DoubleLiteral","BooleanLiteral","QuotedString","OParen","CParen","Into","Dollar","Asterisk","Dot","Plus","Minus","Backslash","Comma","All","Like","Exists","Asc","Desc","Order","By","Group","Where","As","Distinct","Overwrite","Outer","Uniquejoin","Preserve","Join","Left","Right","Full","On","Partition","Partitions","Tables","Index","Indexes","Rebuild","Functions","Msck","Repair","Directory","Local","Transform","Using","Cluster","Distribute","Sort","Union","Load","Data","Inpath","External","Change","Column","First","After","Describe","Rename","To","Tinyint","Smallint","Int","Float","Date","Timestamp","Array","Struct","Map","Uniontype","Reduce","Partitioned","Clustered","Sorted","Buckets","Row","Format","Delimited","Fields","Terminated","Escaped","Collection","Items","Keys","Key_type","Lines","Stored","Fileformat","Sequencefile","Textfile","Rcfile","Cfile","Autofile","Inputformat","Outputformat","Inputdriver","Outputdriver","Offline","Enable","Disable","Readonly","No_drop","Location","Tablesample","Bucket","Out","Of","Cast","Add","Replace","Columns","Rlike","Regexp","Temporary","Function","Explain","Extended","Formatted","Serde","With","Deferred","Serdeproperties","Limit","Set","Tblproperties","Idxproperties","Value_type","Elem_type","Case","When","Mapjoin","Streamtable","Hold_ddltime","Clusterstatus","Utc","Utctimestamp","Long","Delete","Fetch","Intersect","Database","Databases","Materialized","Schema","Schemas","Grant","Revoke","Ssl","Undo","Lock","Locks","Unlock","Shared","Exclusive","Procedure","Unsigned","While","Reads","Purge","Range","Analyze","Before","Between","Both","Binary","Cross","Cursor","Trigger","Recordreader","Recordwriter","Lateral","Touch","Archive","Unarchive","Compute","Statistics","Use","Over","Rows","Unbounded","Preceding","Following","Current","Colon","LSquare","RSquare","LCurly","RCurly","Divide","Mod","Div","Ampersand","Tilde","Bitwiseor","Bitwisexor","Question","Letter","Digit","CharSetName","Number_Value","SL_Comment","ML_COMMENT","Space"
    };
    public static final int Format=146;
    public static final int Statistics=245;
    public static final int Insert=48;
    /**
     * statementBlock starts a statement when the next type equals this value or falls in
     * TOK_IF..TOK_ASSERT (10..16). TOK_EXP (8) and TOK_IDLIST (9) lie between the two, so either
     * one ends a block instead of starting a statement.
     */
    public static final int TOK_ASSIGNMENT=7;
    /**
     * Upper end of the contiguous TOK_IF..TOK_ASSERT range tested in statementBlock. A new
     * statement token type must either fall inside that range or be added to that test next to
     * TOK_ASSIGNMENT, and it must also get a case in statement's switch.
     */
    public static final int TOK_ASSERT=16;
    public static final int Array=136;
    public static final int Cross=235;
    public static final int Repair=110;
    public static final int Where=90;
    public static final int Unbounded=249;
    public static final int Elsif=35;
    /**
     * Lies below every range tested in the lookahead loops. Reaching the end of the stream
     * therefore ends the loops in declareSection, statementBlock and swallowToSemiWithVariableRef
     * instead of being taken as one more item.
     */
    public static final int EOF=-1;
    public static final int Int=132;
    public static final int Out=175;
    public static final int Bitwiseor=263;
    public static final int Offline=167;
    public static final int To=129;
    public static final int Bucket=174;
    public static final int RSquare=255;
    public static final int Union=118;
    public static final int Tinyint=130;
    public static final int When=199;
    public static final int Functions=108;
    public static final int Rename=128;
    public static final int Index=105;
    public static final int Tables=104;
    public static final int Schemas=214;
    public static final int Dollar=75;
    public static final int Limit=192;
    public static final int Null=55;
    public static final int Analyze=230;
    public static final int Exclusive=223;
    public static final int Mod=259;
    public static final int Lateral=240;
    public static final int Serde=188;
    public static final int TOK_BIGINT=17;
    public static final int Distribute=116;
    public static final int Idxproperties=195;
    public static final int Partition=102;
    public static final int Smallint=131;
    public static final int Drop=45;
    public static final int Create=43;
    public static final int Question=265;
    public static final int TOK_SQL=14;
    public static final int Rcfile=160;
    public static final int Inputdriver=165;
    public static final int With=189;
    public static final int RCurly=257;
    public static final int From=49;
    public static final int Items=152;
    public static final int Right=99;
    public static final int Asc=85;
    public static final int Range=229;
    public static final int Cfile=161;
    public static final int Inputformat=163;
    public static final int Function=184;
    public static final int Key_type=154;
    public static final int Recordreader=238;
    public static final int Outer=94;
    public static final int GT=66;
    public static final int Explain=185;
    public static final int Msck=109;
    public static final int Enable=168;
    public static final int Tablesample=173;
    public static final int TOK_STATEMENTBLOCK=6;
    public static final int DoubleLiteral=69;
    public static final int BooleanLiteral=70;
    public static final int Partitions=103;
    public static final int Load=119;
    /**
     * Root of every if, elsif and else branch. ifStatement tells the three apart only by the node
     * two places after it, that is, the first child.
     */
    public static final int TOK_EXP=8;
    public static final int Textfile=159;
    public static final int Recordwriter=239;
    public static final int CharSetName=268;
    public static final int Temporary=183;
    public static final int TOK_DOUBLE=18;
    public static final int Into=74;
    public static final int While=226;
    public static final int TOK_DATETIME=21;
    public static final int Add=178;
    /**
     * Upper bound of the Or..QuotedString (58..71) range in ifStatement's elsif lookahead. Those
     * fourteen values are exactly the first tokens of the expression alternatives other than Null
     * and Identifier, and those two are tested separately.
     */
    public static final int QuotedString=71;
    public static final int Set=193;
    public static final int Between=232;
    public static final int Current=252;
    /**
     * Highest token type and the top of the Null..Space range that the SQL swallowing rules
     * accept. A token type added above 272 would not be swallowed inside SQL text unless that
     * range is widened.
     */
    public static final int Space=272;
    public static final int Assign=32;
    public static final int Binary=234;
    public static final int Change=123;
    public static final int Overwrite=93;
    public static final int Terminated=149;
    public static final int GTEquals=64;
    public static final int Print=56;
    public static final int Hold_ddltime=202;
    public static final int Databases=211;
    public static final int Sequencefile=158;
    public static final int Unarchive=243;
    /**
     * Lower bound of the expression-start range used in ifStatement. And, Not and Is follow it at
     * 59 to 61, and the comparison operators follow at 62 to 67.
     */
    public static final int Or=58;
    public static final int Extended=186;
    public static final int Read=50;
    public static final int Struct=137;
    public static final int Div=260;
    public static final int Clusterstatus=203;
    public static final int As=91;
    public static final int Continue=41;
    public static final int Unsigned=225;
    public static final int Procedure=224;
    public static final int Mapjoin=200;
    public static final int Lock=219;
    public static final int Cursor=236;
    public static final int Trigger=237;
    /**
     * Top of the first range accepted while swallowing SQL, TOK_DECLARESECTION..Declare (4..22).
     * The next value, Semi, is left out on purpose by ending the range here.
     */
    public static final int Declare=22;
    public static final int Transform=113;
    public static final int Full=100;
    public static final int Divide=258;
    public static final int Unlock=221;
    /**
     * The only value between Select (53) and Null (55). The swallowing ranges skip it, so
     * swallowToSemiWithVariableRef can turn it into a VariableRefNode instead of plain text.
     */
    public static final int VariableRef=54;
    public static final int Tblproperties=194;
    public static final int Ampersand=261;
    public static final int By=88;
    public static final int TOK_EXIT=13;
    public static final int Archive=242;
    public static final int Over=247;
    public static final int Locks=220;
    public static final int Local=112;
    public static final int Shared=222;
    public static final int Reduce=140;
    public static final int Rebuild=107;
    public static final int Rlike=181;
    public static final int BIGINT=25;
    public static final int No_drop=171;
    public static final int Join=97;
    public static final int Readonly=170;
    public static final int IntegerLiteral=68;
    public static final int Bitwisexor=264;
    public static final int DoubleDot=39;
    public static final int STRING=27;
    public static final int Directory=111;
    public static final int Rows=248;
    public static final int LT=67;
    public static final int Before=231;
    public static final int First=125;
    public static final int Cluster=115;
    public static final int Touch=241;
    public static final int Group=89;
    public static final int After=126;
    public static final int Data=120;
    public static final int Date=134;
    public static final int Distinct=92;
    public static final int Describe=127;
    public static final int Identifier=24;
    public static final int Long=206;
    public static final int TOK_IDLIST=9;
    public static final int Lines=155;
    public static final int CParen=73;
    public static final int Show=52;
    public static final int Clustered=142;
    public static final int Ssl=217;
    public static final int LCurly=256;
    public static final int Left=98;
    public static final int DOUBLE=26;
    public static final int Formatted=187;
    public static final int Inpath=121;
    public static final int Escaped=150;
    public static final int SL_Comment=270;
    public static final int Row=145;
    public static final int Tilde=262;
    public static final int Use=246;
    public static final int TOK_VARIABLEDECLARATION=5;
    public static final int Materialized=212;
    public static final int Elem_type=197;
    public static final int Outputformat=164;
    public static final int Table=44;
    public static final int Colon=253;
    public static final int Grant=215;
    public static final int Autofile=162;
    public static final int Desc=86;
    public static final int Float=133;
    public static final int Collection=151;
    public static final int Minus=79;
    /**
     * Lies between Declare (22) and Identifier (24), so it is outside both lower swallowing
     * ranges. nullStatement is the only rule that matches it.
     */
    public static final int Semi=23;
    public static final int Fields=148;
    public static final int Schema=213;
    public static final int TOK_STRING=19;
    public static final int Timestamp=135;
    public static final int Keys=153;
    public static final int External=122;
    public static final int Backslash=80;
    public static final int Intersect=209;
    public static final int On=101;
    public static final int Else=36;
    public static final int Value_type=196;
    public static final int Equals=62;
    public static final int Of=176;
    public static final int Alter=47;
    public static final int Letter=266;
    public static final int Loop=40;
    public static final int Reads=227;
    public static final int End=31;
    public static final int Exit=42;
    public static final int TOK_CONTINUE=12;
    public static final int OParen=72;
    public static final int TOK_FOR=11;
    public static final int Uniquejoin=95;
    public static final int All=82;
    public static final int Assert=57;
    public static final int TOK_DECLARESECTION=4;
    public static final int Column=124;
    public static final int Cast=177;
    public static final int Case=198;
    public static final int Preceding=250;
    public static final int Delete=207;
    public static final int Begin=30;
    public static final int Utctimestamp=205;
    public static final int Regexp=182;
    public static final int Sort=117;
    public static final int ML_COMMENT=271;
    public static final int BOOLEAN=28;
    public static final int Map=138;
    public static final int Purge=228;
    public static final int Preserve=96;
    public static final int Like=83;
    public static final int Deferred=190;
    public static final int Fetch=208;
    public static final int Indexes=106;
    /**
     * Upper end of Identifier..Select (24..53), the second range accepted while swallowing SQL.
     * Select also starts one of the twelve sqlPrefix alternatives.
     */
    public static final int Select=53;
    public static final int Exists=84;
    public static final int TOK_IF=10;
    public static final int Following=251;
    public static final int Buckets=144;
    public static final int If=33;
    public static final int Fileformat=157;
    public static final int And=59;
    public static final int Columns=180;
    public static final int Sorted=143;
    public static final int Asterisk=76;
    public static final int In=38;
    public static final int Count=51;
    public static final int Disable=169;
    public static final int NEquals=63;
    public static final int Database=210;
    public static final int Then=34;
    public static final int Order=87;
    public static final int Delimited=147;
    public static final int Stored=156;
    public static final int DATETIME=29;
    public static final int Is=61;
    public static final int Outputdriver=166;
    public static final int Number_Value=269;
    public static final int View=46;
    public static final int Utc=204;
    public static final int Digit=267;
    public static final int TOK_BOOLEAN=20;
    public static final int For=37;
    public static final int Revoke=216;
    public static final int TOK_PRINT=15;
    public static final int Partitioned=141;
    public static final int Plus=78;
    public static final int Both=233;
    public static final int Undo=218;
    public static final int Location=172;
    public static final int Not=60;
    public static final int Replace=179;
    public static final int Dot=77;
    public static final int Using=114;
    public static final int LSquare=254;
    public static final int Uniontype=139;
    public static final int Serdeproperties=191;
    public static final int Comma=81;
    public static final int Streamtable=201;
    public static final int Compute=244;
    public static final int LTEquals=65;


        /**
         * Rules read the given stream through the inherited input field one node at a time. In
         * that stream, DOWN and UP mark entering and leaving a node's children.
         */
        public DEPLTreeWalker(TreeNodeStream input) {
            super(input);
        }
        

    /**
     * Lets the library turn token types into names when reportError builds its messages.
     */
    public String[] getTokenNames() { return DEPLTreeWalker.tokenNames; }
    public String getGrammarFileName() { return "/home/admin/builder/data_engine/java/procedural_language/src/com/aliyun/odps/pl/grammar/DEPLTreeWalker.g"; }


    /**
     * Created once per walker and passed to every declaration section, assignment, loop,
     * identifier, variable reference and SQL node built during a walk. All of those nodes
     * therefore share the same instance.
     */
    Container container = new Container();
    /**
     * Read at the moment sqlStatement constructs each SqlStatementNode. It must be assigned before
     * depl runs for SQL nodes to receive it; until then they receive null.
     */
    public ClientOption option;



    // $ANTLR start "depl"
    public final DEPLNode depl() throws RecognitionException {
        // The walk's result. It is a BlockNode holding the declaration section, when present,
        // followed by the body.
        DEPLNode node = null;

        DEPLNode declareSection1 = null;

        DEPLNode body2 = null;



        	// Wrapping both parts in one block places the declaration section ahead of the body's
        	// statements, in the order they are added below.
        	BlockNode bn = new BlockNode();

        try {
            {
            int alt1=2;
            // Only a leading TOK_DECLARESECTION selects the optional section. Any other first
            // node, such as TOK_STATEMENTBLOCK, leaves alt1 at 2 and goes straight to body.
            int LA1_0 = input.LA(1);

            if ( (LA1_0==TOK_DECLARESECTION) ) {
                alt1=1;
            }
            switch (alt1) {
                case 1 :
                    {
                    // pushFollow records what may come after the sub-rule, so error recovery
                    // inside it can resynchronise. The _fsp-- after the call pops that entry, and
                    // every sub-rule call in this class keeps this pairing.
                    pushFollow(FOLLOW_declareSection_in_depl67);
                    declareSection1=declareSection();

                    _fsp--;


                    							bn.addStatement(declareSection1);
                    }
                    break;

            }


            // body is required, because it always calls statementBlock. If no statement block is
            // there, statementBlock's own match raises the error, and statementBlock reports and
            // recovers from it itself.
            pushFollow(FOLLOW_body_in_depl73);
            body2=body();

            _fsp--;


            			// Added after the declaration section, so the body runs after the
            			// declarations in the resulting block.
            			bn.addStatement(body2);
            			node = bn;
            }

        }
        catch (RecognitionException re) {
            // reportError announces the error unless the recognizer is already in recovery mode,
            // and then sets that mode. recover then consumes nodes until it reaches one the
            // current follow sets allow, so the walk can go on. Every other catch block in this
            // class does the same.
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        // Null only when the code never reached the assignment of bn to node.
        return node;
    }
    // $ANTLR end "depl"



    // $ANTLR start "declareSection"
    public final DEPLNode declareSection() throws RecognitionException {
        DEPLNode node = null;

        // Built with the shared container before any node is matched, so each variableDeclaration
        // call below registers into this same node.
        DeclareSectionNode declareNode = new DeclareSectionNode(container);

        try {
            {
            match(input,TOK_DECLARESECTION,FOLLOW_TOK_DECLARESECTION_in_declareSection109); 



            // A section with no declarations has no DOWN/UP pair. This test makes the child list
            // optional, so an empty DeclareSectionNode is still returned.
            if ( input.LA(1)==Token.DOWN ) {
                match(input, Token.DOWN, null); 
                loop2:
                do {
                    int alt2=2;
                    int LA2_0 = input.LA(1);

                    // Declarations are consumed one after another while the next child is
                    // TOK_VARIABLEDECLARATION. Any other type leaves the loop, and the UP match
                    // below then expects the end of the children.
                    if ( (LA2_0==TOK_VARIABLEDECLARATION) ) {
                        alt2=1;
                    }


                    switch (alt2) {
                	case 1 :
                	    {
                	    pushFollow(FOLLOW_variableDeclaration_in_declareSection112);
                	    variableDeclaration(declareNode);

                	    _fsp--;


                	    }
                	    break;

                	default :
                	    break loop2;
                    }
                } while (true);


                // Fails when the section holds a child that is not a declaration. In that case the
                // exception skips the assignment below and the method returns null.
                match(input, Token.UP, null); 
            }


            		node = declareNode;
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return node;
    }
    // $ANTLR end "declareSection"



    // $ANTLR start "variableDeclaration"
    public final void variableDeclaration(DeclareSectionNode declares) throws RecognitionException {
        CommonTree Identifier3=null;
        String type4 = null;


        try {
            {
            // Expects the fixed shape of a declaration: the root, DOWN, one Identifier, one type
            // node, then UP.
            match(input,TOK_VARIABLEDECLARATION,FOLLOW_TOK_VARIABLEDECLARATION_in_variableDeclaration136); 

            match(input, Token.DOWN, null); 
            // LT(1) is read before match consumes the node, so Identifier3 holds the name node
            // itself and not the node after it.
            Identifier3=(CommonTree)input.LT(1);
            match(input,Identifier,FOLLOW_Identifier_in_variableDeclaration138); 

            pushFollow(FOLLOW_type_in_variableDeclaration140);
            type4=type();

            _fsp--;


            // A declaration with more children than name and type fails here.
            match(input, Token.UP, null); 


            			// Reached only when every match above has succeeded; an exception from any
            			// of them skips registration. The name's text is paired with the lowercase
            			// type name that type() returned.
            			declares.register(Identifier3.getText(), type4);
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
    }
    // $ANTLR end "variableDeclaration"



    // $ANTLR start "type"
    public final String type() throws RecognitionException {
        String value = null;


        try {
            // Picks the alternative from the current node alone. The five accepted type tokens
            // have consecutive values, 17 to 21.
            int alt3=5;
            switch ( input.LA(1) ) {
            case TOK_BIGINT:
                {
                alt3=1;
                }
                break;
            case TOK_DOUBLE:
                {
                alt3=2;
                }
                break;
            case TOK_STRING:
                {
                alt3=3;
                }
                break;
            case TOK_BOOLEAN:
                {
                alt3=4;
                }
                break;
            case TOK_DATETIME:
                {
                alt3=5;
                }
                break;
            default:
                // Any other node lands here, for example the plain BIGINT keyword token (25)
                // instead of TOK_BIGINT (17). The exception is caught below, so value stays null.
                NoViableAltException nvae =
                    new NoViableAltException("65:1: type returns [String value] : ( TOK_BIGINT | TOK_DOUBLE | TOK_STRING | TOK_BOOLEAN | TOK_DATETIME );", 3, 0, input);

                throw nvae;

            }

            switch (alt3) {
                case 1 :
                    {
                    match(input,TOK_BIGINT,FOLLOW_TOK_BIGINT_in_type165); 

                    // The type token becomes a fixed lowercase name, so TOK_DOUBLE yields "double"
                    // and TOK_DATETIME yields "datetime". That name is the type string
                    // variableDeclaration registers.
                    value="bigint";
                    }
                    break;
                case 2 :
                    {
                    match(input,TOK_DOUBLE,FOLLOW_TOK_DOUBLE_in_type182); 

                    value="double";
                    }
                    break;
                case 3 :
                    {
                    match(input,TOK_STRING,FOLLOW_TOK_STRING_in_type199); 

                    value="string";
                    }
                    break;
                case 4 :
                    {
                    match(input,TOK_BOOLEAN,FOLLOW_TOK_BOOLEAN_in_type216); 

                    value="boolean";
                    }
                    break;
                case 5 :
                    {
                    match(input,TOK_DATETIME,FOLLOW_TOK_DATETIME_in_type232); 

                    value="datetime";
                    }
                    break;

            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return value;
    }
    // $ANTLR end "type"



    // $ANTLR start "body"
    public final DEPLNode body() throws RecognitionException {
        DEPLNode node = null;

        DEPLNode statementBlock5 = null;


        try {
            {
            // body adds no node of its own. The statement block's node is passed through
            // unchanged.
            pushFollow(FOLLOW_statementBlock_in_body264);
            statementBlock5=statementBlock();

            _fsp--;


            	node = statementBlock5;
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return node;
    }
    // $ANTLR end "body"



    // $ANTLR start "statementBlock"
    public final DEPLNode statementBlock() throws RecognitionException {
        DEPLNode node = null;

        DEPLNode statement6 = null;



        	// Each block gets its own BlockNode, including the bodies of if branches and for
        	// loops. Nested statements therefore stay inside the statement that owns them.
        	BlockNode bn = new BlockNode();
        	
        try {
            {
            match(input,TOK_STATEMENTBLOCK,FOLLOW_TOK_STATEMENTBLOCK_in_statementBlock299); 



            // An empty block has no children. This test lets it produce an empty BlockNode instead
            // of failing on a missing DOWN.
            if ( input.LA(1)==Token.DOWN ) {
                match(input, Token.DOWN, null); 
                loop4:
                do {
                    int alt4=2;
                    int LA4_0 = input.LA(1);

                    // The test mirrors the cases in statement(): TOK_ASSIGNMENT plus every type
                    // from TOK_IF to TOK_ASSERT. A TOK_EXP or any other type at this point ends
                    // the loop.
                    if ( (LA4_0==TOK_ASSIGNMENT||(LA4_0>=TOK_IF && LA4_0<=TOK_ASSERT)) ) {
                        alt4=1;
                    }


                    switch (alt4) {
                	case 1 :
                	    {
                	    pushFollow(FOLLOW_statement_in_statementBlock302);
                	    statement6=statement();

                	    _fsp--;


                	    	// Statements are appended in walk order, which is the order of the
                	    	// children in the tree.
                	    	bn.addStatement(statement6);
                	    }
                	    break;

                	default :
                	    break loop4;
                    }
                } while (true);


                // Any child that is not a statement is left in front of this match, so the match
                // fails and the block comes back as null.
                match(input, Token.UP, null); 
            }


            		node = bn;
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return node;
    }
    // $ANTLR end "statementBlock"



    // $ANTLR start "statement"
    public final DEPLNode statement() throws RecognitionException {
        DEPLNode node = null;

        DEPLNode assignment7 = null;

        DEPLNode ifStatement8 = null;

        DEPLNode forStatement9 = null;

        DEPLNode continueStatement10 = null;

        DEPLNode exitStatement11 = null;

        DEPLNode sqlStatement12 = null;

        DEPLNode printStatement13 = null;

        DEPLNode assertStatement14 = null;


        try {
            {
            // Single-node lookahead: the root type alone picks one of the eight statement rules.
            int alt5=8;
            switch ( input.LA(1) ) {
            case TOK_ASSIGNMENT:
                {
                alt5=1;
                }
                break;
            case TOK_IF:
                {
                alt5=2;
                }
                break;
            case TOK_FOR:
                {
                alt5=3;
                }
                break;
            case TOK_CONTINUE:
                {
                alt5=4;
                }
                break;
            case TOK_EXIT:
                {
                alt5=5;
                }
                break;
            case TOK_SQL:
                {
                alt5=6;
                }
                break;
            case TOK_PRINT:
                {
                alt5=7;
                }
                break;
            case TOK_ASSERT:
                {
                alt5=8;
                }
                break;
            default:
                // Reached for a root outside the eight handled types. The exception is caught
                // below, so the caller gets null.
                NoViableAltException nvae =
                    new NoViableAltException("83:1: statement returns [DEPLNode node] : ( assignment | ifStatement | forStatement | continueStatement | exitStatement | sqlStatement | printStatement | assertStatement );", 5, 0, input);

                throw nvae;

            }

            switch (alt5) {
                case 1 :
                    {
                    // Each of the eight alternatives calls its rule and passes the returned node
                    // back unchanged. None of them wraps or inspects it.
                    pushFollow(FOLLOW_assignment_in_statement329);
                    assignment7=assignment();

                    _fsp--;


                    	node = assignment7;
                    }
                    break;
                case 2 :
                    {
                    pushFollow(FOLLOW_ifStatement_in_statement349);
                    ifStatement8=ifStatement();

                    _fsp--;


                    	node = ifStatement8;
                    }
                    break;
                case 3 :
                    {
                    pushFollow(FOLLOW_forStatement_in_statement368);
                    forStatement9=forStatement();

                    _fsp--;


                    	node = forStatement9;
                    }
                    break;
                case 4 :
                    {
                    pushFollow(FOLLOW_continueStatement_in_statement386);
                    continueStatement10=continueStatement();

                    _fsp--;


                    	node = continueStatement10;
                    }
                    break;
                case 5 :
                    {
                    pushFollow(FOLLOW_exitStatement_in_statement399);
                    exitStatement11=exitStatement();

                    _fsp--;


                    	node = exitStatement11;
                    }
                    break;
                case 6 :
                    {
                    pushFollow(FOLLOW_sqlStatement_in_statement416);
                    sqlStatement12=sqlStatement();

                    _fsp--;


                    	node = sqlStatement12;
                    }
                    break;
                case 7 :
                    {
                    pushFollow(FOLLOW_printStatement_in_statement434);
                    printStatement13=printStatement();

                    _fsp--;


                    	node = printStatement13;
                    }
                    break;
                case 8 :
                    {
                    pushFollow(FOLLOW_assertStatement_in_statement450);
                    assertStatement14=assertStatement();

                    _fsp--;


                    	node = assertStatement14;
                    }
                    break;

            }

            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return node;
    }
    // $ANTLR end "statement"



    // $ANTLR start "assignment"
    public final DEPLNode assignment() throws RecognitionException {
        DEPLNode node = null;

        CommonTree Identifier15=null;
        DEPLNode expression16 = null;


        try {
            {
            // Shape ^(TOK_ASSIGNMENT Identifier expression): the target name comes first, then
            // exactly one expression subtree.
            match(input,TOK_ASSIGNMENT,FOLLOW_TOK_ASSIGNMENT_in_assignment479); 

            match(input, Token.DOWN, null); 
            Identifier15=(CommonTree)input.LT(1);
            match(input,Identifier,FOLLOW_Identifier_in_assignment481); 

            pushFollow(FOLLOW_expression_in_assignment483);
            expression16=expression();

            _fsp--;


            // An assignment with a second expression or any other extra child fails here, before
            // any node is built.
            match(input, Token.UP, null); 


            			// The target is passed as plain text, not as an IdentifierNode, together
            			// with the shared container.
            			node = new AssignmentNode(Identifier15.getText(), expression16, container);
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return node;
    }
    // $ANTLR end "assignment"



    // $ANTLR start "ifStatement"
    public final DEPLNode ifStatement() throws RecognitionException {
        DEPLNode node = null;

        // One IfNode collects every branch. ifStat, elsifStat and elseStat each add a choice to it
        // instead of returning a node.
        IfNode ifNode = new IfNode();

        try {
            {
            // The first TOK_EXP child is always the if branch, and ifStat consumes it without any
            // lookahead.
            match(input,TOK_IF,FOLLOW_TOK_IF_in_ifStatement520); 

            match(input, Token.DOWN, null); 
            pushFollow(FOLLOW_ifStat_in_ifStatement522);
            ifStat(ifNode);

            _fsp--;


            // an elsif branch is a TOK_EXP whose first child is an expression
            loop6:
            do {
                int alt6=2;
                int LA6_0 = input.LA(1);

                if ( (LA6_0==TOK_EXP) ) {
                    // Two more nodes of lookahead are used, because after TOK_EXP and DOWN it is
                    // the first child that decides. For TOK_EXP, DOWN, GT the loop takes an elsif
                    // branch; for TOK_EXP, DOWN, TOK_STATEMENTBLOCK it stops, because 6 is neither
                    // Identifier, Null nor within Or..QuotedString.
                    int LA6_1 = input.LA(2);

                    if ( (LA6_1==Token.DOWN) ) {
                        int LA6_3 = input.LA(3);

                        if ( (LA6_3==Identifier||LA6_3==Null||(LA6_3>=Or && LA6_3<=QuotedString)) ) {
                            alt6=1;
                        }


                    }


                }


                switch (alt6) {
            	case 1 :
            	    {
            	    pushFollow(FOLLOW_elsifStat_in_ifStatement526);
            	    elsifStat(ifNode);

            	    _fsp--;


            	    }
            	    break;

            	default :
            	    break loop6;
                }
            } while (true);


            int alt7=2;
            int LA7_0 = input.LA(1);

            // Once the elsif loop stops, any remaining TOK_EXP is taken as the else branch without
            // checking its child. An else branch therefore has to come after all elsif branches.
            if ( (LA7_0==TOK_EXP) ) {
                alt7=1;
            }
            switch (alt7) {
                case 1 :
                    {
                    pushFollow(FOLLOW_elseStat_in_ifStatement532);
                    elseStat(ifNode);

                    _fsp--;


                    }
                    break;

            }


            // Closes the if statement's children. Anything left after the else branch makes this
            // match fail, and the method then returns null.
            match(input, Token.UP, null); 


            			node = ifNode;
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return node;
    }
    // $ANTLR end "ifStatement"



    // $ANTLR start "ifStat"
    public final void ifStat(IfNode parent) throws RecognitionException {

        DEPLNode expression17 = null;

        DEPLNode statementBlock18 = null;


        try {
            {
            // Branch shape ^(TOK_EXP expression statementBlock): the condition comes first, then
            // its block.
            match(input,TOK_EXP,FOLLOW_TOK_EXP_in_ifStat556); 

            match(input, Token.DOWN, null); 
            pushFollow(FOLLOW_expression_in_ifStat558);
            expression17=expression();

            _fsp--;


            pushFollow(FOLLOW_statementBlock_in_ifStat560);
            statementBlock18=statementBlock();

            _fsp--;


            match(input, Token.UP, null); 


            			// The choice is added only after UP matches, so the condition and its
            			// block are added together or not at all.
            			parent.addChoice(expression17, statementBlock18);
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
    }
    // $ANTLR end "ifStat"



    // $ANTLR start "elsifStat"
    public final void elsifStat(IfNode parent) throws RecognitionException {

        DEPLNode expression19 = null;

        DEPLNode statementBlock20 = null;


        try {
            {
            // Same shape as ifStat. ifStatement has already checked that the first child begins an
            // expression.
            match(input,TOK_EXP,FOLLOW_TOK_EXP_in_elsifStat583); 

            match(input, Token.DOWN, null); 
            pushFollow(FOLLOW_expression_in_elsifStat585);
            expression19=expression();

            _fsp--;


            pushFollow(FOLLOW_statementBlock_in_elsifStat587);
            statementBlock20=statementBlock();

            _fsp--;


            match(input, Token.UP, null); 


            			// Appended after the if choice and any earlier elsif choices, so the
            			// IfNode holds its choices in source order.
            			parent.addChoice(expression19, statementBlock20);
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
    }
    // $ANTLR end "elsifStat"



    // $ANTLR start "elseStat"
    public final void elseStat(IfNode parent) throws RecognitionException {

        DEPLNode statementBlock21 = null;


        try {
            {
            // Shape ^(TOK_EXP statementBlock): an else branch has no condition child, only the
            // block.
            match(input,TOK_EXP,FOLLOW_TOK_EXP_in_elseStat610); 

            match(input, Token.DOWN, null); 
            pushFollow(FOLLOW_statementBlock_in_elseStat612);
            statementBlock21=statementBlock();

            _fsp--;


            match(input, Token.UP, null); 


            			// the else branch is a choice whose condition is always true
            			parent.addChoice(new AtomNode(Boolean.valueOf(true)), statementBlock21);
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
    }
    // $ANTLR end "elseStat"



    // $ANTLR start "forStatement"
    public final DEPLNode forStatement() throws RecognitionException {
        DEPLNode node = null;

        DEPLNode statementBlock22 = null;



        	// Built before anything is matched, so the helper rules can fill it in: loopCounter,
        	// lowerBoundary and upperBoundary each set one part of it directly.
        	ForStatementNode forNode = new ForStatementNode(container);

        try {
            {
            match(input,TOK_FOR,FOLLOW_TOK_FOR_in_forStatement649); 

            // The children must come in this order: the counter Identifier, the lower bound
            // expression, the upper bound expression, then the body block.
            match(input, Token.DOWN, null); 
            pushFollow(FOLLOW_loopCounter_in_forStatement651);
            loopCounter(forNode);

            _fsp--;


            pushFollow(FOLLOW_lowerBoundary_in_forStatement654);
            lowerBoundary(forNode);

            _fsp--;


            pushFollow(FOLLOW_upperBoundary_in_forStatement657);
            upperBoundary(forNode);

            _fsp--;


            pushFollow(FOLLOW_statementBlock_in_forStatement660);
            statementBlock22=statementBlock();

            _fsp--;


            match(input, Token.UP, null); 


            			// The body is attached last, after UP has confirmed that the loop subtree
            			// ended.
            			forNode.setStatementBlock(statementBlock22);
            			node = forNode;
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return node;
    }
    // $ANTLR end "forStatement"



    // $ANTLR start "loopCounter"
    public final void loopCounter(ForStatementNode parent) throws RecognitionException {
        CommonTree Identifier23=null;

        try {
            {
            // The counter is a bare Identifier child and has no wrapping node, so this rule
            // matches no DOWN or UP.
            Identifier23=(CommonTree)input.LT(1);
            match(input,Identifier,FOLLOW_Identifier_in_loopCounter689); 


            			// The counter becomes an IdentifierNode with the shared container, the
            			// same kind of node an Identifier inside an expression produces.
            			parent.setLoopCounter(new IdentifierNode(Identifier23.getText(), container));
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
    }
    // $ANTLR end "loopCounter"



    // $ANTLR start "lowerBoundary"
    public final void lowerBoundary(ForStatementNode parent) throws RecognitionException {
        DEPLNode expression24 = null;


        try {
            {
            // Any expression form is accepted as a bound, including literals, comparisons and
            // Null. Nothing here checks that the bound is numeric.
            pushFollow(FOLLOW_expression_in_lowerBoundary711);
            expression24=expression();

            _fsp--;



            			parent.setLowerBoundary(expression24);
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
    }
    // $ANTLR end "lowerBoundary"



    // $ANTLR start "upperBoundary"
    public final void upperBoundary(ForStatementNode parent) throws RecognitionException {
        DEPLNode expression25 = null;


        try {
            {
            // Consumes one expression subtree, right after the lower bound. Only the body block is
            // left in the loop subtree after it.
            pushFollow(FOLLOW_expression_in_upperBoundary733);
            expression25=expression();

            _fsp--;



            			parent.setUpperBoundary(expression25);
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
    }
    // $ANTLR end "upperBoundary"



    // $ANTLR start "continueStatement"
    public final DEPLNode continueStatement() throws RecognitionException {
        DEPLNode node = null;

        try {
            {
            // Matches ^(TOK_CONTINUE Continue). The keyword child carries no data, so
            // ContinueStatementNode takes no arguments.
            match(input,TOK_CONTINUE,FOLLOW_TOK_CONTINUE_in_continueStatement759); 

            match(input, Token.DOWN, null); 
            match(input,Continue,FOLLOW_Continue_in_continueStatement761); 

            match(input, Token.UP, null); 


            			node = new ContinueStatementNode();
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return node;
    }
    // $ANTLR end "continueStatement"



    // $ANTLR start "exitStatement"
    public final DEPLNode exitStatement() throws RecognitionException {
        DEPLNode node = null;

        try {
            {
            // Same shape as continueStatement, with TOK_EXIT and the Exit keyword, producing an
            // argument-free ExitStatementNode.
            match(input,TOK_EXIT,FOLLOW_TOK_EXIT_in_exitStatement800); 

            match(input, Token.DOWN, null); 
            match(input,Exit,FOLLOW_Exit_in_exitStatement802); 

            match(input, Token.UP, null); 


            			node = new ExitStatementNode();
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return node;
    }
    // $ANTLR end "exitStatement"



    // $ANTLR start "sqlStatement"
    public final DEPLNode sqlStatement() throws RecognitionException {
        DEPLNode node = null;

        // Declared as the CommonSqlStatementNode base type but built as a SqlStatementNode with
        // option and container. sqlPrefix and swallowToSemiWithVariableRef then add pieces to it
        // in order.
        CommonSqlStatementNode sqlNode = new SqlStatementNode(option, container);

        try {
            {
            match(input,TOK_SQL,FOLLOW_TOK_SQL_in_sqlStatement841); 

            match(input, Token.DOWN, null); 
            // The prefix atom is always the first piece added. One piece per remaining child
            // follows it.
            pushFollow(FOLLOW_sqlPrefix_in_sqlStatement843);
            sqlPrefix(sqlNode);

            _fsp--;


            pushFollow(FOLLOW_swallowToSemiWithVariableRef_in_sqlStatement846);
            // Takes every child after the prefix up to the closing UP, so the whole SQL text lands
            // in this one node.
            swallowToSemiWithVariableRef(sqlNode);

            _fsp--;


            match(input, Token.UP, null); 


            			node = sqlNode;
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return node;
    }
    // $ANTLR end "sqlStatement"



    // $ANTLR start "sqlPrefix"
    public final void sqlPrefix(CommonSqlStatementNode parent) throws RecognitionException {

        try {
            int alt8=12;
            // Create, Drop and Alter need a second node of lookahead to choose between Table and
            // View. The other six keywords decide on their own.
            switch ( input.LA(1) ) {
            case Create:
                {
                int LA8_1 = input.LA(2);

                if ( (LA8_1==View) ) {
                    alt8=3;
                }
                else if ( (LA8_1==Table) ) {
                    alt8=1;
                }
                else {
                    // Reached, for example, when Create is followed by anything other than View or
                    // Table. The exception is caught at the end of the rule, so no prefix atom is
                    // added.
                    NoViableAltException nvae =
                        new NoViableAltException("167:1: sqlPrefix[CommonSqlStatementNode parent] : ( Create Table | Drop Table | Create View | Drop View | Alter Table | Alter View | Insert | From | Select | Read | Count | Show );", 8, 1, input);

                    throw nvae;
                }
                }
                break;
            case Drop:
                {
                int LA8_2 = input.LA(2);

                if ( (LA8_2==View) ) {
                    alt8=4;
                }
                else if ( (LA8_2==Table) ) {
                    alt8=2;
                }
                else {
                    NoViableAltException nvae =
                        new NoViableAltException("167:1: sqlPrefix[CommonSqlStatementNode parent] : ( Create Table | Drop Table | Create View | Drop View | Alter Table | Alter View | Insert | From | Select | Read | Count | Show );", 8, 2, input);

                    throw nvae;
                }
                }
                break;
            case Alter:
                {
                int LA8_3 = input.LA(2);

                if ( (LA8_3==View) ) {
                    alt8=6;
                }
                else if ( (LA8_3==Table) ) {
                    alt8=5;
                }
                else {
                    NoViableAltException nvae =
                        new NoViableAltException("167:1: sqlPrefix[CommonSqlStatementNode parent] : ( Create Table | Drop Table | Create View | Drop View | Alter Table | Alter View | Insert | From | Select | Read | Count | Show );", 8, 3, input);

                    throw nvae;
                }
                }
                break;
            case Insert:
                {
                alt8=7;
                }
                break;
            case From:
                {
                alt8=8;
                }
                break;
            case Select:
                {
                alt8=9;
                }
                break;
            case Read:
                {
                alt8=10;
                }
                break;
            case Count:
                {
                alt8=11;
                }
                break;
            case Show:
                {
                alt8=12;
                }
                break;
            default:
                NoViableAltException nvae =
                    new NoViableAltException("167:1: sqlPrefix[CommonSqlStatementNode parent] : ( Create Table | Drop Table | Create View | Drop View | Alter Table | Alter View | Insert | From | Select | Read | Count | Show );", 8, 0, input);

                throw nvae;

            }

            // Each alternative consumes its keyword or keyword pair and adds one AtomNode holding
            // a fixed lowercase prefix. For example, Drop then View adds "drop view" whatever the
            // spelling in the source.
            switch (alt8) {
                case 1 :
                    {
                    match(input,Create,FOLLOW_Create_in_sqlPrefix867); 

                    match(input,Table,FOLLOW_Table_in_sqlPrefix869); 

                    			parent.addNode(new AtomNode("create table"));
                    		}
                    break;
                case 2 :
                    {
                    match(input,Drop,FOLLOW_Drop_in_sqlPrefix880); 

                    match(input,Table,FOLLOW_Table_in_sqlPrefix883); 

                    			parent.addNode(new AtomNode("drop table"));
                    		}
                    break;
                case 3 :
                    {
                    match(input,Create,FOLLOW_Create_in_sqlPrefix895); 

                    match(input,View,FOLLOW_View_in_sqlPrefix897); 

                    			parent.addNode(new AtomNode("create view"));
                    		}
                    break;
                case 4 :
                    {
                    match(input,Drop,FOLLOW_Drop_in_sqlPrefix909); 

                    match(input,View,FOLLOW_View_in_sqlPrefix912); 

                    			parent.addNode(new AtomNode("drop view"));
                    		}
                    break;
                case 5 :
                    {
                    match(input,Alter,FOLLOW_Alter_in_sqlPrefix925); 

                    match(input,Table,FOLLOW_Table_in_sqlPrefix927); 

                    			parent.addNode(new AtomNode("alter table"));
                    		}
                    break;
                case 6 :
                    {
                    match(input,Alter,FOLLOW_Alter_in_sqlPrefix939); 

                    match(input,View,FOLLOW_View_in_sqlPrefix941); 

                    			parent.addNode(new AtomNode("alter view"));
                    		}
                    break;
                case 7 :
                    {
                    // Single-keyword prefixes consume one node only. Everything after them is left
                    // for swallowToSemiWithVariableRef.
                    match(input,Insert,FOLLOW_Insert_in_sqlPrefix954); 

                    			parent.addNode(new AtomNode("insert"));
                    		}
                    break;
                case 8 :
                    {
                    match(input,From,FOLLOW_From_in_sqlPrefix971); 

                    			parent.addNode(new AtomNode("from"));
                    		}
                    break;
                case 9 :
                    {
                    match(input,Select,FOLLOW_Select_in_sqlPrefix991); 

                    			parent.addNode(new AtomNode("select"));
                    		}
                    break;
                case 10 :
                    {
                    match(input,Read,FOLLOW_Read_in_sqlPrefix1009); 

                    			parent.addNode(new AtomNode("read"));
                    		}
                    break;
                case 11 :
                    {
                    match(input,Count,FOLLOW_Count_in_sqlPrefix1029); 

                    			parent.addNode(new AtomNode("count"));
                    		}
                    break;
                case 12 :
                    {
                    match(input,Show,FOLLOW_Show_in_sqlPrefix1048); 

                    			parent.addNode(new AtomNode("show"));
                    		}
                    break;

            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
    }
    // $ANTLR end "sqlPrefix"



    // $ANTLR start "swallowToSemiWithVariableRef"
    public final void swallowToSemiWithVariableRef(CommonSqlStatementNode parent) throws RecognitionException {
        CommonTree v=null;

        try {
            {
            // Counts the nodes matched so far, so the loop can require at least one. An empty
            // remainder raises EarlyExitException on the first pass.
            int cnt9=0;
            loop9:
            do {
                int alt9=3;
                int LA9_0 = input.LA(1);

                // VariableRef is checked first and gets its own node. The ranges below cover every
                // other type from 4 to 272 except Semi and VariableRef, so the markers 0 to 3,
                // which include DOWN and UP, and EOF all end the loop.
                if ( (LA9_0==VariableRef) ) {
                    alt9=1;
                }
                else if ( ((LA9_0>=TOK_DECLARESECTION && LA9_0<=Declare)||(LA9_0>=Identifier && LA9_0<=Select)||(LA9_0>=Null && LA9_0<=Space)) ) {
                    alt9=2;
                }


                switch (alt9) {
            	case 1 :
            	    {
            	    {
            	    // Captured before match consumes it, so its text can be read after the match.
            	    v=(CommonTree)input.LT(1);
            	    match(input,VariableRef,FOLLOW_VariableRef_in_swallowToSemiWithVariableRef1079); 

            	    }


            	    			// drop the leading reference marker to get the variable name
            	    			parent.addNode(new VariableRefNode(v.getText().substring(1), container));
            	    		}
            	    break;
            	case 2 :
            	    {
            	    pushFollow(FOLLOW_notSemiAndVariableRef_in_swallowToSemiWithVariableRef1085);
            	    // Every other accepted node is copied as text by notSemiAndVariableRef.
            	    notSemiAndVariableRef(parent);

            	    _fsp--;


            	    }
            	    break;

            	default :
            	    // Example: with Identifier, VariableRef, Identifier, UP remaining, the loop
            	    // adds an AtomNode, a VariableRefNode and an AtomNode, then stops at UP with
            	    // cnt9 at 3.
            	    if ( cnt9 >= 1 ) break loop9;
                        EarlyExitException eee =
                            new EarlyExitException(9, input);
                        // Thrown only when cnt9 is still 0, meaning nothing followed the prefix.
                        // It is caught below and reported like any other error.
                        throw eee;
                }
                cnt9++;
            } while (true);


            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
    }
    // $ANTLR end "swallowToSemiWithVariableRef"

    public static class notSemiAndVariableRef_return extends TreeRuleReturnScope {
    };


    // $ANTLR start "notSemiAndVariableRef"
    // matches any single token other than Semi and VariableRef and adds its text as an atom
    public final DEPLTreeWalker.notSemiAndVariableRef_return notSemiAndVariableRef(CommonSqlStatementNode parent) throws RecognitionException {
        // The return scope carries the start node, and that node's text is what gets added.
        DEPLTreeWalker.notSemiAndVariableRef_return retval = new DEPLTreeWalker.notSemiAndVariableRef_return();
        // The start is recorded before consume; after consume, LT(1) would already be the next
        // node.
        retval.start = input.LT(1);


        try {
            {
            // The set is tested here again, independently of the caller's lookahead, with the same
            // three ranges.
            if ( (input.LA(1)>=TOK_DECLARESECTION && input.LA(1)<=Declare)||(input.LA(1)>=Identifier && input.LA(1)<=Select)||(input.LA(1)>=Null && input.LA(1)<=Space) ) {
                input.consume();
                // A successful match clears recovery mode, so later errors are reported again.
                errorRecovery=false;
            }
            else {
                // On a mismatch, recoverFromMismatchedSet gets a chance to recover first. The
                // exception is still thrown and caught below, so no atom is added.
                MismatchedSetException mse = new MismatchedSetException(null,input);
                recoverFromMismatchedSet(input,mse,FOLLOW_set_in_notSemiAndVariableRef1107);
                throw mse;
            }


            			CommonTree trees = (CommonTree)retval.start;
            			// Each consumed node becomes its own AtomNode holding the node's raw text,
            			// so the SQL is kept as a sequence of separate tokens and not as one
            			// string.
            			parent.addNode(new AtomNode(trees.getText()));
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return retval;
    }
    // $ANTLR end "notSemiAndVariableRef"



    // $ANTLR start "nullStatement"
    public final void nullStatement() throws RecognitionException {
        try {
            {
            // Matches a single Semi node, builds nothing and returns no value.
            match(input,Semi,FOLLOW_Semi_in_nullStatement1142); 

            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
    }
    // $ANTLR end "nullStatement"



    // $ANTLR start "printStatement"
    public final DEPLNode printStatement() throws RecognitionException {
        DEPLNode node = null;

        DEPLNode expression27 = null;


        try {
            {
            // Shape ^(TOK_PRINT expression): exactly one expression, which PrintStatementNode
            // wraps.
            match(input,TOK_PRINT,FOLLOW_TOK_PRINT_in_printStatement1166); 

            match(input, Token.DOWN, null); 
            pushFollow(FOLLOW_expression_in_printStatement1168);
            expression27=expression();

            _fsp--;


            match(input, Token.UP, null); 


            			node = new PrintStatementNode(expression27);
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return node;
    }
    // $ANTLR end "printStatement"



    // $ANTLR start "assertStatement"
    public final DEPLNode assertStatement() throws RecognitionException {
        DEPLNode node = null;

        DEPLNode expression28 = null;


        try {
            {
            // Shape ^(TOK_ASSERT expression): exactly one expression, which AssertStatementNode
            // wraps.
            match(input,TOK_ASSERT,FOLLOW_TOK_ASSERT_in_assertStatement1195); 

            match(input, Token.DOWN, null); 
            pushFollow(FOLLOW_expression_in_assertStatement1197);
            expression28=expression();

            _fsp--;


            match(input, Token.UP, null); 


            			node = new AssertStatementNode(expression28);
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return node;
    }
    // $ANTLR end "assertStatement"



    // $ANTLR start "expression"
    public final DEPLNode expression() throws RecognitionException {
        DEPLNode node = null;

        CommonTree BooleanLiteral29=null;
        CommonTree IntegerLiteral30=null;
        CommonTree DoubleLiteral31=null;
        CommonTree QuotedString32=null;
        CommonTree Identifier33=null;
        DEPLNode a = null;

        DEPLNode b = null;


        try {
            // Dispatches on the root type. Every alternative except Is is decided by that type
            // alone, and the operator alternatives call expression again for each operand.
            int alt10=17;
            switch ( input.LA(1) ) {
            case Or:
                {
                alt10=1;
                }
                break;
            case And:
                {
                alt10=2;
                }
                break;
            case Not:
                {
                alt10=3;
                }
                break;
            case Equals:
                {
                alt10=4;
                }
                break;
            case NEquals:
                {
                alt10=5;
                }
                break;
            case GTEquals:
                {
                alt10=6;
                }
                break;
            case LTEquals:
                {
                alt10=7;
                }
                break;
            case GT:
                {
                alt10=8;
                }
                break;
            case LT:
                {
                alt10=9;
                }
                break;
            case Is:
                {
                // Is needs three nodes: Is, then DOWN, then either Null for IS NULL (alternative
                // 11) or Not for IS NOT NULL (alternative 10). Anything else, or an Is without
                // children, raises NoViableAltException.
                int LA10_10 = input.LA(2);

                if ( (LA10_10==Token.DOWN) ) {
                    int LA10_17 = input.LA(3);

                    if ( (LA10_17==Null) ) {
                        alt10=11;
                    }
                    else if ( (LA10_17==Not) ) {
                        alt10=10;
                    }
                    else {
                        NoViableAltException nvae =
                            new NoViableAltException("206:1: expression returns [DEPLNode node] : ( ^( Or a= expression b= expression ) | ^( And a= expression b= expression ) | ^( Not a= expression ) | ^( Equals a= expression b= expression ) | ^( NEquals a= expression b= expression ) | ^( GTEquals a= expression b= expression ) | ^( LTEquals a= expression b= expression ) | ^( GT a= expression b= expression ) | ^( LT a= expression b= expression ) | ^( Is Not Null a= expression ) | ^( Is Null a= expression ) | BooleanLiteral | IntegerLiteral | DoubleLiteral | QuotedString | Null | Identifier );", 10, 17, input);

                        throw nvae;
                    }
                }
                else {
                    NoViableAltException nvae =
                        new NoViableAltException("206:1: expression returns [DEPLNode node] : ( ^( Or a= expression b= expression ) | ^( And a= expression b= expression ) | ^( Not a= expression ) | ^( Equals a= expression b= expression ) | ^( NEquals a= expression b= expression ) | ^( GTEquals a= expression b= expression ) | ^( LTEquals a= expression b= expression ) | ^( GT a= expression b= expression ) | ^( LT a= expression b= expression ) | ^( Is Not Null a= expression ) | ^( Is Null a= expression ) | BooleanLiteral | IntegerLiteral | DoubleLiteral | QuotedString | Null | Identifier );", 10, 10, input);

                    throw nvae;
                }
                }
                break;
            case BooleanLiteral:
                {
                alt10=12;
                }
                break;
            case IntegerLiteral:
                {
                alt10=13;
                }
                break;
            case DoubleLiteral:
                {
                alt10=14;
                }
                break;
            case QuotedString:
                {
                alt10=15;
                }
                break;
            case Null:
                {
                alt10=16;
                }
                break;
            case Identifier:
                {
                alt10=17;
                }
                break;
            default:
                // Covers any root that cannot start an expression, for example a
                // TOK_STATEMENTBLOCK where an operand was expected. The rule then returns null.
                NoViableAltException nvae =
                    new NoViableAltException("206:1: expression returns [DEPLNode node] : ( ^( Or a= expression b= expression ) | ^( And a= expression b= expression ) | ^( Not a= expression ) | ^( Equals a= expression b= expression ) | ^( NEquals a= expression b= expression ) | ^( GTEquals a= expression b= expression ) | ^( LTEquals a= expression b= expression ) | ^( GT a= expression b= expression ) | ^( LT a= expression b= expression ) | ^( Is Not Null a= expression ) | ^( Is Null a= expression ) | BooleanLiteral | IntegerLiteral | DoubleLiteral | QuotedString | Null | Identifier );", 10, 0, input);

                throw nvae;

            }

            switch (alt10) {
                case 1 :
                    {
                    // Binary operators take two operands in tree order: a is the first child and b
                    // the second, and a third child makes the UP match fail.
                    match(input,Or,FOLLOW_Or_in_expression1224); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_expression_in_expression1228);
                    a=expression();

                    _fsp--;


                    pushFollow(FOLLOW_expression_in_expression1232);
                    b=expression();

                    _fsp--;


                    match(input, Token.UP, null); 


                    			node = new OrNode(a, b);
                    		}
                    break;
                case 2 :
                    {
                    match(input,And,FOLLOW_And_in_expression1254); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_expression_in_expression1258);
                    a=expression();

                    _fsp--;


                    pushFollow(FOLLOW_expression_in_expression1262);
                    b=expression();

                    _fsp--;


                    match(input, Token.UP, null); 


                    			node = new AndNode(a, b);
                    		}
                    break;
                case 3 :
                    {
                    // Not takes exactly one operand, so ^(Not x) becomes NotNode(x).
                    match(input,Not,FOLLOW_Not_in_expression1283); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_expression_in_expression1287);
                    a=expression();

                    _fsp--;


                    match(input, Token.UP, null); 


                    			node = new NotNode(a);
                    		}
                    break;
                case 4 :
                    {
                    // Equals, NEquals, GTEquals, LTEquals, GT and LT each map to the node class of
                    // the same name, NEquals to NotEqualsNode. All of them keep the tree's operand
                    // order.
                    match(input,Equals,FOLLOW_Equals_in_expression1321); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_expression_in_expression1326);
                    a=expression();

                    _fsp--;


                    pushFollow(FOLLOW_expression_in_expression1330);
                    b=expression();

                    _fsp--;


                    match(input, Token.UP, null); 


                    			node = new EqualsNode(a, b);
                    		}
                    break;
                case 5 :
                    {
                    match(input,NEquals,FOLLOW_NEquals_in_expression1347); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_expression_in_expression1351);
                    a=expression();

                    _fsp--;


                    pushFollow(FOLLOW_expression_in_expression1355);
                    b=expression();

                    _fsp--;


                    match(input, Token.UP, null); 


                    			node = new NotEqualsNode(a, b);
                    		}
                    break;
                case 6 :
                    {
                    match(input,GTEquals,FOLLOW_GTEquals_in_expression1372); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_expression_in_expression1376);
                    a=expression();

                    _fsp--;


                    pushFollow(FOLLOW_expression_in_expression1380);
                    b=expression();

                    _fsp--;


                    match(input, Token.UP, null); 


                    			node = new GTEqualsNode(a, b);
                    		}
                    break;
                case 7 :
                    {
                    match(input,LTEquals,FOLLOW_LTEquals_in_expression1396); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_expression_in_expression1400);
                    a=expression();

                    _fsp--;


                    pushFollow(FOLLOW_expression_in_expression1404);
                    b=expression();

                    _fsp--;


                    match(input, Token.UP, null); 


                    			node = new LTEqualsNode(a, b);
                    		}
                    break;
                case 8 :
                    {
                    match(input,GT,FOLLOW_GT_in_expression1420); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_expression_in_expression1424);
                    a=expression();

                    _fsp--;


                    pushFollow(FOLLOW_expression_in_expression1428);
                    b=expression();

                    _fsp--;


                    match(input, Token.UP, null); 


                    			node = new GTNode(a, b);
                    		}
                    break;
                case 9 :
                    {
                    match(input,LT,FOLLOW_LT_in_expression1450); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_expression_in_expression1454);
                    a=expression();

                    _fsp--;


                    pushFollow(FOLLOW_expression_in_expression1458);
                    b=expression();

                    _fsp--;


                    match(input, Token.UP, null); 


                    			node = new LTNode(a, b);
                    		}
                    break;
                case 10 :
                    {
                    // The operand comes after the Not and Null markers. ^(Is Not Null x) yields
                    // IsNullNode(x, false), and ^(Is Null x) in case 11 yields IsNullNode(x,
                    // true), so the flag is true for IS NULL.
                    match(input,Is,FOLLOW_Is_in_expression1480); 

                    match(input, Token.DOWN, null); 
                    match(input,Not,FOLLOW_Not_in_expression1482); 

                    match(input,Null,FOLLOW_Null_in_expression1484); 

                    pushFollow(FOLLOW_expression_in_expression1488);
                    a=expression();

                    _fsp--;


                    match(input, Token.UP, null); 


                    			node = new IsNullNode(a, false);
                    		}
                    break;
                case 11 :
                    {
                    match(input,Is,FOLLOW_Is_in_expression1514); 

                    match(input, Token.DOWN, null); 
                    match(input,Null,FOLLOW_Null_in_expression1516); 

                    pushFollow(FOLLOW_expression_in_expression1520);
                    a=expression();

                    _fsp--;


                    match(input, Token.UP, null); 


                    			node = new IsNullNode(a, true);
                    		}
                    break;
                case 12 :
                    {
                    BooleanLiteral29=(CommonTree)input.LT(1);
                    match(input,BooleanLiteral,FOLLOW_BooleanLiteral_in_expression1549); 

                    			// Boolean.valueOf gives true only for the text "true" in any
                    			// letter case, and false for any other text.
                    			node = new AtomNode(Boolean.valueOf(BooleanLiteral29.getText()));
                    		}
                    break;
                case 13 :
                    {
                    IntegerLiteral30=(CommonTree)input.LT(1);
                    match(input,IntegerLiteral,FOLLOW_IntegerLiteral_in_expression1586); 

                    			// Integer and double literals keep their raw text next to a type
                    			// tag. This rule does not convert the text to a number.
                    			node = new AtomNode("bigint", IntegerLiteral30.getText());
                    		}
                    break;
                case 14 :
                    {
                    DoubleLiteral31=(CommonTree)input.LT(1);
                    match(input,DoubleLiteral,FOLLOW_DoubleLiteral_in_expression1623); 

                    			node = new AtomNode("double", DoubleLiteral31.getText());
                    		}
                    break;
                case 15 :
                    {
                    QuotedString32=(CommonTree)input.LT(1);
                    // Expects one delimiter character at each end of the text. For a token of
                    // length 5, substring(1, 4) keeps the 3 inner characters.
                    match(input,QuotedString,FOLLOW_QuotedString_in_expression1661); 

                    			// strip the surrounding quotes
                    			node = new AtomNode("string", String.valueOf(QuotedString32.getText().substring(1, QuotedString32.getText().length() -1)));
                    		}
                    break;
                case 16 :
                    {
                    match(input,Null,FOLLOW_Null_in_expression1700); 

                    			// A bare Null literal becomes an AtomNode that holds Java null.
                    			node = new AtomNode(null);
                    		}
                    break;
                case 17 :
                    {
                    Identifier33=(CommonTree)input.LT(1);
                    match(input,Identifier,FOLLOW_Identifier_in_expression1747); 

                    			// An identifier keeps its name and gets the shared container, the
                    			// same instance that declaration sections and assignment nodes
                    			// receive.
                    			node = new IdentifierNode(Identifier33.getText(), container);
                    		}
                    break;

            }
        }
        catch (RecognitionException re) {
            // After an operand error the failed operand is already null, because the inner
            // expression call caught its own exception. This catch only handles failures at this
            // level.
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        // Null when this level's dispatch or its own matching failed before an alternative set
        // node.
        return node;
    }
    // $ANTLR end "expression"


    public static final BitSet FOLLOW_declareSection_in_depl67 = new BitSet(new long[]{0x0000000000000040L});
    /**
     * Each FOLLOW set is passed to match or pushFollow and tells error recovery which token types
     * may legally come next at that point. The sets are never changed, and each one belongs to the
     * rule position named in it.
     */
    public static final BitSet FOLLOW_body_in_depl73 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_TOK_DECLARESECTION_in_declareSection109 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_variableDeclaration_in_declareSection112 = new BitSet(new long[]{0x0000000000000028L});
    public static final BitSet FOLLOW_TOK_VARIABLEDECLARATION_in_variableDeclaration136 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_Identifier_in_variableDeclaration138 = new BitSet(new long[]{0x00000000003E0000L});
    public static final BitSet FOLLOW_type_in_variableDeclaration140 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_TOK_BIGINT_in_type165 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_TOK_DOUBLE_in_type182 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_TOK_STRING_in_type199 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_TOK_BOOLEAN_in_type216 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_TOK_DATETIME_in_type232 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_statementBlock_in_body264 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_TOK_STATEMENTBLOCK_in_statementBlock299 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_statement_in_statementBlock302 = new BitSet(new long[]{0x000000000001FC88L});
    public static final BitSet FOLLOW_assignment_in_statement329 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_ifStatement_in_statement349 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_forStatement_in_statement368 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_continueStatement_in_statement386 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_exitStatement_in_statement399 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_sqlStatement_in_statement416 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_printStatement_in_statement434 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_assertStatement_in_statement450 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_TOK_ASSIGNMENT_in_assignment479 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_Identifier_in_assignment481 = new BitSet(new long[]{0xFC80000001000000L,0x00000000000000FFL});
    public static final BitSet FOLLOW_expression_in_assignment483 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_TOK_IF_in_ifStatement520 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_ifStat_in_ifStatement522 = new BitSet(new long[]{0x0000000000000108L});
    public static final BitSet FOLLOW_elsifStat_in_ifStatement526 = new BitSet(new long[]{0x0000000000000108L});
    public static final BitSet FOLLOW_elseStat_in_ifStatement532 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_TOK_EXP_in_ifStat556 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_ifStat558 = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet FOLLOW_statementBlock_in_ifStat560 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_TOK_EXP_in_elsifStat583 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_elsifStat585 = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet FOLLOW_statementBlock_in_elsifStat587 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_TOK_EXP_in_elseStat610 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_statementBlock_in_elseStat612 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_TOK_FOR_in_forStatement649 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_loopCounter_in_forStatement651 = new BitSet(new long[]{0xFC80000001000000L,0x00000000000000FFL});
    public static final BitSet FOLLOW_lowerBoundary_in_forStatement654 = new BitSet(new long[]{0xFC80000001000000L,0x00000000000000FFL});
    public static final BitSet FOLLOW_upperBoundary_in_forStatement657 = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet FOLLOW_statementBlock_in_forStatement660 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_Identifier_in_loopCounter689 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_expression_in_lowerBoundary711 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_expression_in_upperBoundary733 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_TOK_CONTINUE_in_continueStatement759 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_Continue_in_continueStatement761 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_TOK_EXIT_in_exitStatement800 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_Exit_in_exitStatement802 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_TOK_SQL_in_sqlStatement841 = new BitSet(new long[]{0x0000000000000004L});
    /**
     * Used only while sqlPrefix runs, as the follow entry pushed before that call in sqlStatement.
     */
    public static final BitSet FOLLOW_sqlPrefix_in_sqlStatement843 = new BitSet(new long[]{0xFFFFFFFFFF7FFFF0L,0xFFFFFFFFFFFFFFFFL,0xFFFFFFFFFFFFFFFFL,0xFFFFFFFFFFFFFFFFL,0x000000000001FFFFL});
    public static final BitSet FOLLOW_swallowToSemiWithVariableRef_in_sqlStatement846 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_Create_in_sqlPrefix867 = new BitSet(new long[]{0x0000100000000000L});
    public static final BitSet FOLLOW_Table_in_sqlPrefix869 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_Drop_in_sqlPrefix880 = new BitSet(new long[]{0x0000100000000000L});
    public static final BitSet FOLLOW_Table_in_sqlPrefix883 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_Create_in_sqlPrefix895 = new BitSet(new long[]{0x0000400000000000L});
    public static final BitSet FOLLOW_View_in_sqlPrefix897 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_Drop_in_sqlPrefix909 = new BitSet(new long[]{0x0000400000000000L});
    public static final BitSet FOLLOW_View_in_sqlPrefix912 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_Alter_in_sqlPrefix925 = new BitSet(new long[]{0x0000100000000000L});
    public static final BitSet FOLLOW_Table_in_sqlPrefix927 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_Alter_in_sqlPrefix939 = new BitSet(new long[]{0x0000400000000000L});
    public static final BitSet FOLLOW_View_in_sqlPrefix941 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_Insert_in_sqlPrefix954 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_From_in_sqlPrefix971 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_Select_in_sqlPrefix991 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_Read_in_sqlPrefix1009 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_Count_in_sqlPrefix1029 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_Show_in_sqlPrefix1048 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_VariableRef_in_swallowToSemiWithVariableRef1079 = new BitSet(new long[]{0xFFFFFFFFFF7FFFF2L,0xFFFFFFFFFFFFFFFFL,0xFFFFFFFFFFFFFFFFL,0xFFFFFFFFFFFFFFFFL,0x000000000001FFFFL});
    public static final BitSet FOLLOW_notSemiAndVariableRef_in_swallowToSemiWithVariableRef1085 = new BitSet(new long[]{0xFFFFFFFFFF7FFFF2L,0xFFFFFFFFFFFFFFFFL,0xFFFFFFFFFFFFFFFFL,0xFFFFFFFFFFFFFFFFL,0x000000000001FFFFL});
    /**
     * Used only by notSemiAndVariableRef, in its recoverFromMismatchedSet call.
     */
    public static final BitSet FOLLOW_set_in_notSemiAndVariableRef1107 = new BitSet(new long[]{0x0000000000000002L});
    /**
     * Used only by nullStatement's match of Semi.
     */
    public static final BitSet FOLLOW_Semi_in_nullStatement1142 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_TOK_PRINT_in_printStatement1166 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_printStatement1168 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_TOK_ASSERT_in_assertStatement1195 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_assertStatement1197 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_Or_in_expression1224 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression1228 = new BitSet(new long[]{0xFC80000001000000L,0x00000000000000FFL});
    public static final BitSet FOLLOW_expression_in_expression1232 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_And_in_expression1254 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression1258 = new BitSet(new long[]{0xFC80000001000000L,0x00000000000000FFL});
    public static final BitSet FOLLOW_expression_in_expression1262 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_Not_in_expression1283 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression1287 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_Equals_in_expression1321 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression1326 = new BitSet(new long[]{0xFC80000001000000L,0x00000000000000FFL});
    public static final BitSet FOLLOW_expression_in_expression1330 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_NEquals_in_expression1347 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression1351 = new BitSet(new long[]{0xFC80000001000000L,0x00000000000000FFL});
    public static final BitSet FOLLOW_expression_in_expression1355 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_GTEquals_in_expression1372 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression1376 = new BitSet(new long[]{0xFC80000001000000L,0x00000000000000FFL});
    public static final BitSet FOLLOW_expression_in_expression1380 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_LTEquals_in_expression1396 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression1400 = new BitSet(new long[]{0xFC80000001000000L,0x00000000000000FFL});
    public static final BitSet FOLLOW_expression_in_expression1404 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_GT_in_expression1420 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression1424 = new BitSet(new long[]{0xFC80000001000000L,0x00000000000000FFL});
    public static final BitSet FOLLOW_expression_in_expression1428 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_LT_in_expression1450 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression1454 = new BitSet(new long[]{0xFC80000001000000L,0x00000000000000FFL});
    public static final BitSet FOLLOW_expression_in_expression1458 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_Is_in_expression1480 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_Not_in_expression1482 = new BitSet(new long[]{0x0080000000000000L});
    public static final BitSet FOLLOW_Null_in_expression1484 = new BitSet(new long[]{0xFC80000001000000L,0x00000000000000FFL});
    public static final BitSet FOLLOW_expression_in_expression1488 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_Is_in_expression1514 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_Null_in_expression1516 = new BitSet(new long[]{0xFC80000001000000L,0x00000000000000FFL});
    public static final BitSet FOLLOW_expression_in_expression1520 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_BooleanLiteral_in_expression1549 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_IntegerLiteral_in_expression1586 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_DoubleLiteral_in_expression1623 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_QuotedString_in_expression1661 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_Null_in_expression1700 = new BitSet(new long[]{0x0000000000000002L});
    /**
     * Last of the expression follow sets. Each literal and identifier alternative has its own
     * entry, named after the position where it is used.
     */
    public static final BitSet FOLLOW_Identifier_in_expression1747 = new BitSet(new long[]{0x0000000000000002L});

}
