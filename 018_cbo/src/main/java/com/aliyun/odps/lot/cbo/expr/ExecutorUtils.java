/*
 * Decides whether a builtin function call can be evaluated by a Java executor. It checks the
 * call's name against fixed allow-lists and checks that its result type and every operand type are
 * supported. isJavaExecutorAvailable is the main entry. It rejects a context lacking type
 * conversion or a function resolver, then rejects non-builtin calls. Next it asks isEnabled (and,
 * outside Hive-compatible mode, isAllowedCast) whether the name is listed, and finally runs
 * isSupportedType on each type. isEnabled builds a shared static set of ODPS operator names lazily
 * on its first non-Hive lookup. isExecutableBuiltinFunction is a separate check against a deny map
 * of names.
 */
package com.aliyun.odps.lot.cbo.expr;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.type.OdpsSqlFunction;
import com.aliyun.odps.lot.cbo.type.OdpsSqlStdOperatorTable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.type.ArraySqlType;
import org.apache.calcite.sql.type.MapSqlType;

public class ExecutorUtils {

    /**
     * Holds ARRAY and MAP. Both names also appear in functionsOfInterested, so isEnabled accepts
     * them in either mode.
     */
    public static final Set<String> FOLDED_FUNCTIONS = ImmutableSet.<String>builder()
            .add("ARRAY")
            .add("MAP")
            .build();

    /**
     * Names enabled in both modes; isEnabled checks this set first. Lookups are exact and
     * case-sensitive, so 'ABS' is found while 'abs' is not.
     */
    private static final Set<String> functionsOfInterested = ImmutableSet.<String>builder()
            // math functions
            .add("ABS")
            .add("CBRT")
            .add("LOG2")
            .add("LOG10")
            .add("CEIL")
            .add("CEILING")
            .add("FLOOR")
            // hash functions
            .add("SHA1")
            .add("SHA2")
            .add("CRC32")
            // number functions
            .add("FACTORIAL")
            .add("DEGREES")
            .add("RADIANS")
            .add("SIGN")
            // string functions
            .add("LPAD")
            .add("RPAD")
            .add("TRIM")
            .add("LTRIM")
            .add("RTRIM")
            .add("TOUPPER")
            .add("UPPER")
            .add("TOLOWER")
            .add("LOWER")
            .add("SUBSTR")
            .add("REVERSE")
            .add("BIN")
            .add("BROUND")
            .add("LOCATE")
            .add("HEX")
            .add("UNHEX")
            .add("MAP")
            .add("MAP_KEYS")
            .add("MAP_VALUES")
            .add("SORT_ARRAY")
            // collections
            .add("ARRAY")
            .add("STRUCT")
            // condition functions.
            .add("GREATEST")
            .add("LEAST")
            .add("COALESCE")
            .add("IF")
            .add("IN")
            .add("DECODE")
            .add("CASE")
            .add("WHEN")
            .build();

    /**
     * Consulted only in Hive-compatible mode, after functionsOfInterested misses. A repeated name
     * such as PLUS or LIKE is kept once by the ImmutableSet builder.
     */
    private static final Set<String> hiveFunctionsOfInterested = ImmutableSet.<String>builder()
            .add("TODOUBLE")
            // cast
            .add("TOSTRING")
            .add("TOBIGINT")
            .add("TOTINYINT")
            .add("TOSMALLINT")
            .add("TOINT")
            .add("TOBOOLEAN")
            .add("TODECIMAL")
            .add("PLUS")
            .add("DIVIDELONG")
            // operations
            .add("DIV")
            .add("MOD")
            .add("MPL")
            .add("NEG")
            .add("PLUS")
            .add("PMOD")
            .add("MINUS")
            .add("AND")
            .add("OR")
            .add("NOT")
            .add("BITAND")
            .add("BITOR")
            .add("BITNOT")
            .add("BITXOR")
            .add("EQ")
            .add("EQNS")
            .add("GE")
            .add("LE")
            .add("GT")
            .add("NEQ")
            .add("LT")
            .add("ISNOTNULL")
            .add("ISNULL")
            // calculation functions
            .add("SIZE")
            .add("ACOS")
            .add("ASIN")
            .add("LENGTHB")
            .add("INSTR")
            .add("ROUND")
            .add("PRINTF")
            .add("CHR")
            .add("CONV")
            .add("LOG")
            .add("LN")
            .add("SQRT")
            .add("ARRAY")
            .add("ARRAY_CONTAINS")
            .add("ASCII")
            .add("ATAN")
            .add("CONCAT")
            .add("CONCAT_WS")
            .add("LENGTH")
            .add("LIKE")
            .add("MD5")
            .add("PARSE_URL")
            .add("REGEXP")
            .add("REPEAT")
            .add("REPLACE")
            .add("SIN")
            .add("TAN")
            .add("TRUNC")
            .add("DATE_ADD")
            .add("DATE_SUB")
            .add("LIKE")
            .add("RLIKE")
            .build();

