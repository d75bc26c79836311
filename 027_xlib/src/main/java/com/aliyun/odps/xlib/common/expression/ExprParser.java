/*
 * Turns an expression string into a flat list of typed XToken objects, or throws an Exception
 * whose message names the problem. parse runs a fixed chain of passes, each taking the previous
 * list and returning a new one. Quoted text is cut out first as string literals, the rest is split
 * on whitespace and single operator characters, and two-character operators and signed exponents
 * are rejoined. Then words are lowercased, context-dependent words are retagged, whitespace tokens
 * are dropped, and the remaining words become literals, operators, case-when markers or symbols. A
 * final pass checks bracket balance and forbidden operator neighbours, and all state lives in
 * locals, the class holding only constant tables.
 */
package com.aliyun.odps.xlib.common.expression;

import java.util.ArrayList;
import java.util.Stack;

import org.apache.commons.lang.math.NumberUtils;

public class ExprParser {
	/**
	 * Whitespace characters; each occurrence outside quotes becomes its own DELIMITER token, which
	 * later passes use to detect words standing between blanks before the tokens are discarded.
	 */
	private static final String BLANK_DELIMITERS = " \t\n";
	/**
	 * Every one of these characters outside quotes becomes a single-character OPERATOR token, so
	 * "a+b" splits into a, +, b; '.' is absent, so "1.5" and dotted names stay whole.
	 */
	private static final String OPERATOR_DELIMITERS = "*-+%/^&|~=!<>(),@";

	/**
	 * The passes must run in this order: quotes are extracted before any splitting so spaces and
	 * operators inside a literal survive, and DELIMITER tokens are kept until
	 * preprocessSpecialTokens has used them. On success the list holds no DELIMITER or UNKNOWN
	 * tokens, since analysisTokens resolves or rejects every UNKNOWN word.
	 */
	public static ArrayList<XToken> parse(String exprInput) throws Exception{
		ArrayList<XToken> ret = findStringLiteralTokens(exprInput);
		ret = splitTokensWithDelimiter(ret);
		ret = splitTokensWithOperator(ret);
		// Merging runs before lowercasing, so an upper-case exponent prefix such as "2E" followed
		// by a sign and digits is still fused here.
		ret = mergeOperatorTokens(ret);
		ret = lowercaseTokens(ret);
		ret = preprocessSpecialTokens(ret);
		ret = removeDelimiterTokens(ret);
		ret = analysisTokens(ret);
		checkExpressionValidity(ret);
		return ret;
	}

