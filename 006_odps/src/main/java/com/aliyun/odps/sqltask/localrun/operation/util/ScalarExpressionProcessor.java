/*
 * Translates a plan's scalar expression tree into the body of a Java script, compiles it with
 * Janino's ScriptEvaluator, and runs it against one input row per dataset. The calls must come in
 * the order generateCode, buildCode, evaluate. generateCode walks the tree through the recursive
 * codeGen methods, and each case returns a Java expression string. Along the way each case records
 * the classes it needs in importedClasses and the helper declarations and array fills it needs in
 * initCode. The script is then the sorted imports, the init statements in the order they were
 * added, and a return of the root expression.
 */
package com.aliyun.odps.sqltask.localrun.operation.util;

import alsario.odps.TypeInfoProtos;
import alsario.odps.pot.Expression;

import com.aliyun.odps.compiler.function.NotAllNull;
import com.aliyun.odps.compiler.function.VarArgs;
import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.type.TypeInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.IScriptEvaluator;
import org.codehaus.janino.ScriptEvaluator;

public class ScalarExpressionProcessor {
    /**
     * Shared by every instance; generation errors are logged here before the code throws or gives
     * back null.
     */
    public static Logger logger = ConsoleLogger.createLogger();
    private static String lineSeparator = System.getProperty("line.separator");
    /**
     * A TreeSet, so each import is printed once and in sorted order, however many sub-expressions
     * ask for the same class.
     */
    private Set<String> importedClasses = new TreeSet<>();
    /**
     * Statements emitted before the return, in insertion order. A declaration has to be added
     * before any statement that uses it, and callers get this by generating argument code (which
     * adds its own init code) before they add their own statement.
     */
    private List<String> initCode = new ArrayList<>();
    /**
     * Root of the tree that generateCode translates.
     */
    private Expression.ScalarExpression scalarExp;
    /**
     * Java expression text for the root; set by generateCode and printed after "return".
     */
    private String expressionCode;
    /**
     * Full script text; stays null until generateCode runs, and buildCode checks for that.
     */
    private String generatedCode;
    /**
     * Created and compiled by buildCode; evaluate calls it, so evaluate must come after a
     * successful buildCode.
     */
    private IScriptEvaluator scriptEval;
    /**
     * One entry per input row; whether there is exactly one decides if the script parameter is a
     * single DataRow or a DataRow array.
     */
    private DataSetMeta[] dataSetMeta;
    /**
     * Maps every column of every dataset to its type, filled in the constructor.
     */
    private Map<ColumnMeta, TypeInfo> nameToType = new HashMap<>();
    /**
     * Maps a column to the position of its dataset in dataSetMeta, which becomes the params[]
     * index in generated code. A column equal to one in an earlier dataset overwrites it, so the
     * last dataset wins.
     */
    private Map<ColumnMeta, Integer> nameToIndex = new HashMap<>();
    /**
     * Hands out fresh array names and writes constant and struct-type declarations into initCode.
     */
    private DataVariableManager variableManager = new DataVariableManager();

    /**
     * Fills both maps from all datasets before any code generation, because reference generation
     * reads them.
     */
    public ScalarExpressionProcessor(Expression.ScalarExpression scalarExp, DataSetMeta... dataSetMeta) {
        this.scalarExp = scalarExp;
        this.dataSetMeta = dataSetMeta;
        for (int i = 0; i < dataSetMeta.length; i++) {
            // A copy of i is needed because the lambda can only capture an effectively final
            // local.
            int curIdx = i;
            dataSetMeta[i].columnMeta.forEach(col -> {
                nameToType.put(col, col.typeInfo);
                nameToIndex.put(col, curIdx);
            });
        }
    }

    /**
     * Must run before buildCode. The two fixed imports cover the DataRow parameter and java.util.
     * codeGen runs before the print loops because it is what fills importedClasses and initCode.
     * For example, with one dataset a column t.a gives a script ending in: return
     * (T)(param.getData("t", "a")); where T is the Java type LocalRunUtils gives for the column.
     */
    public String generateCode() {
        importedClasses.add("com.aliyun.odps.sqltask.dependency.localrun.model.DataRow");
        importedClasses.add("java.util.*");
        // Generating first is required: the imports and init code printed below only exist after
        // this walk.
        expressionCode = codeGen(scalarExp);
        StringWriter codeOutput = new StringWriter();
        PrintWriter out = new PrintWriter(codeOutput);
        for (String ipt : importedClasses) {
            out.println("import " + ipt + ";");
        }
        for (String crtObj : initCode) {
            out.println(crtObj);
        }
        // Each println uses the platform line separator, so the script's line endings follow the
        // host.
        out.println("return " + expressionCode + ";");
        // Closing the PrintWriter flushes it into the StringWriter before toString reads the text.
        out.close();
        this.generatedCode = codeOutput.toString();
        return generatedCode;
    }