    /**
     * Casts that isJavaExecutorAvailable allows outside Hive-compatible mode even when the ODPS
     * operator names do not list them. TOINT, TOTINYINT and TOSMALLINT are not in this set.
     */
    private static final Set<String> castsOfInterest = ImmutableSet.of("TODOUBLE", "TOSTRING", "TOBIGINT", "TOBOOLEAN",
            "TODECIMAL");

    /**
     * Operators whose names enable a function outside Hive-compatible mode. isEnabled matches on
     * each operator's getName(), not on the operator object, which is why the names are copied
     * into odpsFunctionNamesOfInterested.
     */
    private static final Set<SqlOperator> odpsFunctionsOfInterested = ImmutableSet.<SqlOperator>builder()
            /*
             * Numeric
             */
            // math
            .add(OdpsSqlStdOperatorTable.SIN)
            .add(OdpsSqlStdOperatorTable.ASIN)
            .add(OdpsSqlStdOperatorTable.SINH)
            .add(OdpsSqlStdOperatorTable.COS)
            .add(OdpsSqlStdOperatorTable.ACOS)
            .add(OdpsSqlStdOperatorTable.COSH)
            .add(OdpsSqlStdOperatorTable.COT)
            .add(OdpsSqlStdOperatorTable.TAN)
            .add(OdpsSqlStdOperatorTable.ATAN)
            .add(OdpsSqlStdOperatorTable.TANH)
            .add(OdpsSqlStdOperatorTable.EXP)
            .add(OdpsSqlStdOperatorTable.LN)
            .add(OdpsSqlStdOperatorTable.LOG)
            .add(OdpsSqlStdOperatorTable.POW)
            .add(OdpsSqlStdOperatorTable.SQRT)
            .add(OdpsSqlStdOperatorTable.ROUND)
            .add(OdpsSqlStdOperatorTable.TRUNC)
            .add(OdpsSqlStdOperatorTable.CONV)
            // numeric comparison
            .add(OdpsSqlStdOperatorTable.EQ)
            .add(OdpsSqlStdOperatorTable.NEQ)
            .add(OdpsSqlStdOperatorTable.GE)
            .add(OdpsSqlStdOperatorTable.GT)
            .add(OdpsSqlStdOperatorTable.LE)
            .add(OdpsSqlStdOperatorTable.LT)
            // numeric operation
            .add(OdpsSqlStdOperatorTable.PLUS)
            .add(OdpsSqlStdOperatorTable.MINUS)
            .add(OdpsSqlStdOperatorTable.MPL)
            .add(OdpsSqlStdOperatorTable.DIV)
            .add(OdpsSqlStdOperatorTable.ISNULL)
            .add(OdpsSqlStdOperatorTable.ISNOTNULL)
            .add(OdpsSqlStdOperatorTable.AND)
            .add(OdpsSqlStdOperatorTable.OR)
            .add(OdpsSqlStdOperatorTable.NOT)
            .add(OdpsSqlStdOperatorTable.DIVIDELONG)
            .add(OdpsSqlStdOperatorTable.MOD)
            .add(OdpsSqlStdOperatorTable.NEG)
            .add(OdpsSqlStdOperatorTable.BITOR)
            .add(OdpsSqlStdOperatorTable.BITAND)

