/*
 * Infers and checks the result type of a parsed expression stored as a LogicFunc node array,
 * walking it recursively from the root index. Callers pass the types of named inputs as an array,
 * a list or a map. The first two become maps keyed by position ("0", "1", ...), and every map has
 * its keys lowercased before the walk starts. Each node yields a LogicFuncResultType: symbols are
 * looked up, literals get type bits from how they were parsed, and functions and operators check
 * their children and return a result type, or throw an Exception naming the op.
 * getCaseWhenResultType merges branch types for the conditional forms, and getLogicFuncResultType
 * maps the root operator alone to a Java class.
 */
package com.aliyun.odps.xlib.common.expression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds only static methods and no fields, so every call works only on its arguments; being
 * package-private, it can be reached only from this package.
 */
class LogicFuncResultTypeUtilImpl {
	
	/**
	 * Maps the root node's operator to a Java class without visiting children, the node type or
	 * any symbol types. Arithmetic, math, comparison, logical, bitwise, sign, In, Length, Instr,
	 * RLike, rounding and IsNull/IsDate map to Double.class; the text-producing operators map to
	 * String.class. Every other operator, Cast and the date functions included, reaches default
	 * and yields null, so callers must be ready for a null result.
	 */
	static Class getLogicFuncResultType(LogicFunc logicFuncTree){
		// Only the root's op is switched on, so a Concat root maps to String.class whatever its
		// arguments are, and nothing here checks that the arguments fit.
		switch(logicFuncTree.nodesArray.get(logicFuncTree.rootIdx).op){
		case Add:
		case Sub:
		case Mul:
		case Div:
		case Modulo:
		case Pow:
			return Double.class;
		case Abs:
			return Double.class;
		case Log:
		case Log10:
			return Double.class;
		case Sqrt:
			return Double.class;
		case Sin:
		case Cos:
		case Tan:
		case Cot:
		case ArcSin:
		case ArcCos:
		case ArcTan:
		case ArcCot:
			return Double.class;
		case Equal:
		case NotEqual:
		case LessThan:
		case LessOrEqual:
		case GreaterThan:
		case GreaterOrEqual:
			// Comparison, logical, bitwise and sign operators also map to Double.class, so this
			// method does not tell them apart from arithmetic.
			return Double.class;
		case Not:
		case And:
		case Or:
			return Double.class;
		case BitAnd:
		case BitOr:
		case ShiftLeft:
		case ShiftRight:
			return Double.class;
		case SignPositive:
		case SignNegative:
			return Double.class;
		case In:
			return Double.class;
		case Lower:
		case Upper:
		case Trim:
		case Reverse:
			// ToLower and ToUpper are not listed here, so they reach default and give null, even
			// though getResultType handles them together with Lower and Upper.
			return String.class;
		case Length:
			return Double.class;
		case Left:
		case Right:
		case Repeat:
		case SubString:
			return String.class;
		case Instr:
			return Double.class;
		case Replace:
		case Insert:
			return String.class;
		case RLike:
			return Double.class;
		case Concat:
			return String.class;
		case Ceil:
		case Floor:
		case Round:
			return Double.class;
		case IsNull:
		case IsDate:
			return Double.class;
		default:
			// Any other operator gets null here instead of an exception, unlike getResultType,
			// which throws for ops it does not support.
			return null;
		}		
		
	}
	
	/**
	 * Array overload: stores each type under its decimal index, so element 0 gets key "0" and
	 * element 2 gets key "2". Symbols in the expression must be named by those digits to resolve.
	 * An empty array leaves the map empty, and then any Symbol node throws "symbol not found".
	 */
	static LogicFuncResultType getResultType(LogicFunc logicFuncObj, LogicFuncResultType[] symbolArr) throws Exception{
		HashMap<String, LogicFuncResultType> symbolMap = new HashMap<String, LogicFuncResultType>();
		for(int i = 0; i < symbolArr.length; i++){
			symbolMap.put(String.valueOf(i), symbolArr[i]);
		}
		return getResultType(logicFuncObj, symbolMap);
	}
	
	/**
	 * List overload with the same positional keys as the array form. The list is only read, and
	 * the LogicFuncResultType objects it holds go into the map as the same references.
	 */
	static LogicFuncResultType getResultType(LogicFunc logicFuncObj, ArrayList<LogicFuncResultType> symbolArr) throws Exception{
		HashMap<String, LogicFuncResultType> symbolMap = new HashMap<String, LogicFuncResultType>();
		for(int i = 0; i < symbolArr.size(); i++){
			symbolMap.put(String.valueOf(i), symbolArr.get(i));
		}
		return getResultType(logicFuncObj, symbolMap);
	}
	