    /**
     * The parameter names declared here, param or params, must match the names codeGen wrote into
     * column references. The return type is Object, so whatever boxed value the expression
     * produces comes back unchanged. If generateCode was never called, the method logs and returns
     * without compiling anything. A compile error is logged with the full script and rethrown
     * unchecked.
     */
    public void buildCode() {
        scriptEval = new ScriptEvaluator();
        // A single dataset gets a single DataRow parameter; two or more get one DataRow[] whose
        // indexes follow dataSetMeta.
        if (dataSetMeta.length == 1) {
            scriptEval.setParameters(new String[]{"param"}, new Class[]{DataRow.class});
        } else {
            scriptEval.setParameters(new String[]{"params"}, new Class[]{DataRow[].class});
        }
        scriptEval.setReturnType(Object.class);
        if (generatedCode == null) {
            logger.logError("Failed to generate code for scalar expression: " + scalarExp);
            return;
        }
        try {
            // Compiles the script text; the parameters and return type must be set before this
            // call.
            scriptEval.cook(generatedCode);
        } catch (CompileException e) {
            logger.logError("Failed to cook code for scalar expression: " + scalarExp);
            logger.logError("Generated code: " + generatedCode);
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes exactly one row per dataset, in dataSetMeta order; any other count throws
     * IllegalArgumentException. An exception thrown inside the script arrives as
     * InvocationTargetException and is rethrown as a RuntimeException that carries only the inner
     * exception's message.
     */
    public Object evaluate(DataRow... row) {
        try {
            if (row.length != dataSetMeta.length) {
                throw new IllegalArgumentException(
                        "There are " + dataSetMeta.length + " meta data, but " + row.length + " input rows for evaluation.");
            }
            if (dataSetMeta.length == 1) {
                // With one dataset the row itself is the script's only argument, param.
                return scriptEval.evaluate(new Object[]{row[0]});
            } else {
                // The whole DataRow[] is passed as the one argument params, matching the
                // DataRow[].class declared in buildCode.
                return scriptEval.evaluate(new Object[]{row});
            }
        } catch (InvocationTargetException e) {
            logger.logError("Failed to evaluate row: " + Arrays.toString(row));
            e.printStackTrace();
            throw new RuntimeException(e.getTargetException().getMessage());
        }
    }

    /**
     * Looks up the dataset position with a key built from from and name, so a match depends on
     * ColumnMeta equality over those values. A column with no entry gives null, and unboxing that
     * null to int throws NullPointerException.
     */
    private int getParamIndex(String from, String name) {
        return nameToIndex.get(new ColumnMeta(from, name));
    }

    /**
     * Linear scan in dataset order that returns the first column whose from and colName both
     * match, or null when none does. For a column present in more than one dataset this takes the
     * type from the first one, while nameToIndex holds the last one.
     */
    private TypeInfo getParamType(String from, String name) {
        for (int i = 0; i < dataSetMeta.length; i++) {
            for (ColumnMeta columnMeta : dataSetMeta[i].columnMeta) {
                if (columnMeta.from.equals(from) && columnMeta.colName.equals(name)) {
                    return columnMeta.typeInfo;
                }
            }
        }
        return null;
    }

    /**
     * An expression holds a function call, a column reference, a constant or a NULL, checked in
     * that order. Anything else is logged and gives back null.
     */
    private String codeGen(Expression.ScalarExpression scalarExpression) {
        String codeBody = null;
        if (scalarExpression.hasFunction()) {
            // The struct constructors need the enclosing expression's own type info, so they get
            // the whole expression. Every other function gets only the result type.
            if (isFunctionWithParentExp(scalarExpression.getFunction().getFunction().getName())) {
                codeBody = codeGen(scalarExpression.getFunction(), scalarExpression);
            } else {
                codeBody = codeGen(scalarExpression.getFunction(), scalarExpression.getTypeInfo());
            }
            String name = scalarExpression.getFunction().getFunction().getName();
            // && binds tighter than ||, so the cast applies to a call that is both non-builtin and
            // not a UDT, or to any FIELD or INDEX call. A UDT call is not cast.
            if (!scalarExpression.getFunction().getIsBuiltin() && !isUdtFunc(scalarExpression.getFunction())
                    || name.equals("FIELD") || name.equals("INDEX")) {
                // a UDF's value, a struct's field or an array's element keeps the type the plan gives it
                codeBody = String.format("((%s) %s)", LocalRunUtils.getJavaType(scalarExpression.getTypeInfo()), codeBody);
            }
        } else if (scalarExpression.hasReference()) {
            String from = scalarExpression.getReference().getFrom();
            String colName = scalarExpression.getReference().getName();
            // Resolves the params[] index; with a single dataset it is computed but not used in
            // the generated text.
            int paramIdx = getParamIndex(from, colName);
            TypeInfo type = getParamType(from, colName);
            // The cast type comes from the column's own declared type, so the script gets a typed
            // value out of the untyped getData.
            String typeStr = LocalRunUtils.getJavaType(type);
            // if only one table meta, then it is DataRow param
            if (dataSetMeta.length == 1) {
                // For example, from "t" and colName "a" this emits (T)(param.getData("t", "a")),
                // with T the Java type of the column.
                codeBody = String.format("(%s)(param.getData(\"%s\", \"%s\"))", typeStr, from, colName);
            } else {
                // With two datasets, a column of the second gives (T)(params[1].getData("t",
                // "a")).
                codeBody = String.format("(%s)(params[%d].getData(\"%s\", \"%s\"))", typeStr, paramIdx, from, colName);
            }
        } else if (scalarExpression.hasConstant()) {
            // initCode is passed in so the manager can add declarations for the constant there;
            // the returned text is what the expression uses in its place.
            codeBody = variableManager.processConstant(scalarExpression.getConstant(), initCode);
        } else if (scalarExpression.hasNull()) {
            // SQL NULL becomes the Java literal null.
            codeBody = "null";
        } else {
            logger.logError("scalar expression not know how to process: " + scalarExpression);
        }
        return codeBody;
    }

    /**
     * The family tests run in this order, and the first that matches picks the generator, so a
     * name listed in two families goes to the earlier one. A builtin name no family knows throws
     * IllegalArgumentException. A non-builtin call is a UDT when its UDF_VERSION property says so,
     * and a UDF otherwise. A call with no function set throws IllegalStateException.
     */
    private String codeGen(Expression.ScalarFunction function, TypeInfoProtos.TypeInfo resultType) {
        if (function.hasFunction()) {
            String funcName = function.getFunction().getName();
            if (function.getIsBuiltin()) {
                if (isBuiltInFunction(funcName)) {
                    return codeGenBuiltInFunction(function);
                } else if (isBuiltInLogicalOperator(funcName)) {
                    return codeGenLogicalOperator(function);
                } else if (isBuiltInComparisonOperator(funcName)) {
                    return codeBuiltInComparator(function);
                } else if (isBuiltInStringOperator(funcName)) {
                    return codeBuiltInStringOperator(function);
                } else if (isBuiltInArithmeticOperator(funcName)) {
                    // Only the arithmetic and converter families get resultType, which they need
                    // for DECIMAL precision and scale.
                    return codeBuiltInArithmeticOperator(function, resultType);
                } else if (isBuiltInBitOperator(funcName)) {
                    return codeBuiltInBitOperator(function);
                } else if (isBuitInConverter(funcName)) {
                    return codeBuiltInConverter(function, resultType);
                } else if (isBuiltInDateTimeConverter(funcName)) {
                    return codeBuiltInDateTimeConverter(function);
                } else if (isOtherBuitInFunc(funcName)) {
                    return codeOtherBuiltInFunc(function);
                } else if (isTypeConverterFunc(funcName)) {
                    return codeTypeConverterFunc(function);
                } else if (isHiveBuiltInFunc(funcName)) {
                    return codeHiveBuiltInFunc(function);
                } else if (isBuiltInDateTimeFunc(funcName)) {
                    return codeBuiltInDateTimeFunc(function);
                } else {
                    throw new IllegalArgumentException("unknown function for code gen: " + funcName);
                }
            } else {
                if (isUdtFunc(function)) {
                    return codeGenUdtFunction(function);
                } else {
                    return codeGenUdfFunction(function);
                }
            }
        } else {
            throw new IllegalStateException("ScalarFunction does not have a function: " + function);
        }
    }

    /**
     * These three names are routed by codeGen(ScalarExpression) to the overload that receives the
     * parent expression.
     */
    private boolean isFunctionWithParentExp(String funcName) {
        return funcName.equals("TOSTRUCT") || funcName.equals("STRUCT") || funcName.equals("NAMED_STRUCT");
    }

    /**
     * Each struct constructor first declares a variable for the parent expression's struct type
     * and passes its name as the first argument. TOSTRUCT passes only parameter 0 after it. STRUCT
     * and NAMED_STRUCT pass every parameter, comma-separated, in place of the %s. An unknown name
     * throws IllegalArgumentException.
     */
    private String codeGen(Expression.ScalarFunction function, Expression.ScalarExpression parentExp) {
        importedClasses.add("com.aliyun.odps.sqltask.localrun.function.BuiltInLocalRunFunctions");
        String funcName = function.getFunction().getName();
        switch (funcName) {
            case "TOSTRUCT": {
                TypeInfoProtos.TypeInfo typeInfo = parentExp.getTypeInfo();
                // The type declaration goes into initCode before the call that uses the variable
                // name.
                String typeStrVarName = variableManager.processStructTypeInfo(typeInfo, initCode);
                String param = codeGen(function.getParameters(0));
                return String.format("BuiltInLocalRunFunctions.TOSTRUCT(%s, %s)", typeStrVarName, param);
            }
            case "STRUCT": {
                TypeInfoProtos.TypeInfo typeInfo = parentExp.getTypeInfo();
                String typeStrVarName = variableManager.processStructTypeInfo(typeInfo, initCode);
                // For example, with arguments a and b this yields
                // BuiltInLocalRunFunctions.STRUCT(V, a, b), where V is the variable holding the
                // struct type.
                return functionCallVarLength(function.getParametersList(), "BuiltInLocalRunFunctions.STRUCT(" + typeStrVarName + ", %s)");
            }
            case "NAMED_STRUCT": {
                TypeInfoProtos.TypeInfo typeInfo = parentExp.getTypeInfo();
                String typeStrVarName = variableManager.processStructTypeInfo(typeInfo, initCode);
                return functionCallVarLength(function.getParametersList(), "BuiltInLocalRunFunctions.NAMED_STRUCT(" + typeStrVarName + ", %s)");
            }
            default:
                throw new IllegalArgumentException("unknown function with parent expression: " + funcName);
        }
    }

    /**
     * Reads only the first UDF_VERSION property. It answers true only when that property exists
     * and its value starts with "UDT", so a call without the property counts as a UDF.
     */
    private boolean isUdtFunc(Expression.ScalarFunction function) {
        Optional<Expression.ScalarFunction.Properties> prop = function.getPropertiesList().stream()
                                                                      .filter(p -> p.getKey().equals("UDF_VERSION"))
                                                                      .findFirst();
        if (prop.isPresent() && prop.get().getValue().startsWith("UDT")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The argument list is built twice: once as an Object array in init code, and once as separate
     * code strings, which LocalUDTUtil fills into a pattern derived from the function together
     * with its project.
     */
    private String codeGenUdtFunction(Expression.ScalarFunction function) {
        importedClasses.add("com.aliyun.odps.sqltask.localrun.operation.util.LocalUDTUtil");
        // Declares an init-code Object array under a fresh name that holds every argument,
        // evaluated in order.
        addInitCode(getMultiParamArray(function.getParametersList(), variableManager.allocateArrayName()));
        List<Expression.ScalarExpression> parameters = function.getParametersList();
        String[] params = new String[parameters.size()];
        for (int i = 0; i < parameters.size(); i++) {
            // Each argument is translated on its own, in parameter order, so params[i] matches
            // parameter i.
            params[i] = codeGen(parameters.get(i));
        }
        String pattern = LocalUDTUtil.genPattern2(function);
        return LocalUDTUtil.genCode(pattern, params, function.getFunction().getProject());
    }

    /**
     * Declares four init statements that share one name N: the argument values, NTypes, NFiles and
     * NMain. The call passes them with the project name as a quoted string, for example
     * LocalUDFUtil.udf(N, NTypes, NFiles, NMain, "p"). The argument array is generated first, so
     * any init code its arguments need comes before it.
     */
    private String codeGenUdfFunction(Expression.ScalarFunction function) {
        importedClasses.add("com.aliyun.odps.sqltask.localrun.operation.util.LocalUDFUtil");
        // A fresh array name per UDF call keeps several UDF calls in one script from declaring the
        // same array, or the same types, files and main class of another UDF.
        String arrayName = variableManager.allocateArrayName();
        addInitCode(getMultiParamArray(function.getParametersList(), arrayName));
        addInitCode(LocalUDFUtil.getParamTypes(function.getParametersList(), arrayName + "Types"));
        addInitCode(LocalUDFUtil.getFiles(function, arrayName + "Files"));
        addInitCode(LocalUDFUtil.getMainClass(function, arrayName + "Main"));
        return String.format("LocalUDFUtil.udf(%s, %sTypes, %sFiles, %sMain, \"%s\")", arrayName, arrayName,
            arrayName, arrayName, function.getFunction().getProject());
    }

    /**
     * Static helpers are called on the class BuiltInFunctions, and instance helpers on a
     * builtInFunctions variable declared in init code. Names with no case here are logged and give
     * back null. The switch has to stay in step with isBuiltInFunction, which decides which names
     * reach it.
     */
    private String codeGenBuiltInFunction(Expression.ScalarFunction function) {
        importedClasses.add("com.aliyun.odps.compiler.function.builtin.odps.BuiltInFunctions");
        importedClasses.add("com.aliyun.odps.compiler.function.builtin.odps.OdpsBuiltInFunctions");
        importedClasses.add("com.aliyun.odps.sqltask.localrun.operation.util.LocalRunFunctionContext");
        // Declaration and initialize go in as a pair on the first builtin; addInitCode drops
        // identical text, so later builtins reuse the same variable.
        addInitCode("OdpsBuiltInFunctions builtInFunctions = new OdpsBuiltInFunctions();");
        addInitCode("builtInFunctions.initialize(new LocalRunFunctionContext());");
        String funcName = function.getFunction().getName();
        switch (funcName) {
            case "ISNULL": {
                String param = codeGen(function.getParameters(0));
                return String.format("BuiltInFunctions.ISNULL(%s)", param);
            }
            case "ISNOTNULL": {
                String param = codeGen(function.getParameters(0));
                return String.format("BuiltInFunctions.ISNOTNULL(%s)", param);
            }
            // Every parameter is passed, in order, to the instance IN.
            case "IN": {
                return functionCallVarLength("builtInFunctions.IN", function.getParametersList());
            }
            case "RAND": {
                // RAND takes no argument or one, and the one-argument form passes parameter 0
                // only.
                if (function.getParametersCount() == 0) {
                    return "BuiltInFunctions.RAND()";
                } else {
                    String param = codeGen(function.getParameters(0));
                    return String.format("BuiltInFunctions.RAND(%s)", param);
                }
            }
            // Argument 0 is cast to Boolean. Key -1 casts the whole call to the Java type of the
            // function signature's parameter 1. For example, IF(c, x, y) becomes
            // (T)builtInFunctions.IF(((Boolean)c), x, y).
            case "IF": {
                Map<Integer, String> enforcedTypes = new HashMap<>();
                enforcedTypes.put(0, "Boolean");
                String retType = LocalRunUtils.getJavaType(function.getFunction().getParameterTypeInfos(1));
                enforcedTypes.put(-1, retType);
                return functionCallVarLength("builtInFunctions.IF", function.getParametersList(), enforcedTypes);
            }
            // Every argument goes into a fresh init-code array that is passed to invoke with a
            // null first argument. The result is cast to the Java type of argument 1's expression
            // type, which comes from the argument expression, not from the signature as in IF.
            case "WHEN": {
                addInitCode("BuiltInFunctions.WHEN when = new BuiltInFunctions.WHEN();");
                String arrayName = variableManager.allocateArrayName();
                // The type is read before the array statement is generated; neither one depends on
                // the other.
                String retType = getParameterType(function, 1);
                addInitCode(getMultiParamArray(function.getParametersList(), arrayName));
                return "(" + retType + ")when.invoke(null, " + arrayName + ")";
            }
            case "DECODE": {
                // As WHEN, the result cast to the Java type of parameter 2, the first result.
                addInitCode("BuiltInFunctions.DECODE decode = new BuiltInFunctions.DECODE();");
                String arrayName = variableManager.allocateArrayName();
                addInitCode(getMultiParamArray(function.getParametersList(), arrayName));
                return "(" + getParameterType(function, 2) + ")decode.invoke(null, " + arrayName + ")";
            }
            case "UNIFORM": {
                // UNIFORM is called statically with parameter 0 only.
                return codeGenUnaryFunction(function, "BuiltInFunctions.%s(%s)");
            }
            case "UUID": {
                // UUID takes no arguments and is called on the instance.
                return String
                        .format("builtInFunctions.%s()", funcName);
            }
            case "SINH":
            case "COSH":
            case "TANH":
            case "ABS":
            case "COS":
            case "COT":
            case "EXP":
            case "FLOOR":
            case "SIN":
            case "TAN":
            case "ACOS":
            case "ASIN":
            case "ATAN":
            case "CEIL":
            case "LN":
            case "LOG":
            case "LOG2":
            case "LOG10":
            case "BIN":
            case "HEX":
            case "UNHEX":
            case "RADIANS":
            case "DEGREES":
            case "SIGN":
            case "FACTORIAL":
            case "CBRT":
            case "CHR":
            case "LENGTH":
            case "LENGTHB":
            case "MD5":
            case "TO_CHAR":
            case "TRIM":
            case "LTRIM":
            case "RTRIM":
            case "REVERSE":
            case "ASCII":
            case "GET_IDCARD_AGE":
            case "GET_IDCARD_BIRTHDAY":
            case "GET_IDCARD_SEX":
            case "MAP_KEYS":
            case "MAP_VALUES":
            case "SIZE":
            case "SORT_ARRAY":
                // The template's first %s receives the function name and the second its only
                // argument, so ABS(x) becomes builtInFunctions.ABS(x).
                return codeGenUnaryFunction(function, "builtInFunctions.%s(%s)");
            case "POW":
            case "SHIFTLEFT":
            case "SHIFTRIGHT":
            case "SHIFTRIGHTUNSIGNED":
            case "CHAR_MATCHCOUNT":
            case "PARSE_URL":
            case "REPEAT":
            case "ARRAY_CONTAINS":
            case "FIND_IN_SET":
                // Uses parameters 0 and 1 only; POW(a, b) becomes builtInFunctions.POW(a,b).
                return codeGenBinaryFunction(function, "builtInFunctions.%s(%s,%s)");
            case "LOCATE":
                // The variable-length form passes every parameter in order, so optional trailing
                // arguments are kept.
                return functionCallVarLength("builtInFunctions.LOCATE", function.getParametersList());
            case "INSTR":
                return functionCallVarLength("builtInFunctions.INSTR", function.getParametersList());
            case "KEYVALUE":
                return functionCallVarLength("builtInFunctions.KEYVALUE", function.getParametersList());
            case "ORDINAL":
                return functionCallVarLength("builtInFunctions.ORDINAL", function.getParametersList());
            case "STR_TO_MAP":
                return functionCallVarLength("builtInFunctions.STR_TO_MAP", function.getParametersList());
            case "GREATEST":
                return functionCallVarLength("builtInFunctions.GREATEST", function.getParametersList());
            case "LEAST":
                return functionCallVarLength("builtInFunctions.LEAST", function.getParametersList());
            case "NVL":
            case "COALESCE": {
                // As for IF, key -1 casts the generic call to its arguments' declared type.
                Map<Integer, String> enforcedTypes = new HashMap<>();
                // Only key -1 is set, so no argument is cast. The result type comes from the
                // signature's parameter 0.
                enforcedTypes.put(-1, LocalRunUtils.getJavaType(function.getFunction().getParameterTypeInfos(0)));
                return functionCallVarLength("builtInFunctions." + funcName, function.getParametersList(), enforcedTypes);
            }
            case "TRUNC":
                return functionCallVarLength("builtInFunctions.TRUNC", function.getParametersList());
            case "ROUND":
                return functionCallVarLength("builtInFunctions.ROUND", function.getParametersList());
            case "CONV":
                return functionCallVarLength("builtInFunctions.CONV", function.getParametersList());
            case "BROUND":
                return functionCallVarLength("builtInFunctions.BROUND", function.getParametersList());
            case "SUBSTRING_INDEX":
                return functionCallVarLength("builtInFunctions.SUBSTRING_INDEX", function.getParametersList());
            case "TRANSLATE":
                return functionCallVarLength("builtInFunctions.TRANSLATE", function.getParametersList());
            case "SAMPLE":
                // These names are called statically on the class BuiltInFunctions, not on the
                // instance.
                return functionCallVarLength("BuiltInFunctions.SAMPLE", function.getParametersList());
            case "IS_ENCODING":
                return functionCallVarLength("BuiltInFunctions.IS_ENCODING", function.getParametersList());
            case "SPLIT_PART":
                return functionCallVarLength("BuiltInFunctions.SPLIT_PART", function.getParametersList());
            case "LPAD":
                return functionCallVarLength("BuiltInFunctions.LPAD", function.getParametersList());
            case "RPAD":
                return functionCallVarLength("BuiltInFunctions.RPAD", function.getParametersList());
            case "REPLACE":
                return functionCallVarLength("BuiltInFunctions.REPLACE", function.getParametersList());
            case "TOLOWER":
            case "TOUPPER":
                return codeGenUnaryFunction(function, "builtInFunctions.%s(%s)");
            case "SPACE":
                // SPACE is static on BuiltInFunctions, unlike TOLOWER and TOUPPER just above.
                return codeGenUnaryFunction(function, "BuiltInFunctions.%s(%s)");
            case "ONE_OR_ERROR":
                // Binary like the cases above, with a space after the comma in the emitted call.
                return codeGenBinaryFunction(function, "builtInFunctions.%s(%s, %s)");
            default: {
                logger.logError("unknow builtin logical operator: " + funcName);
                return null;
            }
        }
    }

    /**
     * Membership here sends a name to codeGenBuiltInFunction ahead of every other family. A name
     * listed here without a matching case is logged and gives back null.
     */
    private boolean isBuiltInFunction(String funcName) {
        return funcName.equals("ISNULL") || funcName.equals("ISNOTNULL") || funcName.equals("IN")
                || funcName.equals("RAND") || funcName.equals("IF") || funcName.equals("WHEN")
                || funcName.equals("UNIFORM") || funcName.equals("SINH") || funcName.equals("COSH")
                || funcName.equals("TANH") || funcName.equals("SAMPLE") || funcName.equals("IS_ENCODING")
                || funcName.equals("ABS") || funcName.equals("COS") || funcName.equals("COT")
                || funcName.equals("STR_TO_MAP") || funcName.equals("EXP") || funcName.equals("FLOOR")
                || funcName.equals("POW") || funcName.equals("SIN") || funcName.equals("TAN")
                || funcName.equals("CONV") || funcName.equals("ACOS") || funcName.equals("ASIN")
                || funcName.equals("ATAN") || funcName.equals("CEIL") || funcName.equals("LN")
                || funcName.equals("LOG") || funcName.equals("ROUND") || funcName.equals("TRUNC")
                || funcName.equals("LOG2") || funcName.equals("LOG10") || funcName.equals("BIN")
                || funcName.equals("HEX") || funcName.equals("UNHEX") || funcName.equals("RADIANS")
                || funcName.equals("DEGREES") || funcName.equals("SIGN") || funcName.equals("FACTORIAL")
                || funcName.equals("CBRT") || funcName.equals("SHIFTLEFT") || funcName.equals("SHIFTRIGHT")
                || funcName.equals("SHIFTRIGHTUNSIGNED") || funcName.equals("BROUND")
                || funcName.equals("CHAR_MATCHCOUNT") || funcName.equals("CHR") || funcName.equals("INSTR")
                || funcName.equals("KEYVALUE") || funcName.equals("LENGTH") || funcName.equals("LENGTHB")
                || funcName.equals("MD5") || funcName.equals("PARSE_URL") || funcName.equals("SPLIT_PART")
                || funcName.equals("TOLOWER") || funcName.equals("TOUPPER") || funcName.equals("TO_CHAR")
                || funcName.equals("TRIM") || funcName.equals("LTRIM") || funcName.equals("RTRIM")
                || funcName.equals("SPACE") || funcName.equals("REVERSE") || funcName.equals("REPEAT")
                || funcName.equals("ASCII") || funcName.equals("LPAD") || funcName.equals("RPAD")
                || funcName.equals("REPLACE") || funcName.equals("SUBSTRING_INDEX") || funcName.equals(
                "TRANSLATE") || funcName.equals("COALESCE") || funcName.equals("GET_IDCARD_AGE")
                || funcName.equals("GET_IDCARD_BIRTHDAY") || funcName.equals("GET_IDCARD_SEX") || funcName.equals(
                "GREATEST") || funcName.equals("ORDINAL") || funcName.equals("LEAST") || funcName.equals("UUID")
                || funcName.equals("SIGN") || funcName.equals("MAP_KEYS") || funcName.equals("MAP_VALUES")
                || funcName.equals("SIZE") || funcName.equals("SORT_ARRAY") || funcName.equals("ARRAY_CONTAINS")
                || funcName.equals("NVL") || funcName.equals("ONE_OR_ERROR") || funcName.equals("LOCATE")
                || funcName.equals("FIND_IN_SET") || funcName.equals("DECODE");
    }

    /**
     * AND and OR cast both operands to Boolean, so AND(a, b) becomes
     * BuiltInLogicalOperators.AND(((Boolean)a), ((Boolean)b)). NOT passes its operand uncast. Any
     * other name is logged and gives back null.
     */
    private String codeGenLogicalOperator(Expression.ScalarFunction function) {
        importedClasses.add("com.aliyun.odps.compiler.function.builtin.odps.BuiltInLogicalOperators");
        String funcName = function.getFunction().getName();
        if (funcName.equals("AND") || funcName.equals("OR")) {
            return codeGenBinaryFunction(function, "BuiltInLogicalOperators.%s(%s, %s)", new String[]{"Boolean", "Boolean"});
        } else if (funcName.equals("NOT")) {
            return codeGenUnaryFunction(function, "BuiltInLogicalOperators.%s(%s)");
        } else {
            logger.logError("unknown builtin logical operator: " + funcName);
            return null;
        }
    }

    /**
     * These three names are exactly the ones codeGenLogicalOperator handles.
     */
    private boolean isBuiltInLogicalOperator(String funcName) {
        return funcName.equals("AND") || funcName.equals("OR") || funcName.equals("NOT");
    }

    /**
     * The instance is declared once per script. GT alone casts both operands to Comparable. GE,
     * LT, LE and the names EQUAL and NE go out under their own names with no cast.
     */
    private String codeBuiltInComparator(Expression.ScalarFunction function) {
        String funcName = function.getFunction().getName();
        importedClasses.add("com.aliyun.odps.compiler.function.builtin.odps.BuiltInComparisonOperators");
        addInitCode("BuiltInComparisonOperators builtInComparisonOperators = new BuiltInComparisonOperators();");
        // NEQ is emitted under the method name NE, EQ under EQUAL (a NULL operand gives NULL, as in
        // PredicateBuilder's EQ), EQNS (a <=> b) under EQUAL_NS.
        if (funcName.equals("EQ")) {
            return codeGenBinaryFunction(function, "EQUAL", "builtInComparisonOperators.%s(%s, %s)");
        } else if (funcName.equals("NEQ")) {
            return codeGenBinaryFunction(function, "NE", "builtInComparisonOperators.%s(%s, %s)");
        } else if (funcName.equals("EQNS")) {
            return codeGenBinaryFunction(function, "EQUAL_NS", "builtInComparisonOperators.%s(%s, %s)");
        } else if (funcName.equals("GT")) {
            String[] enforcedTypes = {"Comparable", "Comparable"};
            return codeGenBinaryFunction(function, "builtInComparisonOperators.%s(%s, %s)", enforcedTypes);
        } else {
            return codeGenBinaryFunction(function, "builtInComparisonOperators.%s(%s, %s)");
        }
    }

    /**
     * EQUAL and NE are accepted as well as EQ and NEQ; all of them end up in
     * codeBuiltInComparator.
     */
    private boolean isBuiltInComparisonOperator(String funcName) {
        return funcName.equals("EQUAL") || funcName.equals("EQ") || funcName.equals("NE") || funcName.equals("GT") || funcName.equals(
                "GE") || funcName.equals("LT") || funcName.equals("LE") || funcName.equals("NEQ")
                || funcName.equals("EQNS");
    }

    /**
     * LIKE and RLIKE are called under their own names on an instance initialized with a local run
     * context, with parameters 0 and 1.
     */
    private String codeBuiltInStringOperator(Expression.ScalarFunction function) {
        importedClasses.add("com.aliyun.odps.compiler.function.builtin.odps.BuiltInStringOperators");
        importedClasses.add("com.aliyun.odps.sqltask.localrun.operation.util.LocalRunFunctionContext");
        addInitCode("BuiltInStringOperators builtInStringOperators = new BuiltInStringOperators();");
        addInitCode("builtInStringOperators.initialize(new LocalRunFunctionContext());");
        return codeGenBinaryFunction(function, "builtInStringOperators.%s(%s, %s)");
    }

    /**
     * Exactly the names codeBuiltInStringOperator can handle, since it uses the name as the
     * method.
     */
    private boolean isBuiltInStringOperator(String funName) {
        return funName.equals("LIKE") || funName.equals("RLIKE");
    }

    /**
     * Maps plan names to method names and puts a DecimalType argument first when the result is
     * DECIMAL. For example, MPL(a, b) with result DECIMAL(30,2) becomes
     * builtInArithmeticOperators.MULTIPLY(DecimalType.create(30, 2), a, b). With a non-decimal
     * result the prefix is empty, giving MULTIPLY(a, b).
     */
    private String codeBuiltInArithmeticOperator(Expression.ScalarFunction function,
                                                 TypeInfoProtos.TypeInfo resultType) {
        importedClasses.add("com.aliyun.odps.compiler.function.builtin.odps.BuiltInArithmeticOperators");
        addInitCode("BuiltInArithmeticOperators builtInArithmeticOperators = new BuiltInArithmeticOperators();");
        // The decimal overloads take the result's type first: the type the compiler gave the call,
        // e.g. DECIMAL(30,2) for a DECIMAL(10,2) times a BIGINT.
        String decimalType = "";
        // Only the result's category decides whether the prefix is added; the operands' types play
        // no part.
        if (resultType.getCategory() == TypeInfoProtos.TypeInfo.Category.DECIMAL) {
            importedClasses.add("com.aliyun.odps.compiler.type.DecimalType");
            decimalType = String.format("DecimalType.create(%d, %d), ",
                    resultType.getDecimalTypeInfo().getPrecision(), resultType.getDecimalTypeInfo().getScale());
        }
        switch (function.getFunction().getName()) {
            case "MPL":
                // MPL and PLUS go out as MULTIPLY and ADD.
                return codeGenBinaryFunction(function, "MULTIPLY", "builtInArithmeticOperators.%s(" + decimalType + "%s, %s)");
            case "PLUS":
                return codeGenBinaryFunction(function, "ADD", "builtInArithmeticOperators.%s(" + decimalType + "%s, %s)");
            case "DIV": {
                // Category names come from each argument expression's own type info.
                String argType0 = function.getParameters(0).getTypeInfo().getCategory().name();
                String argType1 = function.getParameters(1).getTypeInfo().getCategory().name();
                // The choice is made on the operands' type categories (a DECIMAL(p,s) is a
                // DECIMAL). Two BIGINTs call the method named DIV, other equal types call DIVIDE,
                // and mixed types go to the local run helper.
                if (argType0.equals(argType1)) {
                    if (argType0.equals("BIGINT")) {
                        // The plan name DIV is used as the method name here, with no decimal
                        // prefix.
                        return codeGenBinaryFunction(function, "builtInArithmeticOperators.%s(%s, %s)");
                    } else {
                        // For example, DOUBLE by DOUBLE with a DOUBLE result gives
                        // builtInArithmeticOperators.DIVIDE(a, b).
                        return codeGenBinaryFunction(function, "DIVIDE", "builtInArithmeticOperators.%s(" + decimalType + "%s, %s)");
                    }
                } else {
                    importedClasses.add("com.aliyun.odps.sqltask.localrun.function.BuiltInLocalRunFunctions");
                    // operands of different types are divided by the local run helper
                    return codeGenBinaryFunction(function, "DIVIDE", "BuiltInLocalRunFunctions.%s(%s, %s)");
                }
            }
            case "DIVIDELONG":
                // a DIV b: the compiler casts both operands to BIGINT
                return codeGenBinaryFunction(function, "DIV", "builtInArithmeticOperators.%s(%s, %s)");
            case "MINUS": {
                // Only the first operand's category is checked.
                String argType = function.getParameters(0).getTypeInfo().getCategory().name();
                // These three categories use the instance SUBTRACT with any decimal prefix; every
                // other category calls the static SUBTRACT on the class with no prefix.
                if (argType.equals("BIGINT") || argType.equals("DOUBLE") || argType.equals("DECIMAL")) {
                    return codeGenBinaryFunction(function, "SUBTRACT", "builtInArithmeticOperators.%s(" + decimalType + "%s, %s)");
                } else {
                    return codeGenBinaryFunction(function, "SUBTRACT", "BuiltInArithmeticOperators.%s(%s, %s)");
                }
            }
            case "NEG":
                // NEG is called statically under its own name with one operand.
                return codeGenUnaryFunction(function, "BuiltInArithmeticOperators.%s(%s)");
            case "MOD":
                // MOD keeps its plan name and takes the decimal prefix when the result is DECIMAL.
                return codeGenBinaryFunction(function, "builtInArithmeticOperators.%s(" + decimalType + "%s, %s)");
            default:
                // isBuiltInArithmeticOperator admits only the seven cases above, so dispatch from
                // codeGen never reaches this default.
                return codeGenBinaryFunction(function, "BuiltInArithmeticOperators.%s(%s, %s)");
        }
    }

    /**
     * Exactly the seven names the switch in codeBuiltInArithmeticOperator handles.
     */
    private boolean isBuiltInArithmeticOperator(String funName) {
        return funName.equals("MPL") || funName.equals("PLUS") || funName.equals("DIV") || funName.equals(
                "MINUS") || funName.equals("NEG") || funName.equals("MOD") || funName.equals("DIVIDELONG");
    }

    /**
     * All four are called statically under their plan names. BITNOT takes one operand, and BITAND,
     * BITOR and BITXOR take two.
     */
    private String codeBuiltInBitOperator(Expression.ScalarFunction function) {
        importedClasses.add("com.aliyun.odps.compiler.function.builtin.odps.BuiltInBitOperators");
        if (function.getFunction().getName().equals("BITNOT")) {
            return codeGenUnaryFunction(function, "BuiltInBitOperators.%s(%s)");
        }
        return codeGenBinaryFunction(function, "BuiltInBitOperators.%s(%s, %s)");
    }

    /**
     * Exactly the names codeBuiltInBitOperator handles by name.
     */
    private boolean isBuiltInBitOperator(String funcName) {
        return funcName.equals("BITAND") || funcName.equals("BITOR") || funcName.equals("BITXOR")
                || funcName.equals("BITNOT");
    }

    /**
     * Both instances are declared only once per script, however many conversions it holds. An
     * unknown name is logged and gives back null.
     */
    private String codeBuiltInConverter(Expression.ScalarFunction function, TypeInfoProtos.TypeInfo resultType) {
        importedClasses.add("com.aliyun.odps.compiler.function.builtin.odps.BuiltInConverters");
        importedClasses.add("com.aliyun.odps.sqltask.localrun.operation.util.LocalRunFunctionContext");
        addInitCode("BuiltInConverters builtInConverters = new BuiltInConverters();");
        addInitCode("builtInConverters.initialize(new LocalRunFunctionContext());");
        switch (function.getFunction().getName()) {
            case "TOSTRING":
                // The choice rests on the enum name of the signature's parameter 0 type. A
                // Datetime source goes to a separately declared date time converter; every other
                // type uses the general TO_STRING.
                if ("Datetime".equals(function.getFunction().getParameters(0).name())) {
                    importedClasses
                            .add("com.aliyun.odps.compiler.function.builtin.odps.BuiltInDateTimeConverters");
                    addInitCode("BuiltInDateTimeConverters builtDatetimeConverters = new BuiltInDateTimeConverters();");
                    addInitCode(
                            "builtDatetimeConverters.initialize(new LocalRunFunctionContext());");
                    return codeGenUnaryFunction(function, "TO_STRING", "builtDatetimeConverters.%s(%s)");
                } else {
                    return codeGenUnaryFunction(function, "TO_STRING", "builtInConverters.%s(%s)");
                }

            case "TODECIMAL":
                // The cast's result type from the plan, e.g. DECIMAL(10,2), as the arithmetic takes it
                importedClasses.add("com.aliyun.odps.compiler.type.DecimalType");
                // %%2$s survives this format as %2$s, which codeGenUnaryFunction's format then
                // fills with the argument while skipping the function name. For DECIMAL(10,2) and
                // argument x, the result is builtInConverters.TO_DECIMAL(DecimalType.create(10,
                // 2), x).
                return codeGenUnaryFunction(function, String.format("builtInConverters.TO_DECIMAL(DecimalType.create(%d, %d), %%2$s)",
                        resultType.getDecimalTypeInfo().getPrecision(), resultType.getDecimalTypeInfo().getScale()));
            case "TOBOOLEAN":
                return codeGenUnaryFunction(function, "TO_BOOLEAN", "builtInConverters.%s(%s)");
            case "TOTINYINT":
            case "TOSMALLINT":
            case "TOFLOAT":
                // substring(2) drops the leading TO, so TOTINYINT becomes TO_TINYINT, TOSMALLINT
                // becomes TO_SMALLINT and TOFLOAT becomes TO_FLOAT.
                return codeGenUnaryFunction(function, "TO_" + function.getFunction().getName().substring(2),
                        "builtInConverters.%s(%s)");
            default: {
                logger.logError("Unknown builtin converter: " + function.getFunction().getName());
                return null;
            }
        }
    }

    private boolean isBuitInConverter(String funcName) {
        return funcName.equals("TOSTRING") || funcName.equals("TODECIMAL") || funcName.equals("TOBOOLEAN")
                || funcName.equals("TOTINYINT") || funcName.equals("TOSMALLINT") || funcName.equals("TOFLOAT");
    }

    /**
     * Only TODATETIME is handled, emitted as TO_DATETIME on an initialized instance. Any other
     * name throws IllegalArgumentException.
     */
    private String codeBuiltInDateTimeConverter(Expression.ScalarFunction function) {
        importedClasses.add("com.aliyun.odps.compiler.function.builtin.odps.BuiltInDateTimeConverters");
        importedClasses.add("com.aliyun.odps.sqltask.localrun.operation.util.LocalRunFunctionContext");
        addInitCode("BuiltInDateTimeConverters builtInDateTimeConverters = new BuiltInDateTimeConverters();");
        addInitCode("builtInDateTimeConverters.initialize(new LocalRunFunctionContext());");
        switch (function.getFunction().getName()) {
            case "TODATETIME":
                return codeGenUnaryFunction(function, "TO_DATETIME", "builtInDateTimeConverters.%s(%s)");
            default:
                throw new IllegalArgumentException(
                        "Unknown builtin date time converter: " + function.getFunction().getName());
        }
    }

    private boolean isBuiltInDateTimeConverter(String funcName) {
        return funcName.equals("TODATETIME");
    }

    /**
     * The names here match the cases of codeTypeConverterFunc.
     */
    private boolean isTypeConverterFunc(String funcName) {
        return funcName.equals("TOARRAY") || funcName.equals("ARRAY") || funcName.equals("TOMAP") || funcName
                .equals("MAP");
    }

    /**
     * ARRAY and TOARRAY call this class's own static ARRAY, which is why the class imports itself
     * into the script. MAP calls doInvoke on a declared MAP instance with all arguments. TOMAP
     * generates the function call held in its first argument through this same method, so that
     * call must itself be ARRAY, TOARRAY, MAP or TOMAP, or IllegalArgumentException is thrown.
     */
    private String codeTypeConverterFunc(Expression.ScalarFunction function) {
        importedClasses.add("com.aliyun.odps.sqltask.localrun.operation.util.ScalarExpressionProcessor");
        importedClasses.add("com.aliyun.odps.compiler.function.builtin.odps.BuiltInFunctions");
        importedClasses.add("com.aliyun.odps.sqltask.localrun.function.BuiltInLocalRunFunctions");
        String funcName = function.getFunction().getName();
        switch (funcName) {
            case "ARRAY":
            case "TOARRAY":
                return functionCallVarLength("ScalarExpressionProcessor.ARRAY", function.getParametersList());
            case "MAP":
                addInitCode("BuiltInFunctions.MAP map = new BuiltInFunctions.MAP();");
                return functionCallVarLength("map.doInvoke", function.getParametersList());
            case "TOMAP":
                return codeTypeConverterFunc(function.getParameters(0).getFunction());
            default:
                throw new IllegalArgumentException(
                        "Unknown other builtin type converter: " + function.getFunction().getName());
        }
    }

    /**
     * Most cases call static helpers of BuiltInLocalRunFunctions under their plan names. CONCAT is
     * the only one sent to OdpsBuiltInFunctions. An unknown name throws IllegalArgumentException.
     */
    private String codeOtherBuiltInFunc(Expression.ScalarFunction function) {
        importedClasses.add("java.util.Objects");
        importedClasses.add("com.aliyun.odps.sqltask.localrun.function.BuiltInLocalRunFunctions");
        switch (function.getFunction().getName()) {
            case "UNIQUE_ID":
                // UNIQUE_ID takes no arguments.
                return String.format("BuiltInLocalRunFunctions.%s()", function.getFunction().getName());
            case "SOUNDEX":
                return codeGenUnaryFunction(function, "BuiltInLocalRunFunctions.%s(%s)");
            case "CONCAT":
                importedClasses.add("com.aliyun.odps.compiler.function.builtin.odps.OdpsBuiltInFunctions");
                return functionCallVarLength("OdpsBuiltInFunctions.CONCAT", function.getParametersList());
            // SUBSTR takes a string and a start index; with any count other than two, parameter 2
            // is read as the length.
            case "SUBSTR": {
                String strParam = codeGen(function.getParameters(0));
                String startParam = codeGen(function.getParameters(1));
                if (function.getParametersCount() == 2) {
                    return "BuiltInLocalRunFunctions.SUBSTR(" + strParam + ", " + startParam + ")";
                } else {
                    String lenParam = codeGen(function.getParameters(2));
                    return "BuiltInLocalRunFunctions.SUBSTR(" + strParam + ", " + startParam + ", " + lenParam + ")";
                }

            }
            case "INDEX":
            case "FIELD":
            case "GET_JSON_OBJECT":
            case "IP2REGION":
            case "SPLIT":
                // Parameters 0 and 1 only. INDEX and FIELD also get the result cast added in
                // codeGen(ScalarExpression).
                return codeGenBinaryFunction(function, "BuiltInLocalRunFunctions.%s(%s, %s)");
            case "REGEXP_EXTRACT":
                // The regular expression functions pass every parameter, so their optional
                // arguments go through as given.
                return functionCallVarLength("BuiltInLocalRunFunctions.REGEXP_EXTRACT", function.getParametersList());
            case "REGEXP_INSTR":
                return functionCallVarLength("BuiltInLocalRunFunctions.REGEXP_INSTR", function.getParametersList());
            case "REGEXP_REPLACE":
                return functionCallVarLength("BuiltInLocalRunFunctions.REGEXP_REPLACE", function.getParametersList());
            case "REGEXP_SUBSTR":
                return functionCallVarLength("BuiltInLocalRunFunctions.REGEXP_SUBSTR", function.getParametersList());
            case "REGEXP_COUNT":
                return functionCallVarLength("BuiltInLocalRunFunctions.REGEXP_COUNT", function.getParametersList());
            case "CONCAT_WS":
                return functionCallVarLength("BuiltInLocalRunFunctions.CONCAT_WS", function.getParametersList());
            case "TODOUBLE":
            case "TOBIGINT":
            case "TOINT":
                // A BOOLEAN converts by BuiltInConverters' TO_DOUBLE, TO_BIGINT or TO_INT(Boolean), to
                // which the compiler resolves the cast; the local run's own take numbers and strings.
                if ("Bool".equals(function.getFunction().getParameters(0).name())) {
                    importedClasses.add("com.aliyun.odps.compiler.function.builtin.odps.BuiltInConverters");
                    return codeGenUnaryFunction(function, "TO_" + function.getFunction().getName().substring(2),
                            "BuiltInConverters.%s(%s)");
                }
                // Otherwise the plan name is kept, e.g. BuiltInLocalRunFunctions.TOBIGINT(x).
                return codeGenUnaryFunction(function, "BuiltInLocalRunFunctions.%s(%s)");
            default:
                throw new IllegalArgumentException(
                        "Unknown other builtin function: " + function.getFunction().getName());
        }
    }

    private boolean isOtherBuitInFunc(String funcName) {
        return funcName.equals("CONCAT") || funcName.equals("SUBSTR")
                || funcName.equals("INDEX") || funcName.equals("FIELD") || funcName.equals("GET_JSON_OBJECT") || funcName.equals("IP2REGION")
                || funcName.equals("REGEXP_EXTRACT") || funcName.equals("REGEXP_INSTR")
                || funcName.equals("REGEXP_REPLACE") || funcName.equals("REGEXP_SUBSTR")
                || funcName.equals("REGEXP_COUNT") || funcName.equals("CONCAT_WS") || funcName.equals(
                "SOUNDEX") || funcName.equals("SPLIT") || funcName.equals("UNIQUE_ID") || funcName.equals(
                "TODOUBLE") || funcName.equals("TOBIGINT") || funcName.equals("TOINT");
    }

    /**
     * Only SQRT is handled, on a HiveBuiltInFunctions instance; any other name throws
     * IllegalArgumentException.
     */
    private String codeHiveBuiltInFunc(Expression.ScalarFunction function) {
        importedClasses.add("com.aliyun.odps.compiler.function.builtin.hive.HiveBuiltInFunctions");
        importedClasses.add("com.aliyun.odps.sqltask.localrun.function.BuiltInLocalRunFunctions");
        addInitCode("HiveBuiltInFunctions hiveBuiltInFunctions = new HiveBuiltInFunctions();");
        switch (function.getFunction().getName()) {
            case "SQRT":
                return codeGenUnaryFunction(function, "hiveBuiltInFunctions.%s(%s)");
            default:
                throw new IllegalArgumentException(
                        "Unknown hive builtin function: " + function.getFunction().getName());
        }
    }

    private boolean isHiveBuiltInFunc(String funcName) {
        return funcName.equals("SQRT");
    }

    /**
     * Every case calls an instance of OdpsBuiltInDateTimeFunctions that is declared and
     * initialized once per script. An unknown name throws IllegalArgumentException.
     */
    private String codeBuiltInDateTimeFunc(Expression.ScalarFunction function) {
        importedClasses.add("com.aliyun.odps.compiler.function.builtin.odps.OdpsBuiltInDateTimeFunctions");
        importedClasses.add("com.aliyun.odps.compiler.function.builtin.odps.BuiltInDateTimeFunctions");
        importedClasses.add("com.aliyun.odps.sqltask.localrun.operation.util.LocalRunFunctionContext");
        importedClasses.add("com.aliyun.odps.sqltask.localrun.function.BuiltInLocalRunFunctions");
        addInitCode(
                "OdpsBuiltInDateTimeFunctions builtInDateTimeFunctions = new OdpsBuiltInDateTimeFunctions();");
        addInitCode("builtInDateTimeFunctions.initialize(new LocalRunFunctionContext());");
        switch (function.getFunction().getName()) {
            case "WEEKDAY":
            case "LASTDAY":
            case "LAST_DAY":
            case "YEAR":
            case "QUARTER":
            case "MONTH":
            case "DAY":
            case "DAYOFMONTH":
            case "HOUR":
            case "MINUTE":
            case "SECOND":
            case "FROM_UNIXTIME":
            case "WEEKOFYEAR":
                // One-argument functions keep their plan names, so YEAR(d) becomes
                // builtInDateTimeFunctions.YEAR(d).
                return codeGenUnaryFunction(function, "builtInDateTimeFunctions.%s(%s)");
            case "DATEPART":
            case "DATETRUNC":
            case "ISDATE":
            case "TO_DATE":
            case "ADD_MONTHS":
            case "NEXT_DAY":
            case "MONTHS_BETWEEN":
                // Parameters 0 and 1 only, under the plan name.
                return codeGenBinaryFunction(function, "builtInDateTimeFunctions.%s(%s, %s)");
            case "UNIX_TIMESTAMP": {
                // The argument count picks the overload; one or two arguments pass through under
                // the same name.
                if (function.getParametersCount() == 2) {
                    return codeGenBinaryFunction(function, "builtInDateTimeFunctions.%s(%s, %s)");
                } else if (function.getParametersCount() == 1) {
                    return codeGenUnaryFunction(function, "builtInDateTimeFunctions.%s(%s)");
                } else if (function.getParametersCount() == 0) {
                    // without arguments, the seconds of the current time
                    return "builtInDateTimeFunctions.UNIX_TIMESTAMP(builtInDateTimeFunctions.GETDATE())";
                }
            }
            // any other parameter count falls through to TO_CHAR
            case "TO_CHAR_DATETIME":
                // The method called is TO_CHAR with two arguments.
                return codeGenBinaryFunction(function, "TO_CHAR", "builtInDateTimeFunctions.%s(%s, %s)");
            case "DATEADD":
                // DATEADD and DATEDIFF pass every parameter in order.
                return functionCallVarLength("builtInDateTimeFunctions.DATEADD", function.getParametersList());
            case "DATEDIFF":
                return functionCallVarLength("builtInDateTimeFunctions.DATEDIFF", function.getParametersList());
            case "GETDATE":
                // GETDATE takes no arguments.
                return "builtInDateTimeFunctions.GETDATE()";
            default:
                throw new IllegalArgumentException(
                        "Unknown builtin date time function: " + function.getFunction().getName());
        }
    }

    /**
     * Every name here has to have a case in codeBuiltInDateTimeFunc, or its default throws.
     */
    private boolean isBuiltInDateTimeFunc(String funcName) {
        return funcName.equals("WEEKDAY") || funcName.equals("LASTDAY") || funcName.equals("DATEPART")
                || funcName.equals("DATETRUNC") || funcName.equals("DATEADD") || funcName.equals(
                "DATEDIFF") || funcName.equals("WEEKOFYEAR") || funcName.equals("FROM_UNIXTIME") || funcName
                .equals("GETDATE") || funcName.equals("ISDATE") || funcName.equals("TO_DATE") || funcName
                .equals("TO_CHAR_DATETIME") || funcName.equals("UNIX_TIMESTAMP") || funcName.equals(
                "YEAR") || funcName.equals("QUARTER") || funcName.equals("MONTH") || funcName.equals(
                "DAY") || funcName.equals("DAYOFMONTH") || funcName.equals("HOUR") || funcName.equals(
                "MINUTE") || funcName.equals("SECOND") || funcName.equals("ADD_MONTHS") || funcName.equals(
                "LAST_DAY") || funcName.equals("NEXT_DAY") || funcName.equals("MONTHS_BETWEEN");
    }

    /**
     * Every binary overload ends in the four-argument form. A String[2] of nulls means that
     * neither operand is cast.
     */
    private String codeGenBinaryFunction(Expression.ScalarFunction function, String codeTemplate) {
        return codeGenBinaryFunction(function, codeTemplate, new String[2]);
    }

    /**
     * Uses the plan's function name as the method name.
     */
    private String codeGenBinaryFunction(Expression.ScalarFunction function, String codeTemplate,
                                         String[] enforcedTypes) {
        String funcName = function.getFunction().getName();
        return codeGenBinaryFunction(function, funcName, codeTemplate, enforcedTypes);
    }

    /**
     * Lets the caller give a method name that differs from the plan name, as with EQ to EQUAL.
     */
    private String codeGenBinaryFunction(Expression.ScalarFunction function, String funcName,
                                         String codeTemplate) {
        return codeGenBinaryFunction(function, funcName, codeTemplate, new String[2]);
    }

    /**
     * The left operand is generated before the right, so init code needed by the left comes first.
     * The template gets the name, left and right in that order. For example, NE with operands a
     * and b fills "builtInComparisonOperators.%s(%s, %s)" as builtInComparisonOperators.NE(a, b).
     */
    private String codeGenBinaryFunction(Expression.ScalarFunction function, String funcName,
                                         String codeTemplate, String[] enforcedTypes) {
        String leftParam = codeGen(function.getParameters(0));
        String rightParam = codeGen(function.getParameters(1));
        // A null array or a null entry leaves that operand uncast.
        if (enforcedTypes != null && enforcedTypes[0] != null) {
            leftParam = "((" + enforcedTypes[0] + ")" + leftParam + ")";
        }
        if (enforcedTypes != null && enforcedTypes[1] != null) {
            rightParam = "((" + enforcedTypes[1] + ")" + rightParam + ")";
        }
        return String.format(codeTemplate, funcName, leftParam, rightParam);
    }

    /**
     * Uses the plan's function name; templates built with %2$s skip it.
     */
    private String codeGenUnaryFunction(Expression.ScalarFunction function, String codeTemplate) {
        String funcName = function.getFunction().getName();
        return codeGenUnaryFunction(function, funcName, codeTemplate);
    }

    private String codeGenUnaryFunction(Expression.ScalarFunction function, String funcName,
                                        String codeTemplate) {
        // Only parameter 0 is read, so any further parameters are left out of the call.
        String param = codeGen(function.getParameters(0));
        return String.format(codeTemplate, funcName, param);
    }

    /**
     * Drops a statement whose text exactly matches one already added and keeps the first one where
     * it is. So when two comparisons both ask for the comparison-operator declaration, it appears
     * once, ahead of the first use.
     */
    private void addInitCode(String code) {
        if (initCode.contains(code)) {
            return;
        }
        initCode.add(code);
    }

    /**
     * Builds one line that declares and fills an Object array under the given name. With arguments
     * a and b, it yields Object[] N = new Object[2];N[0]=a;N[1]=b;. The arguments are generated
     * while building, so their own init code is added before the caller adds this statement. An
     * empty list declares a zero-length array.
     */
    private String getMultiParamArray(List<Expression.ScalarExpression> parameters, String name) {
        StringBuffer code = new StringBuffer(String.format("Object[] %s = new Object[%s];", name,
                parameters.size()));
        for (int i = 0; i < parameters.size(); i++) {
            String param = codeGen(parameters.get(i));
            code.append(String.format("%s[%s]=%s;", name, i, param));
        }
        return code.toString();
    }

    /**
     * Joins the generated arguments with ", ". A key from 0 to n-1 casts the argument at that
     * position; key -1 never equals a position, so it is ignored here. An empty list gives an
     * empty string.
     */
    private String getMultiParamStr(List<Expression.ScalarExpression> parameters,
                                    Map<Integer, String> enforcesTypes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parameters.size(); i++) {
            if (enforcesTypes != null && enforcesTypes.containsKey(i)) {
                String typeStr = enforcesTypes.get(i);
                sb.append("((" + typeStr + ")" + codeGen(parameters.get(i)) + ")");
            } else {
                sb.append(codeGen(parameters.get(i)));
            }
            if (i != parameters.size() - 1) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /**
     * function call with X(a, b, c, d)
     */
    private String functionCallVarLength(String funcCall, List<Expression.ScalarExpression> parameters) {
        // No casts at all: neither on the arguments nor on the result.
        return functionCallVarLength(funcCall, parameters, null);
    }

    private String functionCallVarLength(List<Expression.ScalarExpression> parameters,
                                         String codeTemplate) {
        // For templates whose single %s takes the whole argument list.
        return functionCallVarLength(parameters, codeTemplate, null);
    }

    /**
     * Key -1 puts a cast before the call text. Method invocation binds tighter than a cast, so the
     * cast applies to the call's result. For example, COALESCE with type T gives
     * (T)builtInFunctions.COALESCE(a, b).
     */
    private String functionCallVarLength(String funcCall, List<Expression.ScalarExpression> parameters,
                                         Map<Integer, String> enforcesTypes) {
        StringBuilder sb = new StringBuilder();
        if (enforcesTypes != null && enforcesTypes.containsKey(-1)) {
            String retType = enforcesTypes.get(-1);
            sb.append("(" + retType + ")");
        }
        sb.append(funcCall + "(");
        sb.append(getMultiParamStr(parameters, enforcesTypes));
        sb.append(")");
        return sb.toString();
    }

    /**
     * Reads the type from the argument expression itself, not from the function signature.
     */
    private String getParameterType(Expression.ScalarFunction function, int index) {
        return LocalRunUtils.getJavaType(function.getParameters(index).getTypeInfo());
    }

    private String functionCallVarLength(List<Expression.ScalarExpression> parameters,
                                         String codeTemplate, Map<Integer, String> enforcesTypes) {
        // For example, "BuiltInLocalRunFunctions.NAMED_STRUCT(V, %s)" with arguments a and b gives
        // BuiltInLocalRunFunctions.NAMED_STRUCT(V, a, b).
        return String.format(codeTemplate, getMultiParamStr(parameters, enforcesTypes));
    }

    public List<String> getInitCode() {
        // Returns the live list itself, so changes made through it show up in the next
        // generateCode.
        return initCode;
    }

    public Set<String> getImportedClasses() {
        // Also returned as the live set, not a copy.
        return importedClasses;
    }

    public String getGeneratedCode() {
        // Null until generateCode has run.
        return generatedCode;
    }

    public String getExpressionCode() {
        // Null until generateCode has run.
        return expressionCode;
    }

    /**
     * Static so that generated scripts can call it through the import of this class for ARRAY and
     * TOARRAY. It copies the arguments into a new list in order and keeps null elements; with no
     * values it gives an empty list.
     */
    public static <T> List<Object> ARRAY(@NotAllNull @VarArgs(minCount = 1) T... values) {
        ArrayList result = new ArrayList<>();
        for (T value : values) {
            result.add(value);
        }
        return result;
    }
}
