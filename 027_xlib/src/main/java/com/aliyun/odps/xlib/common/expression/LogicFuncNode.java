/*
 * Converts a lexer's token list into a node list, one node per token in the same order, with each
 * node classified as literal, symbol, function or operator and its text mapped to a
 * LogicFuncOperator. Numeric text is parsed into a double, including boolean, hex and octal forms,
 * and symbols can be replaced by their column index. One flag carried through the loop decides
 * whether '+' or '-' is a unary sign or a binary operator, based on the token before it. No tree
 * is built here: every node's children list stays empty, and operator ranking lives in
 * LogicFuncOperatorPriority.
 */
package com.aliyun.odps.xlib.common.expression;

import java.util.ArrayList;

/**
 * Which fields are meaningful depends on nodeType: literal for Literal, symbol for Symbol, and op
 * for Function and Operator; the rest keep the constructor defaults.
 */
public class LogicFuncNode {
    public LogicFuncNodeType nodeType;
    public LogicFuncOperator op;
    public String symbol;
    public LogicFuncLiteral literal;
    /**
     * Starts empty and is never filled by the conversion below.
     */
    public ArrayList<Integer> children;

    /**
     * Defaults mark an unclassified node, and each node gets its own literal and children list, so
     * changing one node never touches another.
     */
    public LogicFuncNode() {
        this.nodeType = LogicFuncNodeType.Invalid;
        this.op = LogicFuncOperator.Null;
        this.symbol = new String();
        this.literal = new LogicFuncLiteral();
        this.children = new ArrayList<Integer>();
    }

    /**
     * Passes a null column list, so symbols keep their names as written.
     */
    public static ArrayList<LogicFuncNode> nodelistFromTokenlist(ArrayList<XToken> tokenList) throws Exception {
        return nodelistFromTokenlist(tokenList, null);
    }