            /*
             * String
             */
            // comparison
            .add(OdpsSqlStdOperatorTable.CHAR_MATCHCOUNT)
            .add(OdpsSqlStdOperatorTable.CHR)
            .add(OdpsSqlStdOperatorTable.CONCAT)
            .add(OdpsSqlStdOperatorTable.INSTR)
            .add(OdpsSqlStdOperatorTable.KEYVALUE)
            .add(OdpsSqlStdOperatorTable.LENGTH)
            .add(OdpsSqlStdOperatorTable.LENGTHB)
            .add(OdpsSqlStdOperatorTable.MD5)
            .add(OdpsSqlStdOperatorTable.SPLIT_PART)
            .add(OdpsSqlStdOperatorTable.SPACE)
            .add(OdpsSqlStdOperatorTable.REPEAT)

            /*
             * Collection
             */
            .add(OdpsSqlStdOperatorTable.ASCII)
            .add(OdpsSqlStdOperatorTable.ARRAY_CONTAINS)
            .add(OdpsSqlStdOperatorTable.GET_IDCARD_AGE)
            .add(OdpsSqlStdOperatorTable.GET_IDCARD_SEX)
            .add(OdpsSqlStdOperatorTable.INDEX)
            .add(OdpsSqlStdOperatorTable.ORDINAL)
            .add(OdpsSqlStdOperatorTable.SIZE)
            .build();