	/**
	 * Map overload and common entry point. It builds a new map with lowercased keys, leaving the
	 * caller's map unchanged, then starts the recursion at the tree's rootIdx.
	 */
	static LogicFuncResultType getResultType(LogicFunc logicFuncObj, HashMap<String, LogicFuncResultType> symbolMap) throws Exception{
		HashMap<String, LogicFuncResultType> lowercaseSymbolMap = new HashMap<String, LogicFuncResultType>();
		// A raw Iterator is used, so each entry is cast back to Map.Entry<String,
		// LogicFuncResultType>. toLowerCase() uses the default locale. Keys that differ only in
		// case, such as "Age" and "age", collapse into one key, and which value survives depends
		// on HashMap iteration order. A null key makes toLowerCase() throw a NullPointerException.
		Iterator it = symbolMap.entrySet().iterator();  
        while (it.hasNext()) {  
            Map.Entry<String, LogicFuncResultType> entry = (Map.Entry<String, LogicFuncResultType>)it.next();
            String key = entry.getKey();
            LogicFuncResultType val = entry.getValue();
            lowercaseSymbolMap.put(key.toLowerCase(), val);
        }
        
		// The recursive lookup compares node symbols with these lowercased keys exactly as stored,
		// so a symbol held with uppercase letters, such as "Age", does not find the key "age" and
		// throws.
		return getResultType(logicFuncObj, (int)logicFuncObj.rootIdx, lowercaseSymbolMap);
	}
	