    /**
     * Walks the tokens once, left to right, building node i from token i. When colNamesArr is
     * non-null and non-empty, each symbol becomes the decimal string of its position in that list:
     * with columns [a, b, c], symbol c becomes "2", and an unknown name throws. Unsupported
     * functions, operators or token types throw a plain Exception, and malformed numbers throw
     * NumberFormatException, so the caller gets either a complete list or an exception, never a
     * partial list.
     */
    public static ArrayList<LogicFuncNode> nodelistFromTokenlist(ArrayList<XToken> tokenList,
            ArrayList<String> colNamesArr) throws Exception {
        ArrayList<LogicFuncNode> nodeList = new ArrayList<LogicFuncNode>();

        // true while a following '+' or '-' is a sign rather than a binary operator
        boolean bSign = true;
        for (int l = 0; l < tokenList.size(); ++l) {
            LogicFuncNode node = new LogicFuncNode();
            // The node is added before it is filled, which keeps each node's index equal to its
            // token's index.
            nodeList.add(node);
            XToken token = tokenList.get(l);
            if (token.type.equals(XTokenType.NULL_LITERAL)) {
                node.nodeType = LogicFuncNodeType.Literal;
                node.literal.literalType = LogicFuncLiteralType.NullLiteral;
            } else if (token.type.equals(XTokenType.NUMERICAL_LITERAL)) {
                node.nodeType = LogicFuncNodeType.Literal;
                node.literal.literalType = LogicFuncLiteralType.DoubleLiteral;
                if (token.content.equals("true")) {
                    node.literal.declareBoolean();
                    node.literal.dblLiteral = 1.0;
                } else if (token.content.equals("false")) {
                    node.literal.declareBoolean();
                    node.literal.dblLiteral = 0.0;
                } else {
                    if (token.content.contains(".")) {
                        node.literal.declareDouble();
                    }
                    // A leading zero followed by anything but '.' selects a radix. "0x1F" parses
                    // "1F" in base 16 to 31.0, and "017" parses "17" in base 8 to 15.0. A lone "0"
                    // or "0.5" falls through to Double.valueOf. Only a lowercase 'x' selects hex,
                    // and Integer.valueOf throws NumberFormatException for digits outside the
                    // radix or values beyond int range.
                    if (token.content.charAt(0) == '0' && token.content.length() > 1
                            && token.content.charAt(1) != '.') {
                        if (token.content.charAt(1) == 'x') {
                            node.literal.dblLiteral = new Double(Integer.valueOf(token.content.substring(2),
                                    16).doubleValue());
                        } else {
                            node.literal.dblLiteral = new Double(Integer.valueOf(token.content.substring(1),
                                    8).doubleValue());
                        }
                    } else {
                        node.literal.dblLiteral = Double.valueOf(token.content);
                    }
                }
                // A value has just ended, so the next '+' or '-' is binary: in "3-1" the '-'
                // becomes Sub.
                bSign = false;
            } else if (token.type.equals(XTokenType.STRING_LITERAL)) {
                node.nodeType = LogicFuncNodeType.Literal;
                node.literal.literalType = LogicFuncLiteralType.StringLiteral;
                node.literal.strLiteral = token.content;
                bSign = false;
            } else if (token.type.equals(XTokenType.SYMBOL)) {
                node.nodeType = LogicFuncNodeType.Symbol;
                if (colNamesArr != null && !colNamesArr.isEmpty()) {
                    // indexOf compares with equals, so matching is case-sensitive and a duplicated
                    // column name maps to its first position.
                    int idx = colNamesArr.indexOf(token.content);
                    if (idx == -1) {
                        throw new Exception("Bad expression: symbol " + token.content
                                + " not found in column-name-array");
                    }
                    node.symbol = String.valueOf(idx);
                } else {
                    node.symbol = token.content;
                }
                bSign = false;
            } else if (token.type.equals(XTokenType.FUNCTION)) {
                // Function names are matched exactly and case-sensitively. pow and power both give
                // Pow, and substr and substring both give SubString. like and rlike are also
                // accepted as operator tokens below, and they give the same Like and RLike values
                // there.
                if (token.content.equals("ln")) {
                    node.op = LogicFuncOperator.Ln;
                } else if (token.content.equals("abs")) {
                    node.op = LogicFuncOperator.Abs;
                } else if (token.content.equals("log")) {
                    node.op = LogicFuncOperator.Log;
                } else if (token.content.equals("sin")) {
                    node.op = LogicFuncOperator.Sin;
                } else if (token.content.equals("cos")) {
                    node.op = LogicFuncOperator.Cos;
                } else if (token.content.equals("tan")) {
                    node.op = LogicFuncOperator.Tan;
                } else if (token.content.equals("cot")) {
                    node.op = LogicFuncOperator.Cot;
                } else if (token.content.equals("pow")) {
                    node.op = LogicFuncOperator.Pow;
                } else if (token.content.equals("exp")) {
                    node.op = LogicFuncOperator.Exp;
                } else if (token.content.equals("sqrt")) {
                    node.op = LogicFuncOperator.Sqrt;
                } else if (token.content.equals("asin")) {
                    node.op = LogicFuncOperator.ArcSin;
                } else if (token.content.equals("acos")) {
                    node.op = LogicFuncOperator.ArcCos;
                } else if (token.content.equals("atan")) {
                    node.op = LogicFuncOperator.ArcTan;
                } else if (token.content.equals("acot")) {
                    node.op = LogicFuncOperator.ArcCot;
                } else if (token.content.equals("trim")) {
                    node.op = LogicFuncOperator.Trim;
                } else if (token.content.equals("left")) {
                    node.op = LogicFuncOperator.Left;
                } else if (token.content.equals("ceil")) {
                    node.op = LogicFuncOperator.Ceil;
                } else if (token.content.equals("conv")) {
                    node.op = LogicFuncOperator.Conv;
                } else if (token.content.equals("cosh")) {
                    node.op = LogicFuncOperator.Cosh;
                } else if (token.content.equals("sinh")) {
                    node.op = LogicFuncOperator.Sinh;
                } else if (token.content.equals("tanh")) {
                    node.op = LogicFuncOperator.Tanh;
                } else if (token.content.equals("rand")) {
                    node.op = LogicFuncOperator.Rand;
                } else if (token.content.equals("log10")) {
                    node.op = LogicFuncOperator.Log10;
                } else if (token.content.equals("lower")) {
                    node.op = LogicFuncOperator.Lower;
                } else if (token.content.equals("upper")) {
                    node.op = LogicFuncOperator.Upper;
                } else if (token.content.equals("instr")) {
                    node.op = LogicFuncOperator.Instr;
                } else if (token.content.equals("rlike")) {
                    node.op = LogicFuncOperator.RLike;
                } else if (token.content.equals("right")) {
                    node.op = LogicFuncOperator.Right;
                } else if (token.content.equals("power")) {
                    node.op = LogicFuncOperator.Pow;
                } else if (token.content.equals("floor")) {
                    node.op = LogicFuncOperator.Floor;
                } else if (token.content.equals("round")) {
                    node.op = LogicFuncOperator.Round;
                } else if (token.content.equals("trunc")) {
                    node.op = LogicFuncOperator.Trunc;
                } else if (token.content.equals("length")) {
                    node.op = LogicFuncOperator.Length;
                } else if (token.content.equals("repeat")) {
                    node.op = LogicFuncOperator.Repeat;
                } else if (token.content.equals("insert")) {
                    node.op = LogicFuncOperator.Insert;
                } else if (token.content.equals("concat")) {
                    node.op = LogicFuncOperator.Concat;
                } else if (token.content.equals("isnull")) {
                    node.op = LogicFuncOperator.IsNull;
                } else if (token.content.equals("isdate")) {
                    node.op = LogicFuncOperator.IsDate;
                } else if (token.content.equals("reverse")) {
                    node.op = LogicFuncOperator.Reverse;
                } else if (token.content.equals("replace")) {
                    node.op = LogicFuncOperator.Replace;
                } else if (token.content.equals("substring") || token.content.equals("substr")) {
                    node.op = LogicFuncOperator.SubString;
                } else if (token.content.equals("casewhen1")) {
                    node.op = LogicFuncOperator.CaseWhen1;
                } else if (token.content.equals("casewhen2")) {
                    node.op = LogicFuncOperator.CaseWhen2;

                    // add functions
                } else if (token.content.equals("lengthb")) {
                    node.op = LogicFuncOperator.LengthB;
                } else if (token.content.equals("like")) {
                    node.op = LogicFuncOperator.Like;
                } else if (token.content.equals("char_matchcount")) {
                    node.op = LogicFuncOperator.CharMatchCount;
                } else if (token.content.equals("chr")) {
                    node.op = LogicFuncOperator.Chr;
                } else if (token.content.equals("is_encoding")) {
                    node.op = LogicFuncOperator.IsEncoding;
                } else if (token.content.equals("keyvalue")) {
                    node.op = LogicFuncOperator.KeyValue;
                } else if (token.content.equals("md5")) {
                    node.op = LogicFuncOperator.Md5;
                } else if (token.content.equals("regexp_extract")) {
                    node.op = LogicFuncOperator.RegexpExtract;
                } else if (token.content.equals("regexp_instr")) {
                    node.op = LogicFuncOperator.RegexpInstr;
                } else if (token.content.equals("regexp_replace")) {
                    node.op = LogicFuncOperator.RegexpReplace;
                } else if (token.content.equals("regexp_substr")) {
                    node.op = LogicFuncOperator.RegexpSubstr;
                } else if (token.content.equals("regexp_count")) {
                    node.op = LogicFuncOperator.RegexpCount;
                } else if (token.content.equals("split_part")) {
                    node.op = LogicFuncOperator.SplitPart;
                } else if (token.content.equals("to_char")) {
                    node.op = LogicFuncOperator.ToChar;
                } else if (token.content.equals("tolower")) {
                    node.op = LogicFuncOperator.ToLower;
                } else if (token.content.equals("toupper")) {
                    node.op = LogicFuncOperator.ToUpper;
                } else if (token.content.equals("cast")) {
                    node.op = LogicFuncOperator.Cast;
                } else if (token.content.equals("dateadd")) {
                    node.op = LogicFuncOperator.DateAdd;
                } else if (token.content.equals("datediff")) {
                    node.op = LogicFuncOperator.DateDiff;
                } else if (token.content.equals("datepart")) {
                    node.op = LogicFuncOperator.DatePart;
                } else if (token.content.equals("datetrunc")) {
                    node.op = LogicFuncOperator.DateTrunc;
                } else if (token.content.equals("from_unixtime")) {
                    node.op = LogicFuncOperator.FromUnixTime;
                } else if (token.content.equals("getdate")) {
                    node.op = LogicFuncOperator.GetDate;
                } else if (token.content.equals("to_date")) {
                    node.op = LogicFuncOperator.ToDate;
                } else if (token.content.equals("unix_timestamp")) {
                    node.op = LogicFuncOperator.UnixTimeStamp;
                } else if (token.content.equals("weekday")) {
                    node.op = LogicFuncOperator.WeekDay;
                } else if (token.content.equals("weekofyear")) {
                    node.op = LogicFuncOperator.WeekOfYear;
                } else if (token.content.equals("lastday")) {
                    node.op = LogicFuncOperator.LastDay;
                } else if (token.content.equals("decode")) {
                    node.op = LogicFuncOperator.Decode;
                } else if (token.content.equals("get_idcard_age")) {
                    node.op = LogicFuncOperator.GetIdcardAge;
                } else if (token.content.equals("get_idcard_birthday")) {
                    node.op = LogicFuncOperator.GetIdcardBirthday;
                } else if (token.content.equals("get_idcard_sex")) {
                    node.op = LogicFuncOperator.GetIdcardSex;
                } else if (token.content.equals("unique_id")) {
                    node.op = LogicFuncOperator.UniqueId;
                } else if (token.content.equals("uuid")) {
                    node.op = LogicFuncOperator.UuId;

                } else {
                    throw new Exception("Bad expression: function " + token.content + "() not supportted now");
                }
                // With bSign set, a '+' or '-' right after a function name is read as a sign.
                node.nodeType = LogicFuncNodeType.Function;
                bSign = true;
            } else if (token.type.equals(XTokenType.OPERATOR)) {
                // At the start, or after a function or any operator except ')', '+' and '-' are
                // unary: "-x" and "2*-x" both yield SignNegative. bSign stays true, so "--x" gives
                // two SignNegative nodes in a row.
                if (bSign && token.content.equals("+")) {
                    node.nodeType = LogicFuncNodeType.Operator;
                    node.op = LogicFuncOperator.SignPositive;
                    bSign = true;
                } else if (bSign && token.content.equals("-")) {
                    node.nodeType = LogicFuncNodeType.Operator;
                    node.op = LogicFuncOperator.SignNegative;
                    bSign = true;
                } else {
                    // Word operators such as not, and, or, in, is and isnot are matched only here,
                    // so they must reach this method as OPERATOR tokens. Spelling pairs share one
                    // value: "!"/"not", "@"/"in", "="/"==", "!="/"<>", "&&"/"and" and "||"/"or".
                    // "^" maps to Pow, the same value as pow().
                    if (token.content.equals("!") || token.content.equals("not")) {
                        node.op = LogicFuncOperator.Not;
                    } else if (token.content.equals("+")) {
                        node.op = LogicFuncOperator.Add;
                    } else if (token.content.equals("-")) {
                        node.op = LogicFuncOperator.Sub;
                    } else if (token.content.equals("*")) {
                        node.op = LogicFuncOperator.Mul;
                    } else if (token.content.equals("/")) {
                        node.op = LogicFuncOperator.Div;
                    } else if (token.content.equals("%")) {
                        node.op = LogicFuncOperator.Modulo;
                    } else if (token.content.equals("^")) {
                        node.op = LogicFuncOperator.Pow;
                    } else if (token.content.equals("@") || token.content.equals("in")) {
                        node.op = LogicFuncOperator.In;
                    } else if (token.content.equals(">")) {
                        node.op = LogicFuncOperator.GreaterThan;
                    } else if (token.content.equals(">=")) {
                        node.op = LogicFuncOperator.GreaterOrEqual;
                    } else if (token.content.equals(">>")) {
                        node.op = LogicFuncOperator.ShiftRight;
                    } else if (token.content.equals("<")) {
                        node.op = LogicFuncOperator.LessThan;
                    } else if (token.content.equals("<=")) {
                        node.op = LogicFuncOperator.LessOrEqual;
                    } else if (token.content.equals("<<")) {
                        node.op = LogicFuncOperator.ShiftLeft;
                    } else if (token.content.equals("=") || token.content.equals("==")) {
                        node.op = LogicFuncOperator.Equal;
                    } else if (token.content.equals("!=") || token.content.equals("<>")) {
                        node.op = LogicFuncOperator.NotEqual;
                    } else if (token.content.equals("is")) {
                        node.op = LogicFuncOperator.Is;
                    } else if (token.content.equals("isnot")) {
                        node.op = LogicFuncOperator.IsNot;
                    } else if (token.content.equals("&")) {
                        node.op = LogicFuncOperator.BitAnd;
                    } else if (token.content.equals("&&") || token.content.equals("and")) {
                        node.op = LogicFuncOperator.And;
                    } else if (token.content.equals("|")) {
                        node.op = LogicFuncOperator.BitOr;
                    } else if (token.content.equals("||") || token.content.equals("or")) {
                        node.op = LogicFuncOperator.Or;
                    } else if (token.content.equals(",")) {
                        node.op = LogicFuncOperator.Comma;
                    } else if (token.content.equals("(")) {
                        node.op = LogicFuncOperator.LeftBracket;
                    } else if (token.content.equals(")")) {
                        node.op = LogicFuncOperator.RightBracket;
                    } else if (token.content.equals("like")) {
                        node.op = LogicFuncOperator.Like;
                    } else if (token.content.equals("rlike")) {
                        node.op = LogicFuncOperator.RLike;
                    } else {
                        throw new Exception("Bad expression: operator not supportted now");
                    }

                    node.nodeType = LogicFuncNodeType.Operator;
                    // Only ')' ends an operand, so only it clears bSign: in "(a)-b" the '-' is
                    // Sub, while after '(' or ',' it would be a sign.
                    if (node.op == LogicFuncOperator.RightBracket) {
                        bSign = false;
                    } else {
                        bSign = true;
                    }
                }
            } else {
                // Rejects any token type not handled above.
                throw new Exception("Bad expression: unknown error");
            }
        }

        return nodeList;
    }
}