    /**
     * Accepts scalar types from a fixed list and recurses into collections: ARRAY checks its
     * component, MAP checks both key and value, and ROW checks every field. For example,
     * ARRAY<MAP<VARCHAR, DOUBLE>> is supported, while ARRAY<FLOAT> is not, since FLOAT reaches the
     * default branch.
     */
    private static boolean isSupportedType(RelDataType type) {
        switch (type.getSqlTypeName()) {
            case CHAR:
            case VARCHAR:
            case DOUBLE:
            case TINYINT:
            case SMALLINT:
            case BIGINT:
            case INTEGER:
            case BOOLEAN:
            case DATE:
            case TIMESTAMP:
            case TIME:
            case DECIMAL:
            case INTERVAL_YEAR_MONTH:
            case INTERVAL_DAY_SECOND:
                return true;
            case ARRAY:
                // The assert only documents the expected Calcite class; with assertions off, the
                // branch relies on the type name alone.
                assert type instanceof ArraySqlType;
                return isSupportedType(type.getComponentType());
            case MAP:
                assert type instanceof MapSqlType;
                return isSupportedType(type.getKeyType()) && isSupportedType(type.getValueType());
            case ROW:
                // Stops at the first unsupported field. A row with no fields falls through to
                // true.
                for (RelDataTypeField field : type.getFieldList()) {
                    if (!isSupportedType(field.getType())) {
                        return false;
                    }
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Null means not yet built. It is filled from odpsFunctionsOfInterested on the first non-Hive
     * lookup and then reused by all later calls.
     */
    private static Set<String> odpsFunctionNamesOfInterested = null;

    /**
     * Returns true when the name is in functionsOfInterested; otherwise it checks the
     * mode-specific list, either hiveFunctionsOfInterested or the ODPS operator names. For
     * example, 'TOSTRING' is found in Hive mode through the Hive list. Outside Hive mode the
     * answer depends on the operator names, and isJavaExecutorAvailable then falls back to
     * isAllowedCast.
     */
    public static boolean isEnabled(String functionName, boolean isHiveCompatible) {
        boolean isEnabled = functionsOfInterested.contains(functionName);
        if (!isEnabled) {
            if (isHiveCompatible) {
                isEnabled = hiveFunctionsOfInterested.contains(functionName);
            } else {
                if (null == odpsFunctionNamesOfInterested) {
                    // Filled once; later calls skip this block because the field is no longer
                    // null.
                    odpsFunctionNamesOfInterested = new HashSet<>(odpsFunctionsOfInterested.size());
                    for (SqlOperator sqlOperator : odpsFunctionsOfInterested) {
                        odpsFunctionNamesOfInterested.add(sqlOperator.getName());
                    }
                }
                isEnabled = odpsFunctionNamesOfInterested.contains(functionName);
            }
        }
        return isEnabled;
    }

    /**
     * Deny map keyed by upper-case name. A null value marks the name as never executable, and
     * every entry added below maps to null.
     */
    private static Map<String, Set<String>> UnexecutableFunctions = Maps.newHashMap();

    static {
        UnexecutableFunctions.put("ADD_MONTHS", null);
        UnexecutableFunctions.put("YEAR", null);
        UnexecutableFunctions.put("QUARTER", null);
        UnexecutableFunctions.put("MONTH", null);
        UnexecutableFunctions.put("DAY", null);
        UnexecutableFunctions.put("DAYOFMONTH", null);
        UnexecutableFunctions.put("HOUR", null);
        UnexecutableFunctions.put("MINUTE", null);
        UnexecutableFunctions.put("SECOND", null);
        UnexecutableFunctions.put("CURRENT_TIMESTAMP", null);
        UnexecutableFunctions.put("FROM_UTC_TIMESTAMP", null);
        UnexecutableFunctions.put("LAST_DAY", null);
        UnexecutableFunctions.put("NEXT_DAY", null);
        UnexecutableFunctions.put("MONTHS_BETWEEN", null);
    }

    /**
     * Returns true for any name absent from the deny map and false for names mapped to null. The
     * name is upper-cased first, so 'year' and 'YEAR' both hit the YEAR entry. The assert expects
     * a builtin operator.
     */
    public static boolean isExecutableBuiltinFunction(RexCall call) {
        assert OdpsSqlFunction.copy(call.getOperator()).isBuiltin();
        String name = call.getOperator().getName().toUpperCase();
        if (UnexecutableFunctions.containsKey(name)) {
            Set<String> signaure = UnexecutableFunctions.get(name);
            if (null == signaure) {
                return false;
            } else {
                List<String> one = call.getOperands().stream()
                        .map(o -> OdpsRelOptUtils.getJavaType(o.getType()).toString().toUpperCase())
                        .collect(Collectors.toList());
                return signaure.contains(one);
            }
        } else {
            return true;
        }
    }

    /**
     * 只有 builtin 函数且其类型受支持时才可以执行
     */
    public static boolean isJavaExecutorAvailable(RexCall call, OdpsRelContext ctx) {
        // Both context services must be present; if either is null the answer is false before the
        // call is inspected.
        if (ctx.getTypeConversion() == null || ctx.getFunctionResolver() == null) {
            return false;
        }
        SqlOperator op = call.getOperator();
        OdpsSqlFunction function = OdpsSqlFunction.copy(op);
        // udf 不支持
        if (!function.isBuiltin()) {
            return false;
        }
        // The name is used as returned, without upper-casing, so it must already match the
        // upper-case list entries.
        String functionName = function.getName();
        boolean isHiveCompatible = ctx.getConfig().isHiveCompatibleMode();
        boolean isEnabled = isEnabled(functionName, isHiveCompatible);
        // The cast fallback runs only outside Hive mode, since in Hive mode these cast names are
        // already in hiveFunctionsOfInterested.
        if (!isEnabled && !isHiveCompatible) {
            // 非 hive compatible 下，允许部分 cast 函数
            isEnabled = isAllowedCast(functionName, call.getOperands());
        }
        // Type checks run last: a listed builtin still fails if its result type or any operand
        // type is unsupported. For example, UPPER over a FLOAT column returns false because FLOAT
        // is not accepted.
        return isEnabled &&
                isSupportedType(call.getType()) &&
                call.getOperands().stream().allMatch(o -> isSupportedType(o.getType()));
    }

    /**
     * Returns true only for the five names in castsOfInterest. TOSTRING is further restricted by its single
     * operand's type.
     */
    public static boolean isAllowedCast(String functionName, List<RexNode> operands) {
        if (!castsOfInterest.contains(functionName)) {
            return false;
        }
        // Only TOSTRING depends on its operand: a TIME argument is refused and any other type is
        // accepted, so TOSTRING(DATE) gives true. The other four casts are accepted whatever their
        // operands.
        if (functionName.equals("TOSTRING")) {
            // Expects exactly one operand. With assertions off, an empty list makes get(0) throw
            // IndexOutOfBoundsException.
            assert operands.size() == 1;
            switch (operands.get(0).getType().getSqlTypeName()) {
                case TIME:
                    return false;
                default:
                    return true;
            }
        }
        return true;
    }

}