	/**
	 * Returns the index of the first character at or after pos that appears in delimiters, or -1
	 * when none does; a pos at or past the end also yields -1.
	 */
	private static int findFirstOf(final String srcStr, int pos, final String delimiters){
		for(int i = pos;i < srcStr.length();i ++){
			int idx = delimiters.indexOf(srcStr.charAt(i));
			if(idx >= 0){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Splits the raw input into UNKNOWN runs of unquoted text and STRING_LITERAL tokens holding
	 * the unescaped body of each quoted section. Empty unquoted runs are skipped, so two adjacent
	 * literals give two tokens with nothing between, while an empty pair '' yields an empty
	 * STRING_LITERAL. Null or empty input throws.
	 */
	private static ArrayList<XToken> findStringLiteralTokens(String exprInput) throws Exception {
		ArrayList<XToken> tokenlist = new ArrayList<XToken>();
		String exprStr = exprInput;
		String dstStr = "";
		if(exprStr==null || exprStr.length() == 0){
			throw new Exception("Empty expression");
		}
		Character sqDelimiter = '\'';
		Character dqDelimiter = '\"';
		String qDelimiter = String.valueOf(sqDelimiter) + String.valueOf(dqDelimiter);
		int beginPos = 0;
		int len = exprStr.length();
		String tmpStr;
		// The loop ends either when no further quote is found or when a closing quote is the last
		// character, which makes beginPos equal len.
		do{
			int endPos = findFirstOf(exprStr, beginPos, qDelimiter);
			if(endPos == -1){
				tmpStr = exprStr.substring(beginPos);
			}
			else{
				tmpStr = exprStr.substring(beginPos, endPos);
			}
			if(tmpStr.length() > 0){
				tokenlist.add(new XToken(tmpStr, XTokenType.UNKNOWN));
			}
			if(endPos == -1){
				break;
			}
			int itPos = endPos;
			if(sqDelimiter.equals(exprStr.charAt(endPos))){
				// A quote closes the literal only if an even number of backslashes precede it, so
				// in 'a\'b' the middle quote (one backslash) is skipped, while in 'a\\' the last
				// quote (two backslashes) closes. The backward count stops at the opening quote.
				while(true){
					itPos = exprStr.indexOf(sqDelimiter, itPos + 1);
					if (itPos == -1) {
						throw new Exception("Single quotation not matched");
					}
					int tmpCnt = 0;
					for (int tmpPos = itPos - 1; tmpPos > endPos; tmpPos--) {
						if (exprStr.charAt(tmpPos) == '\\') {
							tmpCnt++;
						} else {
							break;
						}
					}
					if(tmpCnt % 2 == 0){
						break;
					}
				}
				tmpStr = "";
				// Unescapes the body: a doubled backslash becomes one backslash, \' becomes ', and
				// a backslash before anything else is kept, so 'it\'s' gives it's and 'a\nb' keeps
				// both characters. Reading charAt(i+1) stays in range because i is below itPos,
				// the closing quote.
				for (int i = endPos + 1; i < itPos; i++) {
					if(exprStr.charAt(i) == '\\'){
						if(exprStr.charAt(i+1) == '\\'){
							tmpStr += '\\';
							i ++;
						}
						else if(exprStr.charAt(i+1) == sqDelimiter){
							tmpStr += sqDelimiter;
							i ++;
						}
						else{
							tmpStr += exprStr.charAt(i);
						}
					}
					else{
						tmpStr += exprStr.charAt(i);
					}
				}
			}
			else{
				// Same matching and unescaping as the single-quoted branch, with the double quote
				// as the escapable character; a \' inside double quotes keeps its backslash.
				while (true) {
					itPos = exprStr.indexOf(dqDelimiter, itPos + 1);
					if (itPos == -1) {
						throw new Exception("Double quotation not matched");
					}
					int tmpCnt = 0;
					for (int tmpPos = itPos - 1; tmpPos > endPos; tmpPos--) {
						if (exprStr.charAt(tmpPos) == '\\') {
							tmpCnt++;
						} else {
							break;
						}
					}
					if (tmpCnt % 2 == 0) {
						break;
					}
				}
				tmpStr = "";
				for (int i = endPos + 1; i < itPos; i++) {
					if (exprStr.charAt(i) == '\\') {
						if (exprStr.charAt(i + 1) == '\\') {
							tmpStr += '\\';
							i++;
						} else if (exprStr.charAt(i + 1) == dqDelimiter) {
							tmpStr += dqDelimiter;
							i++;
						} else {
							tmpStr += exprStr.charAt(i);
						}
					} else {
						tmpStr += exprStr.charAt(i);
					}
				}
			}
			tokenlist.add(new XToken(tmpStr, XTokenType.STRING_LITERAL));
			// Scanning resumes right after the closing quote.
			beginPos = itPos + 1;
		}
		while(beginPos != len);
		return tokenlist;
	}

	/**
	 * Splits only UNKNOWN tokens, at every character found in delimiters, emitting the text
	 * between as UNKNOWN and each delimiter character as its own one-character token of the given
	 * type. Other token types pass through unchanged. Example: "a  b" with two blanks gives a, "
	 * ", " ", b.
	 */
	private static ArrayList<XToken> splitTokensHelper(ArrayList<XToken> tokenlist, String delimiters, XTokenType type) {
		ArrayList<XToken> retTokenList = new ArrayList<XToken>();
		for (XToken token : tokenlist) {
			if (token.type == XTokenType.UNKNOWN) {
				int pos1 = 0;
				while (pos1 < token.content.length()){
					int pos2 = findFirstOf(token.content, pos1, delimiters);
					if(pos2 == -1){
						retTokenList.add(new XToken(token.content.substring(pos1), XTokenType.UNKNOWN));
						pos1 = token.content.length();
						continue;
					}
					if (pos2 > pos1) {
						retTokenList.add(new XToken(token.content.substring(pos1, pos2), XTokenType.UNKNOWN));
					}
					retTokenList.add(new XToken(token.content.substring(pos2, pos2 + 1), type));
					pos1 = pos2 + 1;
				}
			}
			else{
				retTokenList.add(token);
			}
		}
		return retTokenList;
	}

	private static ArrayList<XToken> splitTokensWithDelimiter(ArrayList<XToken> tokenlist) {
		return splitTokensHelper(tokenlist, BLANK_DELIMITERS, XTokenType.DELIMITER);
	}

	private static ArrayList<XToken> splitTokensWithOperator(ArrayList<XToken> tokenlist) {
		return splitTokensHelper(tokenlist, OPERATOR_DELIMITERS, XTokenType.OPERATOR);
	}

	/**
	 * Recognises an unsigned exponent literal such as "1.5e10" by splitting after the first
	 * lowercase 'e' into "1.5e" and "10". Without an 'e', posE is -1, the prefix is empty and the
	 * check fails.
	 */
	private static boolean isPositiveExponentLiteral(String s){
		if (s == null || s.isEmpty()) {
			return false;
		}
		int posE = s.indexOf("e");
		String prefix = s.substring(0, posE + 1);
		String suffix = s.substring(posE + 1);
		return isExponentLiteralPrefix(prefix) && isExponentLiteralSuffix(suffix);
	}

	/**
	 * Accepts a mantissa ending in e or E whose first character is a digit 1-9. It is either a
	 * single digit like "5e" or digit, '.', optional digits, like "1.25e" or "3.e"; "0.5e" and
	 * "12e" are rejected.
	 */
	private static boolean isExponentLiteralPrefix(String s){
		if (s == null || s.isEmpty()) {
			return false;
		}
		if (s.charAt(0) < '1' || s.charAt(0) > '9' || (s.charAt(s.length() - 1) != 'e' && s.charAt(s.length() - 1) != 'E')) {
			return false;
		}
		if (s.length() > 2){
			if (s.charAt(1) != '.') {
				return false;
			}
			for (int l = 2; l < s.length() - 1; l++) {
				if (s.charAt(l) < '0' || s.charAt(l) > '9') {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * One or more decimal digits and nothing else; a sign is handled by the caller as a separate
	 * operator token.
	 */
	private static boolean isExponentLiteralSuffix(String s){
		if (s == null || s.isEmpty()) {
			return false;
		}
		for (int l = 0; l < s.length(); l++) {
			if (s.charAt(l) < '0' || s.charAt(l) > '9') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Rejoins pieces that splitting on single operator characters tore apart. Two adjacent
	 * OPERATOR tokens forming a listed pair become one token, so a, <, =, b from "a<=b" comes back
	 * as a, <=, b; pairs are consumed left to right and an unlisted pair stays as two tokens.
	 * Because whitespace tokens are still present, "< =" with a space is not merged.
	 */
	private static ArrayList<XToken> mergeOperatorTokens(ArrayList<XToken> tokenlist) throws Exception {
		ArrayList<XToken> retTokenList = new ArrayList<XToken>();
		for(int i = 0;i < tokenlist.size();i ++){
			if (tokenlist.get(i).type.equals(XTokenType.OPERATOR) && i + 1 < tokenlist.size() && tokenlist.get(i + 1).type.equals(XTokenType.OPERATOR)) {
				if (tokenlist.get(i).content.equals("&") && tokenlist.get(i + 1).content.equals("&")) {
					retTokenList.add(new XToken("&&", XTokenType.OPERATOR));
					i++;
				} else if (tokenlist.get(i).content.equals("|") && tokenlist.get(i + 1).content.equals("|")) {
					retTokenList.add(new XToken("||", XTokenType.OPERATOR));
					i++;
				} else if (tokenlist.get(i).content.equals("=") && tokenlist.get(i + 1).content.equals("=")) {
					retTokenList.add(new XToken("==", XTokenType.OPERATOR));
					i++;
				} else if (tokenlist.get(i).content.equals("!") && tokenlist.get(i + 1).content.equals("=")) {
					retTokenList.add(new XToken("!=", XTokenType.OPERATOR));
					i++;
				} else if (tokenlist.get(i).content.equals("<") && tokenlist.get(i + 1).content.equals(">")) {
					retTokenList.add(new XToken("<>", XTokenType.OPERATOR));
					i++;
				} else if (tokenlist.get(i).content.equals("<") && tokenlist.get(i + 1).content.equals("=")) {
					retTokenList.add(new XToken("<=", XTokenType.OPERATOR));
					i++;
				} else if (tokenlist.get(i).content.equals(">") && tokenlist.get(i + 1).content.equals("=")) {
					retTokenList.add(new XToken(">=", XTokenType.OPERATOR));
					i++;
				} else if (tokenlist.get(i).content.equals("<") && tokenlist.get(i + 1).content.equals("<")) {
					retTokenList.add(new XToken("<<", XTokenType.OPERATOR));
					i++;
				} else if (tokenlist.get(i).content.equals(">") && tokenlist.get(i + 1).content.equals(">")) {
					retTokenList.add(new XToken(">>", XTokenType.OPERATOR));
					i++;
				} else {
					retTokenList.add(tokenlist.get(i));
				}
			}
			else if(i + 2 < tokenlist.size() && tokenlist.get(i).type.equals(XTokenType.UNKNOWN) && isExponentLiteralPrefix(tokenlist.get(i).content) && tokenlist.get(i + 1).type.equals(XTokenType.OPERATOR) && (tokenlist.get(i + 1).content.equals("+") || tokenlist.get(i + 1).content.equals("-")) && tokenlist.get(i + 2).type.equals(XTokenType.UNKNOWN) && isExponentLiteralSuffix(tokenlist.get(i + 2).content)){
				retTokenList.add(new XToken(tokenlist.get(i).content + tokenlist.get(i + 1).content + tokenlist.get(i + 2).content, XTokenType.NUMERICAL_LITERAL));
				i += 2;
			}
			else if(tokenlist.get(i).type.equals(XTokenType.UNKNOWN) && isPositiveExponentLiteral(tokenlist.get(i).content)){
				retTokenList.add(new XToken(tokenlist.get(i).content, XTokenType.NUMERICAL_LITERAL));
			}
			else{
				retTokenList.add(tokenlist.get(i));
			}
		}
		return retTokenList;
	}

	/**
	 * Lowercases only UNKNOWN tokens, making keywords, function names and variable names
	 * case-insensitive while string literal contents keep their case.
	 */
	private static ArrayList<XToken> lowercaseTokens(ArrayList<XToken> tokenlist) {
		ArrayList<XToken> retTokenList = new ArrayList<XToken>();
		for(int i = 0;i < tokenlist.size();i ++){
			if(tokenlist.get(i).type.equals(XTokenType.UNKNOWN)){
				retTokenList.add(new XToken(tokenlist.get(i).content.toLowerCase(), XTokenType.UNKNOWN));
			}
			else{
				retTokenList.add(tokenlist.get(i));
			}
		}
		return retTokenList;
	}

	/**
	 * Retags words whose meaning depends on context, using the DELIMITER tokens still in the list.
	 * "like" and "rlike" become operators only with whitespace on both sides. "as" between
	 * whitespace becomes a comma operator, so "cast(x as bigint)" reads as cast ( x , bigint ).
	 */
	private static ArrayList<XToken> preprocessSpecialTokens(ArrayList<XToken> tokenlist) {
		ArrayList<XToken> retTokenList = new ArrayList<XToken>();
		for(int i = 0;i < tokenlist.size();i ++){
			if(tokenlist.get(i).type.equals(XTokenType.UNKNOWN)){
				if(i > 0 && i + 1 < tokenlist.size() && (tokenlist.get(i).content.equals("like") || tokenlist.get(i).content.equals("rlike")) && tokenlist.get(i-1).type == XTokenType.DELIMITER && tokenlist.get(i+1).type == XTokenType.DELIMITER){
					retTokenList.add(new XToken(tokenlist.get(i).content, XTokenType.OPERATOR));
				}
				else if(i > 0 && tokenlist.get(i-1).type == XTokenType.DELIMITER && tokenlist.get(i).content.equals("as") && i + 1 < tokenlist.size() && tokenlist.get(i+1).type == XTokenType.DELIMITER){
					retTokenList.add(new XToken(",", XTokenType.OPERATOR));
				}
				else if(i > 0 && tokenlist.get(i-1).type == XTokenType.DELIMITER && (tokenlist.get(i).content.equals("long") || tokenlist.get(i).content.equals("bigint") || tokenlist.get(i).content.equals("int") || tokenlist.get(i).content.equals("double") || tokenlist.get(i).content.equals("string"))){
					retTokenList.add(new XToken(tokenlist.get(i).content, XTokenType.STRING_LITERAL));
				}
				else if(i + 1 < tokenlist.size() && tokenlist.get(i + 1).type != XTokenType.STRING_LITERAL && tokenlist.get(i + 1).content.equals("(") && isFunction(tokenlist.get(i).content)){
					retTokenList.add(new XToken(tokenlist.get(i).content, XTokenType.FUNCTION));
				}
				else{
					retTokenList.add(tokenlist.get(i));
				}
			}
			else{
				retTokenList.add(tokenlist.get(i));
			}
		}
		return retTokenList;
	}

	/**
	 * After this pass, adjacency means adjacency of meaningful tokens, which the lookahead in
	 * analysisTokens and the neighbour checks in checkExpressionValidity rely on.
	 */
	private static ArrayList<XToken> removeDelimiterTokens(ArrayList<XToken> tokenlist) throws Exception {
		ArrayList<XToken> retTokenList = new ArrayList<XToken>();
		for(int i = 0;i < tokenlist.size();i ++) {
			if (tokenlist.get(i).type != XTokenType.DELIMITER) {
				retTokenList.add(tokenlist.get(i));
			}
		}
		return retTokenList;
	}

	/**
	 * Stack entries for case-when tracking: FOUND_CASE marks an open case awaiting end,
	 * NO_FOUND_WHEN marks a "case <value>" form before its first when, and FOUND_WHEN marks a when
	 * awaiting its then.
	 */
	private enum CaseWhenCheckFlag{
		FOUND_CASE, NO_FOUND_WHEN, FOUND_WHEN
	}

	/**
	 * Delegates to commons-lang NumberUtils.isNumber, so any form that method accepts becomes a
	 * numerical literal; empty input throws instead of returning false.
	 */
	private static boolean isNumericLiteral(String s) throws Exception {
		if(s == null || s.length() < 1){
			throw new Exception("Literal string is null");
		}

		return NumberUtils.isNumber(s);
	}

	/**
	 * Resolves every remaining UNKNOWN word into a literal, operator, function marker or SYMBOL,
	 * or throws; tokens of other types pass through. Word operators are rewritten to symbolic
	 * forms (and to &&, or to ||, not to !, in to @), and true and false become numerical
	 * literals.
	 */
	private static ArrayList<XToken> analysisTokens(ArrayList<XToken> tokenlist) throws Exception {
		ArrayList<XToken> retTokenList = new ArrayList<XToken>();
		Stack<CaseWhenCheckFlag> checkCaseWhen = new Stack<CaseWhenCheckFlag>();

		for(int i = 0;i < tokenlist.size();i ++){
			if(tokenlist.get(i).type.equals(XTokenType.UNKNOWN)){

				if(isNumericLiteral(tokenlist.get(i).content)){
					retTokenList.add(new XToken(tokenlist.get(i).content, XTokenType.NUMERICAL_LITERAL));
				}
				else if(tokenlist.get(i).content.equals("true")){
					retTokenList.add(new XToken(tokenlist.get(i).content, XTokenType.NUMERICAL_LITERAL));
				}
				else if(tokenlist.get(i).content.equals("false")){
					retTokenList.add(new XToken(tokenlist.get(i).content, XTokenType.NUMERICAL_LITERAL));
				}
				else if(tokenlist.get(i).content.equals("and")){
					retTokenList.add(new XToken("&&", XTokenType.OPERATOR));
				}
				else if(tokenlist.get(i).content.equals("or")){
					retTokenList.add(new XToken("||", XTokenType.OPERATOR));
				}
				else if(tokenlist.get(i).content.equals("not")){
					retTokenList.add(new XToken("!", XTokenType.OPERATOR));
				}
				else if(tokenlist.get(i).content.equals("in")){
					retTokenList.add(new XToken("@", XTokenType.OPERATOR));
				}
				else if(tokenlist.get(i).content.equals("null")){
					retTokenList.add(new XToken("null", XTokenType.NULL_LITERAL));
				}
				else if(tokenlist.get(i).content.equals("is")){
					// Looks ahead for "null" or "not null", emitting "is" or "isnot" plus a
					// NULL_LITERAL. A quoted 'null' does not match, and anything else after is
					// throws.
					if(i + 1 < tokenlist.size() && tokenlist.get(i + 1).type != XTokenType.STRING_LITERAL && tokenlist.get(i + 1).content.equals("null")){
						retTokenList.add(new XToken("is", XTokenType.OPERATOR));
						retTokenList.add(new XToken("null", XTokenType.NULL_LITERAL));
						i += 1;
					}
					else if(i + 1 < tokenlist.size() && tokenlist.get(i + 1).type != XTokenType.STRING_LITERAL && tokenlist.get(i + 1).content.equals("not") && i + 2 < tokenlist.size() && tokenlist.get(i+2).type != XTokenType.STRING_LITERAL && tokenlist.get(i + 2).content.equals("null")){
						retTokenList.add(new XToken("isnot", XTokenType.OPERATOR));
						retTokenList.add(new XToken("null", XTokenType.NULL_LITERAL));
						i += 2;
					}
					else{
						throw new Exception("Bad expression: only support key [is null] and [is not null]");
					}
				}
				else if(tokenlist.get(i).content.equals("case")){
					if (i + 1 < tokenlist.size()){
						checkCaseWhen.push(CaseWhenCheckFlag.FOUND_CASE);
						checkCaseWhen.push(CaseWhenCheckFlag.NO_FOUND_WHEN);
						if(tokenlist.get(i+1).type != XTokenType.STRING_LITERAL && tokenlist.get(i + 1).content.equals("when")){
							checkCaseWhen.pop();
							checkCaseWhen.push(CaseWhenCheckFlag.FOUND_WHEN);
							retTokenList.add(new XToken("casewhen2", XTokenType.FUNCTION));
							i += 1;
						}
						else{
							retTokenList.add(new XToken("casewhen1", XTokenType.FUNCTION));
						}
						retTokenList.add(new XToken("(", XTokenType.OPERATOR));
					} else {
						throw new Exception("Bad expression: invalid use of 'case when'");
					}
				}
				else if(tokenlist.get(i).content.equals("when")){
					// A when is valid only directly inside an open case, first or later; it pushes
					// a FOUND_WHEN over FOUND_CASE and emits a separating comma, and the first
					// when of a "case <value>" form also removes NO_FOUND_WHEN.
					if(!checkCaseWhen.empty() && checkCaseWhen.peek() == CaseWhenCheckFlag.NO_FOUND_WHEN){
						checkCaseWhen.pop();
					}
					if (!checkCaseWhen.empty() && checkCaseWhen.peek() == CaseWhenCheckFlag.FOUND_CASE) {
						checkCaseWhen.push(CaseWhenCheckFlag.FOUND_WHEN);
						retTokenList.add(new XToken(",", XTokenType.OPERATOR));
					} else {
						throw new Exception("Bad expression: invalid use of 'case when'");
					}
				}
				else if(tokenlist.get(i).content.equals("then")){
					if (!checkCaseWhen.empty() && checkCaseWhen.peek() == CaseWhenCheckFlag.FOUND_WHEN) {
						checkCaseWhen.pop();
						retTokenList.add(new XToken(",", XTokenType.OPERATOR));
					} else {
						throw new Exception("Bad expression: invalid use of 'case when'");
					}
				}
				else if(tokenlist.get(i).content.equals("else")){
					// else is rejected outside a case, before the first when of a "case <value>"
					// form, or between a when and its then.
					if(checkCaseWhen.empty() || checkCaseWhen.peek() == CaseWhenCheckFlag.NO_FOUND_WHEN || checkCaseWhen.peek() == CaseWhenCheckFlag.FOUND_WHEN){
						throw new Exception("Bad expression: invalid use of 'case when'");
					}
					else{
						retTokenList.add(new XToken(",", XTokenType.OPERATOR));
					}
				}
				else if(tokenlist.get(i).content.equals("end")){
					// end must close a case whose whens are all matched by thens; "case x end"
					// fails because NO_FOUND_WHEN is still on top.
					if(!checkCaseWhen.empty() && checkCaseWhen.peek() == CaseWhenCheckFlag.FOUND_CASE){
						checkCaseWhen.pop();
						retTokenList.add(new XToken(")", XTokenType.OPERATOR));
					}
					else{
						throw new Exception("Bad expression: invalid use of 'case when'");
					}
				}
				else{
					// Keywords are checked first, so words that are also function names, such as
					// cast, left or like, are rejected unless an earlier pass already retagged
					// them. Other words must also pass NameRestrictor.isValidName to become SYMBOL
					// tokens.
					if(isKeyWord(tokenlist.get(i).content)){
						throw new Exception("Bad expression: symbol " + tokenlist.get(i).content + " is a key word");
					}
					else if(!NameRestrictor.isValidName(tokenlist.get(i).content)){
						throw new Exception("Bad expression: variable " + tokenlist.get(i).content + " not be a valid variable");
					}
					else{
						retTokenList.add(new XToken(tokenlist.get(i).content, XTokenType.SYMBOL));
					}
				}
			}
			else{
				retTokenList.add(tokenlist.get(i));
			}
		}

		// An unclosed case leaves entries on the stack, so the expression is rejected.
		if(!checkCaseWhen.empty()){
			throw new Exception("Bad expression: invalid use of 'case when'");
		}

		return retTokenList;
	}

	private enum CheckBracketsFlag{
		LEFT_BRACKET, RIGHT_BRACKET
	}

	/**
	 * Validates the final list without changing it: round brackets must balance, the in operator
	 * must be followed by "(", and some adjacent operator pairs are rejected. Only OPERATOR tokens
	 * count, so brackets inside string literals are ignored, and the "(" emitted for each case
	 * expression is balanced like any other.
	 */
	private static void checkExpressionValidity(ArrayList<XToken> tokenlist) throws Exception {
		Stack<CheckBracketsFlag> checkBrackets = new Stack<CheckBracketsFlag>();

		for(int i = 0;i < tokenlist.size();i ++){
			if (tokenlist.get(i).type == XTokenType.OPERATOR && tokenlist.get(i).content.equals("(")) {
				checkBrackets.push(CheckBracketsFlag.LEFT_BRACKET);
			} else if (tokenlist.get(i).type == XTokenType.OPERATOR && tokenlist.get(i).content.equals(")")) {
				// A ")" with nothing to pop means it comes before any open bracket, as in "a)(b".
				if(checkBrackets.empty()){
					throw new Exception("Bad expression: brackets not matched");
				}
				checkBrackets.pop();
				// a closing bracket skips the adjacent operator checks
				continue;
			} else if (tokenlist.get(i).type == XTokenType.OPERATOR && (tokenlist.get(i).content.equals("in") || tokenlist.get(i).content.equals("@")) && (i + 1 >= tokenlist.size() || (tokenlist.get(i + 1).type != XTokenType.OPERATOR || !tokenlist.get(i + 1).content.equals("(")))) {
				throw new Exception("Bad expression: operator in or @ should followed by (");
			}

			// Two operators that are both in notAllowedAdjacentOperatorList are rejected, as in "a
			// * / b" or "a = < b". "+", "-" and "!" are absent from the list, so "a * -1" and "a
			// && !b" pass.
			if (tokenlist.get(i).type == XTokenType.OPERATOR && i + 1 < tokenlist.size() && tokenlist.get(i + 1).type == XTokenType.OPERATOR) {
				if (isNotAllowedAdjacentOperator(tokenlist.get(i).content) && isNotAllowedAdjacentOperator(tokenlist.get(i + 1).content)) {
					throw new Exception("Bad expression: invalid adjacent operators");
				} else if (tokenlist.get(i).content.equals(")") && tokenlist.get(i + 1).content.equals("(")) {
					throw new Exception("Bad expression: )(");
				} else if (tokenlist.get(i).content.equals("(") && isNotAllowedAdjacentOperator(tokenlist.get(i + 1).content)) {
					throw new Exception("Bad expression: operator can not after (");
				} else if (isNotAllowedAdjacentOperator(tokenlist.get(i).content) && tokenlist.get(i + 1).content.equals(")")) {
					throw new Exception("Bad expression: operator can not before )");
				} else if (tokenlist.get(i).content.equals(">") && (tokenlist.get(i + 1).content.equals("!") || tokenlist.get(i + 1).content.equals("not"))) {
					throw new Exception("Bad expression: '> !' or '> not' is not allowed");
				} else if (tokenlist.get(i).content.equals("<") && (tokenlist.get(i + 1).content.equals("!") || tokenlist.get(i + 1).content.equals("not"))) {
					throw new Exception("Bad expression: '< !' or '< not' is not allowed");
				} else if ((tokenlist.get(i).content.equals("!") || tokenlist.get(i).content.equals("not")) && tokenlist.get(i + 1).content.equals(">")) {
					throw new Exception("Bad expression: '! >' or 'not >' is not allowed");
				} else if ((tokenlist.get(i).content.equals("!") || tokenlist.get(i).content.equals("not")) && tokenlist.get(i + 1).content.equals("<")) {
					throw new Exception("Bad expression: '! <' or 'not <' is not allowed");
				} else if (tokenlist.get(i).content.equals(">") && tokenlist.get(i + 1).content.equals("<")) {
					throw new Exception("Bad expression: '> <' is not allowed");
				}
			}
		}

		if(!checkBrackets.empty()){
			throw new Exception("Bad expression: brackets not matched");
		}
	}

	/**
	 * Binary operators that may not stand next to each other, directly after "(" or directly
	 * before ")"; the unary-capable "+", "-" and "!" are left out so they can follow another
	 * operator.
	 */
	private final static String[] notAllowedAdjacentOperatorList = {"=", "==", "<>", "!=", "<", "<=", ">", ">=", "@", "*", "/", "%", "&", "|", "^", "&&", "and", "||", "or"};
	private static boolean isNotAllowedAdjacentOperator(String content){
		for(int i = 0;i < notAllowedAdjacentOperatorList.length;i ++){
			if(notAllowedAdjacentOperatorList[i].equals(content)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Names that become FUNCTION tokens when directly followed by "("; matching is exact and
	 * happens after lowercasing.
	 */
	private static final String[] functionList = {"ln", "abs", "log", "sin", "cos", "tan", "cot", "pow", "exp", "chr", "md5", "avg", "max", "min", "sum", "lag", "sqrt", "asin", "acos", "atan", "acot", "trim", "left", "ceil", "like", "conv", "cosh", "sinh", "tanh", "rand", "cast", "lead", "rank", "uuid", "log10", "lower", "upper", "instr", "rlike", "right", "power", "floor", "round", "trunc", "count", "least", "length", "repeat", "insert", "concat", "isnull", "isdate", "substr", "sample", "todate", "median", "stddev", "decode", "max_pt", "lengthb", "reverse", "replace", "to_char", "tolower", "toupper", "dateadd", "getdate", "weekday", "lastday", "to_date", "uniform", "segment", "synonym", "ordinal", "keyvalue", "datediff", "datepart", "coalesce", "greatest", "substring", "ip2region", "wm_concat", "datetrunc", "unique_id", "split_part", "weekofyear", "dense_rank", "row_number", "trans_cols", "is_encoding", "stddev_samp", "trans_array", "regexp_instr", "regexp_count", "percent_rank", "regexp_substr", "from_unixtime", "udf_normalize", "regexp_extract", "regexp_replace", "unix_timestamp", "cluster_sample", "get_idcard_age", "get_idcard_sex", "char_matchcount", "get_idcard_birthday"};

	private static boolean isFunction(String content){
		for(int i = 0;i < functionList.length;i ++){
			if(functionList[i].equals(content)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Words and symbols that may not serve as variable names; analysisTokens consults this list
	 * only after its own special words have been handled.
	 */
	private final static String[] keyWordList = {"%", "&", "&&", "(", ")", "*", "+", "-", ".", "/", ";", "<", "<=", "<>", "=", ">", ">=", "?", "add", "after", "all", "alter", "analyze", "and", "archive", "array", "as", "asc", "before", "between", "bigint", "binary", "blob", "boolean", "both", "bucket", "buckets", "by", "cascade", "case", "cast", "cfile", "change", "cluster", "clustered", "clusterstatus", "collection", "column", "columns", "comment", "compute", "concatenate", "continue", "create", "cross", "current", "cursor", "data", "database", "databases", "date", "datetime", "dbproperties", "deferred", "delete", "delimited", "desc", "describe", "directory", "disable", "distinct", "distribute", "double", "drop", "else", "enable", "end", "escaped", "exclusive", "exists", "explain", "export", "extended", "external", "false", "fetch", "fields", "fileformat", "first", "float", "following", "format", "formatted", "from", "full", "function", "functions", "grant", "group", "having", "hold_ddltime", "idxproperties", "if", "import", "in", "index", "indexes", "inpath", "inputdriver", "inputformat", "insert", "int", "intersect", "into", "is", "items", "join", "keys", "lateral", "left", "lifecycle", "like", "limit", "lines", "load", "local", "location", "lock", "locks", "long", "map", "mapjoin", "materialized", "minus", "msck", "not", "no_drop", "null", "of", "offline", "on", "option", "or", "order", "out", "outer", "outputdriver", "outputformat", "over", "overwrite", "partition", "partitioned", "partitionproperties", "partitions", "percent", "plus", "preceding", "preserve", "procedure", "purge", "range", "rcfile", "read", "readonly", "reads", "rebuild", "recordreader", "recordwriter", "reduce", "regexp", "rename", "repair", "replace", "restrict", "revoke", "right", "rlike", "row", "rows", "schema", "schemas", "select", "semi", "sequencefile", "serde", "serdeproperties", "set", "shared", "show", "show_database", "smallint", "sort", "sorted", "ssl", "statistics", "stored", "streamtable", "string", "struct", "table", "tables", "tablesample", "tblproperties", "temporary", "terminated", "textfile", "then", "timestamp", "tinyint", "to", "touch", "transform", "trigger", "true", "unarchive", "unbounded", "undo", "union", "uniontype", "uniquejoin", "unlock", "unsigned", "update", "use", "using", "utc", "utc_tmestamp", "view", "when", "where", "while"};
	private static boolean isKeyWord(String content){
		for(int i = 0;i < keyWordList.length;i ++){
			if(keyWordList[i].equals(content)){
				return true;
			}
		}
		return false;
	}
	
}