	/**
	 * Folds the next branch type (curType) into the type gathered from earlier branches
	 * (lastType), returning the merged type or throwing when the two cannot merge. The checks run
	 * in a fixed order: null, boolean, bigint, double, string, datetime. The first predicate
	 * lastType satisfies picks the rule. Order matters because one type object can carry several
	 * bits: a lastType with both bigint and double bits takes the bigint rule, so a following
	 * double-only branch widens the result to curType.
	 */
	private static LogicFuncResultType getCaseWhenResultType(LogicFuncResultType lastType, LogicFuncResultType curType) throws Exception{
		String funcErrMsg = "Bad expression: type for case...when... or decode() invalid";
		// The first branch replaces the starting type. A curType that reports isInt() becomes a
		// new constant-8 type; anything else is returned as the very object passed in, so it may
		// be a symbol map entry.
		if(lastType.isNull()){
			if(curType.isInt())
				return new LogicFuncResultType(8);
			else
				return curType;
		}
		// Boolean branches merge only with boolean branches; for example, a boolean branch
		// followed by a string branch throws the case...when error.
		if(lastType.isBoolean()){
			if(curType.isBoolean())
				return lastType;
			else
				throw new Exception(funcErrMsg);
		}
		// Bigint absorbs a later bigint branch and gives way to a double branch. Branches typed
		// bigint then double return the double type, while bigint then string throws.
		if(lastType.isBigint()){
			if(curType.isBigint())
				return lastType;
			else if(curType.isDouble())
				return curType;
			else
				throw new Exception(funcErrMsg);
		}
		// Once the result is double, every later branch must pass isDouble(). A bigint-only branch
		// after a double one throws, although the reverse order is accepted by the bigint rule
		// above.
		if(lastType.isDouble()){
			if(curType.isDouble())
				return lastType;
			else
				throw new Exception(funcErrMsg);
		}
		// String merged with datetime yields the datetime type. String literals carry both bits,
		// so a string literal branch followed by a datetime symbol branch ends as datetime, and a
		// datetime then another string literal stays datetime through the rule below.
		if(lastType.isString()){
			if(curType.isDatetime())
				return curType;
			else if(curType.isString())
				return lastType;
			else
				throw new Exception(funcErrMsg);
		}
		// Datetime merges with anything that reports isDatetime(), which includes string literals
		// because the Literal case sets both bits on them.
		if(lastType.isDatetime()){
			if(curType.isDatetime())
				return lastType;
			else
				throw new Exception(funcErrMsg);
		}
		// Reached only when lastType matches none of the six predicates; curType is then ignored
		// and the earlier type is kept.
		return lastType;
	}
	/**
	 * Recursive worker: switches on the kind of node at index root and descends into children
	 * through the indices stored in each node. Every failure is a plain Exception with a message,
	 * and no partial result is returned. Recursion depth equals tree depth, and evaluation stops
	 * at the first mismatch, so later children are not visited after an error.
	 */
	private static LogicFuncResultType getResultType(LogicFunc logicFuncObj, int root, HashMap<String, LogicFuncResultType> symbolMap) throws Exception{
		// Shared prefix for mismatch errors. Each throw below adds " for func " or " for operator
		// " and the op name, giving for example "Bad exception: type not matched for func Sqrt".
		String funcErrMsg = "Bad exception: type not matched";
		switch(logicFuncObj.nodesArray.get(root).nodeType){
		case Invalid:
			throw new Exception("Bad expression: unknown invalid");
		case Symbol:
			// The symbol string must equal a lowercased key exactly; an unknown name throws
			// instead of getting a default. The returned object is the instance stored in the map,
			// so changing it would also change that entry.
			if(symbolMap.containsKey(logicFuncObj.nodesArray.get(root).symbol)){
				return symbolMap.get(logicFuncObj.nodesArray.get(root).symbol);
			}
			throw new Exception("Bad expression: symbol not found");
		case Literal:
			// Literals get their type bits from how they were parsed. A literal declared boolean
			// or double gets exactly that one bit and returns early, before the numeric and string
			// tests below.
			LogicFuncLiteral z = logicFuncObj.nodesArray.get(root).literal;
			LogicFuncResultType typeZ = new LogicFuncResultType();
			// A null literal returns the default-constructed type without any set*Bit call. In
			// CaseWhen1, Decode and CaseWhen2, getCaseWhenResultType's isNull branch lets the next
			// branch replace such a value.
			if(z.isNull()){
				return typeZ;
			}
			if(z.isDeclaredBoolean()){
				typeZ.setBooleanBit();
				return typeZ;
			}
			if(z.isDeclaredDouble()){
				typeZ.setDoubleBit();
				return typeZ;
			}
			// The bits below add up instead of excluding each other. A literal that is both long
			// and numeric carries the bigint and double bits together, so it passes isDouble()
			// checks such as Sqrt's as well as isBigint() checks such as Left's count argument.
			if(z.isLong())
				typeZ.setBigintBit();
			if(z.isNumeric())
				typeZ.setDoubleBit();
			// A string literal is also marked datetime, so quoted text passes wherever a datetime
			// argument is required, for example DateAdd's first argument or ToChar's first
			// argument.
			if(z.isString()){
				typeZ.setStringBit();
				typeZ.setDatetimeBit();
			}
			return typeZ;
		case Function:
			// Function nodes: each case evaluates the children it needs from left to right, throws
			// on the first mismatch, and returns a new LogicFuncResultType built from a constant.
			// type0, type1, typeY, type2 and type3 are declared in one case and reused by later
			// ones, which Java allows because a switch body is a single scope. Deleting or moving
			// the declaring case would break compilation of the cases that follow it.
			switch(logicFuncObj.nodesArray.get(root).op){
			// The function form of Pow requires two double-typed arguments and always returns the
			// constant-16 type, unlike the Pow operator further down, which tries the bigint rule
			// first.
			case Pow:
				LogicFuncResultType type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isDouble()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				LogicFuncResultType type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isDouble()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(16);
			case Abs:
				// Abs keeps the argument's kind. The bigint test comes first, so a literal such as
				// 5 that carries both bits gets the constant-8 type, and a double-only argument
				// gets the constant-16 type.
				LogicFuncResultType typeY = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(typeY.isBigint()){
					return new LogicFuncResultType(8);
				}else if(typeY.isDouble()){
					return new LogicFuncResultType(16);
				}else{
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
			// Log, Log10, Sqrt and the eight trigonometric cases below share one pattern: a single
			// argument that must pass isDouble(), and the constant-16 result. Children after the
			// first are never read.
			case Log:
				typeY = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(typeY.isDouble()){
					return new LogicFuncResultType(16);
				}else{
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
			case Log10:			
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isDouble()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(16);
			case Sqrt:
				typeY = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(typeY.isDouble()){
					return new LogicFuncResultType(16);
				}else{
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
			case Sin:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isDouble()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(16);
			case Cos:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isDouble()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(16);
			case Tan:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isDouble()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(16);
			case Cot:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isDouble()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(16);
			case ArcSin:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isDouble()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(16);
			case ArcCos:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isDouble()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(16);
			case ArcTan:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isDouble()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(16);
			case ArcCot:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isDouble()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(16);
			case Length:
				// Length types only its first child, which must be a string, and returns the
				// constant-8 type; extra children are not examined.
				typeY = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(typeY.isString()){
					return new LogicFuncResultType(8);
				}else{
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());
				}
			case Left:
				// Left, Right and Repeat take a string followed by a bigint-typed count. An
				// integer literal passes the count check only if parsing marked it long; a literal
				// declared double fails.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());
				}
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isBigint()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());
				}
				return new LogicFuncResultType(1);
			case Right:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());
				}
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isBigint()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());
				}
				return new LogicFuncResultType(1);
			case Repeat:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());
				}
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isBigint()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());
				}
				return new LogicFuncResultType(1);
			case SubString:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());
				}
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isBigint()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());
				}
				// The third SubString argument is optional and, when present, must also be bigint.
				// With fewer than two children, reading child 1 fails before this point.
				if(logicFuncObj.nodesArray.get(root).children.size() >= 3){
					LogicFuncResultType type2 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(2), symbolMap);
					if(!type2.isBigint()){
						throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());
					}
				}
				return new LogicFuncResultType(1);
			case Instr:
				// Instr takes two strings, then up to two optional bigint arguments. Each optional
				// one is checked only when the child count reaches its position: three children
				// check index 2 but not index 3.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				if(logicFuncObj.nodesArray.get(root).children.size() >= 3){
					LogicFuncResultType type2 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(2), symbolMap);
					if(!type2.isBigint()){
						throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
					}
				}
				if(logicFuncObj.nodesArray.get(root).children.size() >= 4){
					LogicFuncResultType type3 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(3), symbolMap);
					if(!type3.isBigint()){
						throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
					}
				}
				return new LogicFuncResultType(8);
			case Replace:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				// This type2 is declared at switch scope and reused by later cases such as
				// IsEncoding and the Regexp ones. The type2 variables inside SubString and Instr
				// are separate, block-local ones.
				LogicFuncResultType type2 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(2), symbolMap);
				if(!type2.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(1);
			// The function form of RLike checks two string arguments and returns the constant-2
			// type, the same value the comparison operators return.
			case RLike:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(2);
			case Insert:
				// Insert reads exactly four mandatory children, typed string, bigint, bigint,
				// string. The type3 declared here is reused by later cases such as KeyValue and
				// RegexpInstr.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isBigint()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type2 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(2), symbolMap);
				if(!type2.isBigint()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				LogicFuncResultType type3 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(3), symbolMap);
				if(!type3.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(1);
			case Concat:			
				// Concat accepts any number of children, and every one must pass isString(). With
				// no children the loop is skipped and the constant-1 type is still returned.
				for(int i = 0; i < logicFuncObj.nodesArray.get(root).children.size(); i++){
					LogicFuncResultType typei = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(i), symbolMap);
					if(!typei.isString()){
						throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
					}
				}
				return new LogicFuncResultType(1);
			case CharMatchCount:
				// CharMatchCount types only its first child, which must be a string; any further
				// children are not read.
				typeY = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(typeY.isString()){
					return new LogicFuncResultType(8);
				}else{
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
			case Chr:
				// Chr needs a bigint-typed argument, so a long literal passes but a literal
				// declared double throws.
				typeY = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(typeY.isBigint()){
					return new LogicFuncResultType(1);
				}else{
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
			case IsEncoding:
				// IsEncoding needs three string-typed children and returns the constant-2 type.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type2 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(2), symbolMap);
				if(!type2.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(2);
			case KeyValue:
				// KeyValue needs two strings. Children 2 and 3 are checked only when at least four
				// children exist, so with exactly three children the third is never examined.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				if(logicFuncObj.nodesArray.get(root).children.size() >= 4){
					type2 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(2), symbolMap);
					if(!type2.isString()){
						throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
					}
					type3 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(3), symbolMap);
					if(!type3.isString()){
						throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
					}
				}
				return new LogicFuncResultType(1);
			case Md5:
				typeY = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(typeY.isString()){
					return new LogicFuncResultType(1);
				}else{
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
			case GetIdcardAge:
				// The three GetIdcard cases each take one string argument and differ only in the
				// constant of the type they return: 8, 32 and 1.
				typeY = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(typeY.isString()){
					return new LogicFuncResultType(8);
				}else{
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
			case GetIdcardBirthday:
				typeY = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(typeY.isString()){
					return new LogicFuncResultType(32);
				}else{
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
			case GetIdcardSex:
				typeY = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(typeY.isString()){
					return new LogicFuncResultType(1);
				}else{
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
			// 正则相关	
			case RegexpExtract:
				// RegexpExtract needs string source and pattern arguments. An optional third
				// argument must be bigint and is read only when present.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				if(logicFuncObj.nodesArray.get(root).children.size() >= 3){
					type2 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(2), symbolMap);
					if(!type2.isBigint()){
						throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
					}
				}
				return new LogicFuncResultType(1);
			case RegexpInstr:
				// RegexpInstr allows up to three optional bigint arguments after source and
				// pattern, at indices 2, 3 and 4, each checked only when the child count reaches
				// it.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				if(logicFuncObj.nodesArray.get(root).children.size() >= 3){
					type2 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(2), symbolMap);
					if(!type2.isBigint()){
						throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
					}
				}
				if(logicFuncObj.nodesArray.get(root).children.size() >= 4){
					type3 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(3), symbolMap);
					if(!type3.isBigint()){
						throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
					}
				}
				if(logicFuncObj.nodesArray.get(root).children.size() >= 5){
					LogicFuncResultType type4 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(4), symbolMap);
					if(!type4.isBigint()){
						throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
					}
				}
				return new LogicFuncResultType(8);
			case RegexpReplace:
				// RegexpReplace needs three mandatory strings, then an optional bigint at index 3.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type2 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(2), symbolMap);
				if(!type2.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				if(logicFuncObj.nodesArray.get(root).children.size() >= 4){
					type3 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(3), symbolMap);
					if(!type3.isBigint()){
						throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
					}
				}
				return new LogicFuncResultType(1);
			case RegexpSubstr:
				// RegexpSubstr has the same shape as RegexpInstr without the fifth argument: two
				// strings and up to two optional bigints.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				if(logicFuncObj.nodesArray.get(root).children.size() >= 3){
					type2 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(2), symbolMap);
					if(!type2.isBigint()){
						throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
					}
				}
				if(logicFuncObj.nodesArray.get(root).children.size() >= 4){
					type3 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(3), symbolMap);
					if(!type3.isBigint()){
						throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
					}
				}
				return new LogicFuncResultType(1);
			case RegexpCount:
				// RegexpCount takes two strings and an optional bigint, and returns the constant-8
				// type.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				if(logicFuncObj.nodesArray.get(root).children.size() >= 3){
					type2 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(2), symbolMap);
					if(!type2.isBigint()){
						throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
					}
				}
				return new LogicFuncResultType(8);
			// 字符串相关	
			case SplitPart:
				// SplitPart needs string, string, then a mandatory bigint at index 2, plus an
				// optional bigint at index 3.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type2 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(2), symbolMap);
				if(!type2.isBigint()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				if(logicFuncObj.nodesArray.get(root).children.size() >= 4){
					type3 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(3), symbolMap);
					if(!type3.isBigint()){
						throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
					}
				}
				return new LogicFuncResultType(1);
			case ToChar:
				// ToChar's first argument must pass isDatetime(). Because string literals carry
				// the datetime bit, a quoted literal passes here as well as a datetime symbol.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isDatetime()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(1);
			case Trim:
				// Trim and Reverse each type only their first child, which must be a string, and
				// return the constant-1 type.
				typeY = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(typeY.isString()){
					return new LogicFuncResultType(1);
				}else{
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
			case Reverse:
				typeY = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(typeY.isString()){
					return new LogicFuncResultType(1);
				}else{
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
			case Lower:
			case ToLower:
				// ToLower shares this branch with Lower, and ToUpper below shares its branch with
				// Upper, so aliases need no separate checks.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(1);
			case Upper:
			case ToUpper:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(1);
			// 数学函数	
			case Ceil:
				// Ceil and Floor take a double-typed argument but return the constant-8 type,
				// while Round and Trunc below return the constant-16 type.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isDouble()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(8);
			case Floor:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isDouble()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(8);
			case Round:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isDouble()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				// Round's optional second argument, read only when at least two children exist,
				// must be bigint-typed; Trunc applies the same rule.
				if(logicFuncObj.nodesArray.get(root).children.size() >= 2){
					type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
					if(!type1.isBigint()){
						throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
					}
				}
				return new LogicFuncResultType(16);	
			case Trunc:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isDouble()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				if(logicFuncObj.nodesArray.get(root).children.size() >= 2){
					type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
					if(!type1.isBigint()){
						throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
					}
				}
				return new LogicFuncResultType(16);	
			// 逻辑函数	
			case IsNull:
				// IsNull reads no children, so any argument, including a null literal, is
				// accepted.
				return new LogicFuncResultType(2);
			case IsDate:
				// IsDate needs two string-typed children and returns the constant-2 type.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(2);
			// Like函数	
			case Like:
				// The function form of Like applies the same two-string check as the Like operator
				// and returns the same constant.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(2);
			// 类型转换函数		
			case Cast:
				// Cast never computes its first child's type. It reads child 1 directly as a
				// literal node and switches on the text, so child 1 must be a literal: a child-1
				// literal "BIGINT" lowercases to "bigint" and yields the constant-8 type.
				int node = (int)logicFuncObj.nodesArray.get(root).children.get(1);
				LogicFuncLiteral x1 = logicFuncObj.nodesArray.get(node).literal;
				// isString() here is the literal's own test, not a result-type bit, so the target
				// type must be written as text.
				if(!x1.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				String toTypeStr = x1.stringValueNoCheck().toLowerCase();
				// "long", "bigint" and "int" share one result. Any name not listed here, such as
				// "datetime", reaches the final branch and throws.
				if(toTypeStr.equals("long") || toTypeStr.equals("bigint") || toTypeStr.equals("int")){
					return new LogicFuncResultType(8);
				}else if(toTypeStr.equals("double")){
					return new LogicFuncResultType(16);
				}else if(toTypeStr.equals("string")){
					return new LogicFuncResultType(1);
				}else{
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
			// DateTime 类函数
			case DateAdd:
				// DateAdd needs a datetime-typed value, a bigint amount and a string third
				// argument. It returns the constant-32 type, the same one GetDate, FromUnixTime
				// and ToDate return.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isDatetime()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isBigint()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type2 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(2), symbolMap);
				if(!type2.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(32);
			case DateDiff:
				// DateDiff needs two datetime-typed values and a string third argument, and
				// returns the constant-8 type.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isDatetime()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isDatetime()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type2 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(2), symbolMap);
				if(!type2.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(8);
			case DatePart:
				// DatePart and DateTrunc take a datetime and a string, returning the constant-8
				// and constant-32 types respectively.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isDatetime()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(8);
			case DateTrunc:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isDatetime()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(32);
			case FromUnixTime:
				// FromUnixTime needs a bigint-typed argument; a literal declared double throws.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isBigint()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(32);
			case LastDay:
				// LastDay needs one datetime-typed argument, which a string literal satisfies
				// through its datetime bit.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isDatetime()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(32);
			case GetDate:
				// GetDate, UniqueId and UuId read no children, so any arguments given to them are
				// not type-checked.
				return new LogicFuncResultType(32);
			case UniqueId:
				return new LogicFuncResultType(1);
			case UuId:
				return new LogicFuncResultType(1);
			case ToDate:
				// ToDate needs two string-typed arguments and returns the same constant-32 type as
				// the other datetime producers.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(32);
			case UnixTimeStamp:
				// UnixTimeStamp, WeekDay and WeekOfYear each take one datetime-typed argument and
				// return the constant-8 type.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isDatetime()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(8);
			case WeekDay:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isDatetime()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(8);
			case WeekOfYear:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isDatetime()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(8);
			// CaseWhen 类函数
			case CaseWhen1:
			case Decode:
				// CaseWhen1 and Decode share one layout: child 0 first, then match/result pairs,
				// then an optional default. Only result children are typed. Child 0 and the match
				// values at odd indices are never visited, so their types do not affect the
				// outcome.
				int size = logicFuncObj.nodesArray.get(root).children.size();
				// typeRet starts as a default-constructed type, the same form a null literal
				// yields, and each result child is folded into it in order through
				// getCaseWhenResultType.
				LogicFuncResultType typeRet = new LogicFuncResultType();
				// An even count means a default is present. For size 4 the loop runs once with i =
				// 1, reading child 2; then child 3, the default, is folded in.
				if(size % 2 == 0){
					for(int i = 1; i < size - 1; i += 2){
						typeZ = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(i+1), symbolMap);
						typeRet = getCaseWhenResultType(typeRet, typeZ);
					}
					typeZ = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(size-1), symbolMap);
					typeRet = getCaseWhenResultType(typeRet, typeZ);
				}else{
					// With an odd count there is no default. For size 5, i takes 1 and 3, reading
					// result children 2 and 4; the loop bound size keeps i + 1 within range.
					for(int i = 1; i < size; i += 2){
						typeZ = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(i+1), symbolMap);
						typeRet = getCaseWhenResultType(typeRet, typeZ);
					}
				}
				return typeRet;
			case CaseWhen2:
				// CaseWhen2 children alternate condition and result, starting at index 0. An odd
				// count means a trailing else. For size 5, i takes 0 and 2, checking conditions 0
				// and 2 and folding results 1 and 3, then folds child 4.
				size = logicFuncObj.nodesArray.get(root).children.size();
				typeRet = new LogicFuncResultType();
				if(size % 2 > 0){
					for(int i = 0; i < size - 1; i += 2){
						typeZ = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(i), symbolMap);
						// Each condition must pass isBoolean() before its result is typed, so a
						// non-boolean condition throws even if its result would merge.
						if(!typeZ.isBoolean())
							throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
						typeZ = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(i+1), symbolMap);
						typeRet = getCaseWhenResultType(typeRet, typeZ);
					}
					typeZ = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(size-1), symbolMap);
					typeRet = getCaseWhenResultType(typeRet, typeZ);
				}else{
					// An even count has no else: for size 4, i takes 0 and 2, covering both
					// condition/result pairs.
					for(int i = 0; i < size; i += 2){
						typeZ = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(i), symbolMap);
						if(!typeZ.isBoolean())
							throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
						typeZ = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(i+1), symbolMap);
						typeRet = getCaseWhenResultType(typeRet, typeZ);
					}
				}
				return typeRet;
			case LengthB:
				// LengthB needs one string-typed argument and returns the constant-8 type, like
				// Length.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(8);
			case Conv:
				// Conv needs a string followed by two bigint-typed arguments and returns the
				// constant-1 type.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isString()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isBigint()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type2 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(2), symbolMap);
				if(!type2.isBigint()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(1);
			case Cosh:
				// Cosh, Sinh, Tanh, Exp and Ln follow the single-double-argument pattern and
				// return the constant-16 type.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isDouble()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(16);
			case Sinh:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isDouble()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(16);
			case Tanh:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isDouble()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(16);
			case Exp:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isDouble()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(16);
			case Rand:
				// Rand requires one bigint-typed argument, such as a long literal, and returns the
				// constant-16 type; it reads child 0, so it cannot be called without arguments.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isBigint()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(16);
			case Ln:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isDouble()){
					throw new Exception(funcErrMsg + " for func " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(16);
			default:
				// Any function op not handled above throws with the op's name, so a new function
				// needs its own case here before it can be typed.
				throw new Exception("Bad expression: function-" + logicFuncObj.nodesArray.get(root).op.name()
						+ " not supportted in java");
			}
		// 操作符 case
		case Operator:
			// Operator nodes: typeX and typeY are declared in Add, and type0 and type1 in Div;
			// later cases reuse them. They are separate from the same-named variables in the
			// function switch, which is a different block.
			switch(logicFuncObj.nodesArray.get(root).op){
			case Add:
				LogicFuncResultType typeX = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				LogicFuncResultType typeY = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				// The bigint rule is tried first. Two long numeric literals carry both bits and
				// give the constant-8 type, while a bigint-only operand next to a double-only one
				// matches neither rule and throws.
				if(typeX.isBigint() && typeY.isBigint())
					return new LogicFuncResultType(8);
				else if(typeX.isDouble() && typeY.isDouble())
					return new LogicFuncResultType(16);
				else
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());
			case Sub:
				typeX = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				typeY = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(typeX.isBigint() && typeY.isBigint())
					return new LogicFuncResultType(8);
				else if(typeX.isDouble() && typeY.isDouble())
					return new LogicFuncResultType(16);
				else
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());
			case Mul:
				typeX = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				typeY = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(typeX.isBigint() && typeY.isBigint())
					return new LogicFuncResultType(8);
				else if(typeX.isDouble() && typeY.isDouble())
					return new LogicFuncResultType(16);
				else
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());
			case Div:
				// Div needs both operands double-typed and always returns the constant-16 type, so
				// unlike Add it never gives the bigint result. The left operand is checked before
				// the right one is evaluated.
				LogicFuncResultType type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isDouble()){
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				LogicFuncResultType type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isDouble()){
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(16);
			case Modulo:
				typeX = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				typeY = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(typeX.isBigint() && typeY.isBigint())
					return new LogicFuncResultType(8);
				else if(typeX.isDouble() && typeY.isDouble())
					return new LogicFuncResultType(16);
				else
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());
			// Unlike the Pow function case, the Pow operator uses Add's bigint-first rule, so two
			// long literals give the constant-8 type.
			case Pow:
				typeX = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				typeY = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(typeX.isBigint() && typeY.isBigint())
					return new LogicFuncResultType(8);
				else if(typeX.isDouble() && typeY.isDouble())
					return new LogicFuncResultType(16);
				else
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());
			// 比较运算符	
			case Equal:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				// Equal and NotEqual accept four same-kind pairs. Mixed pairs throw, for example a
				// bigint-only symbol against a double-only one. Two string literals pass through
				// the string test.
				if((type0.isBoolean() && type1.isBoolean()) ||
				   (type0.isBigint() && type1.isBigint()) ||
				   (type0.isDouble() && type1.isDouble()) ||
				   (type0.isString() && type1.isString()))
					return new LogicFuncResultType(2);
				else
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());
			case NotEqual:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if((type0.isBoolean() && type1.isBoolean()) ||
				   (type0.isBigint() && type1.isBigint()) ||
				   (type0.isDouble() && type1.isDouble()) ||
				   (type0.isString() && type1.isString()))
					return new LogicFuncResultType(2);
				else
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());
			case LessThan:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				// The ordering comparisons accept only double or string pairs. A bigint-only
				// operand without the double bit throws, while long numeric literals pass because
				// they also carry the double bit.
				if((type0.isDouble() && type1.isDouble()) ||
				   (type0.isString() && type1.isString()))
					return new LogicFuncResultType(2);
				else
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());
			case LessOrEqual:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if((type0.isDouble() && type1.isDouble()) ||
				   (type0.isString() && type1.isString()))
					return new LogicFuncResultType(2);
				else
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());
			case GreaterThan:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if((type0.isDouble() && type1.isDouble()) ||
				   (type0.isString() && type1.isString()))
					return new LogicFuncResultType(2);
				else
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());
			case GreaterOrEqual:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if((type0.isDouble() && type1.isDouble()) ||
				   (type0.isString() && type1.isString()))
					return new LogicFuncResultType(2);
				else
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());
			// 逻辑运算符	
			case Not:
				// Not requires a boolean operand and returns a new constant-2 type, not the
				// operand's own object.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(type0.isBoolean())
					return new LogicFuncResultType(2);
				else
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());
			case And:
				// And and Or check the left operand before evaluating the right one, so an error
				// on the left is reported even if the right side is also wrong.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isBoolean())
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isBoolean())
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());
				return new LogicFuncResultType(2);
			case Or:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isBoolean())
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isBoolean())
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());
				return new LogicFuncResultType(2);
			// 位运算	
			case BitAnd:
				// Bitwise and shift operators need bigint-typed operands on both sides; a
				// double-only value throws, and the result is always the constant-8 type.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isBigint())
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isBigint())
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());
				return new LogicFuncResultType(8);
			case BitOr:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isBigint())
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isBigint())
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());
				return new LogicFuncResultType(8);
			case ShiftLeft:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isBigint())
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isBigint())
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());
				return new LogicFuncResultType(8);
			case ShiftRight:
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isBigint())
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isBigint())
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());
				return new LogicFuncResultType(8);
			case SignPositive:
				// The sign operators return the child's own type object instead of a new one. For
				// a symbol operand that is the map's stored instance, and a literal carrying both
				// bits keeps both.
				typeY = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(typeY.isBigint()){
					return typeY;
				}else if(typeY.isDouble()){
					return typeY;
				}else{
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());					
				}	
			case SignNegative:
				typeY = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(typeY.isBigint()){
					return typeY;
				}else if(typeY.isDouble()){
					return typeY;
				}else{
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());					
				}	
			// In 运算符
			case In:
				// The first child fixes the kind for In: if it passes isDouble(), every list item
				// must be double; otherwise, if it is a string, every item must be a string. The
				// double test runs first. With only one child the loop does nothing and the
				// constant-2 type is returned.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(type0.isDouble()){
					for(int i = 1; i < logicFuncObj.nodesArray.get(root).children.size(); i++){
						LogicFuncResultType typei = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(i), symbolMap);
						if(!typei.isDouble())
							throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());					
					}
				}else if(type0.isString()){
					for(int i = 1; i < logicFuncObj.nodesArray.get(root).children.size(); i++){
						LogicFuncResultType typei = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(i), symbolMap);
						if(!typei.isString())
							throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());					
					}
				}else{
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(2);
			// 正则 运算符	
			case RLike:
				// The RLike operator applies the same two-string check as the RLike function case.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isString()){
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isString()){
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(2);
			// Like 运算符	
			case Like:
				// The Like operator checks both operands as strings and returns the constant-2
				// type.
				type0 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
				if(!type0.isString()){
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				type1 = getResultType(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
				if(!type1.isString()){
					throw new Exception(funcErrMsg + " for operator " + logicFuncObj.nodesArray.get(root).op.name());					
				}
				return new LogicFuncResultType(2);
			case Is:
				// Is and IsNot read no children, so any operands, including null literals, give
				// the constant-2 type.
				return new LogicFuncResultType(2);
			case IsNot:
				return new LogicFuncResultType(2);
			default:
				// Operators not listed throw with the op name, in the same way as unsupported
				// functions.
				throw new Exception("Bad expression: operator-" + logicFuncObj.nodesArray.get(root).op.name()
						+ "  not supportted");
			}
		}
		// Reached only for a node type that none of the outer cases handles, since every handled
		// case returns or throws. Such a node gets a default-constructed type instead of an
		// exception.
		return new LogicFuncResultType();
		
	}
}
