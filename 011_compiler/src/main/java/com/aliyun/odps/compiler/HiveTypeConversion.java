/*
 * Decides how the compiler's types relate: equality, implicit assignment, explicit casts, insert
 * rules, common types for arithmetic, comparison and union, decimal precision and scale, and which
 * built-in operator overload to call. initialize must run before any other method; it loads
 * built-in converter and operator functions into two resolvers and builds a numeric widening order
 * that assignment, data-loss and common-type checks all share. getConverter is the central path:
 * identity, VOID, ANY and function types are handled directly, and other pairs try a TO_<TYPE>
 * built-in function cached per (from, to) pair. Arrays, maps and structs are composed from element
 * converters, and UDT types are handed to the Java language extension.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.AmbiguousOverloadException;
import com.aliyun.odps.compiler.function.Function;
import com.aliyun.odps.compiler.function.FunctionArgumentInfo;
import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.FunctionParameterInfo;
import com.aliyun.odps.compiler.function.FunctionParametersInfo;
import com.aliyun.odps.compiler.function.FunctionResolveException;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.function.JavaMethodScalarFunction;
import com.aliyun.odps.compiler.function.ModifierType;
import com.aliyun.odps.compiler.function.RequirementLevel;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.SimpleFunctionArgumentInfo;
import com.aliyun.odps.compiler.function.SimpleFunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInArithmeticOperators;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInBitOperators;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInComparisonOperators;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInConverters;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInDateTimeConverters;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInIndexers;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInLogicalOperators;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInStringOperators;
import com.aliyun.odps.compiler.operator.OperatorType;
import com.aliyun.odps.compiler.type.AbstractPrimitiveType;
import com.aliyun.odps.compiler.type.AbstractStringType;
import com.aliyun.odps.compiler.type.AbstractTypeConversion;
import com.aliyun.odps.compiler.type.BuiltInArrayTypeDefinition;
import com.aliyun.odps.compiler.type.BuiltInMapTypeDefinition;
import com.aliyun.odps.compiler.type.CharType;
import com.aliyun.odps.compiler.type.DecimalType;
import com.aliyun.odps.compiler.type.ErrorType;
import com.aliyun.odps.compiler.type.FloatingPointType;
import com.aliyun.odps.compiler.type.FunctionType;
import com.aliyun.odps.compiler.type.IntegerType;
import com.aliyun.odps.compiler.type.JavaLanguageExtension;
import com.aliyun.odps.compiler.type.LanguageExtension;
import com.aliyun.odps.compiler.type.NumericType;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.StructType;
import com.aliyun.odps.compiler.type.TemporalType;
import com.aliyun.odps.compiler.type.TupleType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConversion;
import com.aliyun.odps.compiler.type.TypeConverter;
import com.aliyun.odps.compiler.type.TypeParameter;
import com.aliyun.odps.compiler.type.TypeParameterConstraint;
import com.aliyun.odps.compiler.type.UdtStructType;
import com.aliyun.odps.compiler.type.VarCharType;
import com.aliyun.odps.compiler.type.VoidType;
import com.aliyun.odps.compiler.util.TypeUtil;
import com.aliyun.odps.data.SimpleStruct;
import com.aliyun.odps.data.Struct;
import com.aliyun.odps.type.StructTypeInfo;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps per-instance state that initialize builds: the two function resolvers, the numeric order,
 * the converter cache and the legacy-decimal flag.
 */
public class HiveTypeConversion extends AbstractTypeConversion implements TypeConversion {

    /**
     * Ordered from narrowest to widest; a type's index in this list is its widening priority, and
     * STRING comes last. The single unknown-precision decimal entry stands for every decimal.
     */
    private List<AbstractPrimitiveType> NUMERIC_TYPES;

    /**
     * Maps each entry of NUMERIC_TYPES to its index. Read it through getNumericPriority, which
     * first folds any decimal onto the shared decimal key.
     */
    private Map<AbstractPrimitiveType, Integer> NUMERIC_TYPE_CONVERSION_PRIORITIES;

    /**
     * A converter's function name is this prefix plus the upper-cased target type name, so a
     * target named "bigint" is looked up as TO_BIGINT.
     */
    private static final String CONVERT_FUNCTION_PREFIX = "TO_";

    /**
     * Keyed by the (from, to) pair and holds the unwrapped function-based converter. Only non-null
     * results are stored, so a pair with no converter is resolved again on every request.
     */
    private final HashMap<Pair<Type, Type>, TypeConverter> cachedConverters = new HashMap<Pair<Type, Type>, TypeConverter>();

    /**
     * built-in converters
     */
    private SimpleFunctionResolver converterResolver;

    /**
     * Holds the arithmetic, bit, comparison, logical, string and index operators. They are looked
     * up by the operator type's string form, kept apart from the TO_ converters.
     */
    private SimpleFunctionResolver operatorResolver;

    /**
     * Filled lazily by getDefaultDecimalType the first time it runs in non-legacy mode.
     */
    protected DecimalType defaultDecimalType;
    /**
     * Overwritten in initialize from the context. While true, every decimal inference method
     * returns DECIMAL_LEGACY and the decimal limits come from that legacy type.
     */
    private boolean useLegacyDecimalType = true;

    /**
     * The only extension getLanguageExtension returns; it serves UDT types whose language is JAVA.
     */
    private JavaLanguageExtension javaLanguageExtension;

    @Override
    public void initialize(FunctionExecutionContext ctx) {
        // The base initialization runs first, before the inherited context field is read a few
        // lines below.
        super.initialize(ctx);
        javaLanguageExtension = new JavaLanguageExtension();
        // Gives the extension a back-reference so it can apply this object's conversion rules to
        // its own types.
        javaLanguageExtension.setTypeConversion(this);

        // Must be set before any decimal method runs, because they all branch on this flag.
        useLegacyDecimalType = context.usingLegacyDecimal();

        // Wraps every reflected method as a scalar JavaMethodScalarFunction. This matches the
        // FunctionCategory.SCALAR lookups in resolveConverter and the operator resolvers.
        JavaMethodFunctionLoader.FunctionFactory functionCreator = new JavaMethodFunctionLoader.FunctionFactory() {
            @Override
            public Function create(String fullName, Class clazz, Method method, Annotation annotation) {
                return new JavaMethodScalarFunction(clazz, method, true, true);
            }
        };
        // Only this resolver is searched by resolveConverter, so only functions from the two
        // converter classes loaded here can act as type converters.
        converterResolver = new SimpleFunctionResolver();
        converterResolver.initialize(ctx);
        JavaMethodFunctionLoader.load(converterResolver, BuiltInConverters.class, null,
                functionCreator);
        JavaMethodFunctionLoader.load(converterResolver, BuiltInDateTimeConverters.class, null,
                functionCreator);

        // A separate resolver keeps operator lookups from ever matching a converter function, and
        // the reverse.
        operatorResolver = new SimpleFunctionResolver();
        operatorResolver.initialize(ctx);

        JavaMethodFunctionLoader.load(operatorResolver, BuiltInArithmeticOperators.class, null,
                functionCreator);
        JavaMethodFunctionLoader.load(operatorResolver, BuiltInBitOperators.class, null,
                functionCreator);
        JavaMethodFunctionLoader.load(operatorResolver, BuiltInComparisonOperators.class, null,
                functionCreator);
        JavaMethodFunctionLoader.load(operatorResolver, BuiltInLogicalOperators.class, null,
                functionCreator);
        JavaMethodFunctionLoader.load(operatorResolver, BuiltInStringOperators.class, null,
                functionCreator);
        JavaMethodFunctionLoader.load(operatorResolver, BuiltInIndexers.class, null,
                functionCreator);

        // The order is the widening rule. canAssignTo allows a move from priority p to q only when
        // p <= q, so INT (2) to DOUBLE (5) is allowed and DOUBLE (5) to BIGINT (3) is not.
        // getCommonNumericType and getComparisonTargetType scan this list from the start to find
        // the narrowest shared type.
        NUMERIC_TYPES = Arrays
                .asList(PrimitiveTypes.TINYINT, PrimitiveTypes.SMALLINT, PrimitiveTypes.INT,
                        PrimitiveTypes.BIGINT, PrimitiveTypes.FLOAT, PrimitiveTypes.DOUBLE,
                        DecimalType.DECIMAL_UNKNOWN_PRECISION_SCALE, PrimitiveTypes.STRING);
        NUMERIC_TYPE_CONVERSION_PRIORITIES = new HashMap<AbstractPrimitiveType, Integer>(
                NUMERIC_TYPES.size());
        // The list index becomes the priority value, so reordering NUMERIC_TYPES changes every
        // widening decision.
        for (int i = 0; i < NUMERIC_TYPES.size(); i++) {
            NUMERIC_TYPE_CONVERSION_PRIORITIES.put(NUMERIC_TYPES.get(i), i);
        }
    }

    /**
     * Modifier requirements the signature declares take precedence. Otherwise STAR is optional,
     * and DISTINCT is optional only for aggregators and forbidden for every other category, so
     * DISTINCT inside a scalar call is rejected.
     */
    protected Map<ModifierType, RequirementLevel> getExpectedModifiers(
            ResolvedFunctionSignature signature) {
        FunctionSignature sig = signature.getTarget().getSignature();
        FunctionCategory category = signature.getTarget().getCategory();
        if (sig != null && sig.getParametersInfo() != null
            && sig.getParametersInfo().getModifierRequirements() != null) {
            return sig.getParametersInfo().getModifierRequirements();
        }
        Map<ModifierType, RequirementLevel> requiredModifiers = new HashMap<ModifierType, RequirementLevel>();
        requiredModifiers.put(ModifierType.STAR, RequirementLevel.OPTIONAL);
        requiredModifiers.put(ModifierType.DISTINCT,
                category == FunctionCategory.AGGREGATOR ? RequirementLevel.OPTIONAL : RequirementLevel.FORBIDDEN);
        return requiredModifiers;
    }

    /**
     * Every DecimalType, whatever its precision and scale, maps to the shared decimal priority 6.
     * Types missing from the list, such as CHAR, VARCHAR or temporal types, return null, and
     * callers treat null as "takes no part in numeric widening".
     */
    private Integer getNumericPriority(AbstractPrimitiveType type) {
        if (type instanceof DecimalType) {
            type = DecimalType.DECIMAL_UNKNOWN_PRECISION_SCALE;
        }
        return NUMERIC_TYPE_CONVERSION_PRIORITIES.get(type);
    }

    @SuppressWarnings("unchecked")
    TypeConverter resolveConverter(Type from, Type to) {
        String converterFunctionName = CONVERT_FUNCTION_PREFIX + to.getName().toUpperCase();
        List<? extends Function> overloads = converterResolver.lookupFunction("",
                converterFunctionName, FunctionCategory.SCALAR);
        if (overloads == null) {
            return null;
        }

        Type argType;
        // CHAR and VARCHAR of any length are widened to their maximum-length forms, so one
        // converter overload declared on the max type matches, for example, both char(3) and
        // char(200).
        if (from instanceof CharType) {
            argType = CharType.CHAR_MAX;
        } else if (from instanceof VarCharType) {
            argType = VarCharType.VAR_CHAR_MAX;
        } else {
            argType = from;
        }

        List<FunctionArgumentInfo> argInfos = new ArrayList<FunctionArgumentInfo>();
        argInfos.add(new SimpleFunctionArgumentInfo(argType, false, null));

        SimpleFunctionArgumentsInfo argsInfo = new SimpleFunctionArgumentsInfo(argInfos, false,
                false) {
            // Guides overload choice by return type. The unknown-precision decimal target is
            // replaced by the default decimal type, so a concrete decimal overload can match.
            public Type getExpectedReturnType() {
                return to == DecimalType.DECIMAL_UNKNOWN_PRECISION_SCALE
                        ? HiveTypeConversion.this.getDefaultDecimalType() : to;
            }
        };

        List<FunctionResolveException> resolveExceptions = new ArrayList<FunctionResolveException>();
        // Calls the inherited four-argument resolver directly with its flag set to true, which
        // skips this class's PMOD shortcut and ambiguity tie-breaking.
        ResolvedFunctionSignature resolvedSig = resolveOverloads(overloads, argsInfo, true,
                resolveExceptions);

        // A signature that resolved but left exceptions behind, such as an ambiguity, is still
        // treated as "no converter".
        if (resolvedSig == null || !resolveExceptions.isEmpty()) {
            return null;
        }

        // A single primitive conversion always costs 1. Array, map and struct converters derive
        // their cost from this base.
        return new FunctionTypeConverter(resolvedSig, from, to, 1, hasDataLoss(from, to));
    }

    @Override
    public boolean isEnabled(Type type) {
        return true; // MaxCompute BUILT-IN types are basically all enabled
    }

    @Override
    public boolean isNumeric(Type type) {
        // Besides real numeric types, STRING and VOID count as numeric here. This lets arithmetic
        // with a string or VOID operand reach the common-type logic in getArithmeticOpTargetType.
        return type.isNumeric() || type == PrimitiveTypes.STRING || type == PrimitiveTypes.VOID;
    }

    @Override
    public boolean isExactNumeric(Type type) {
        // ErrorType.Err counts as exact. Otherwise the type must report numeric before the
        // NumericType cast happens; the && is evaluated before the ||.
        return ErrorType.Err == type || type.isNumeric() && ((NumericType) type).isExact();
    }

    @Override
    public boolean isComparable(Type type) {
        return type.isComparable();
    }

    @Override
    public boolean isEqualityComparable(Type type) {
        return type.isEqualityComparable();
    }

    @Override
    public boolean equalsTo(Type from, Type to) {
        // UDT types are replaced by their built-in counterpart from their language's extension, so
        // a UDT and the matching built-in type compare as equal.
        if (from.isUdtType()) {
            from = getLanguageExtension(Language.valueOf(((UdtStructType) from).getLanguage()))
                    .getBuiltinType(from);
        }
        if (to.isUdtType()) {
            to = getLanguageExtension(Language.valueOf(((UdtStructType) to).getLanguage()))
                    .getBuiltinType(to);
        }

        // The identity check handles shared singletons quickly; equals handles separately built
        // but equal instances.
        if (from == to || from.equals(to)) {
            return true;
        }

        // Generic types with the same definition are equal when their arguments are equal in order
        // and by recursion. For example, two separately built array<int> instances compare equal.
        if (from.isGenericType() && to.isGenericType()
            && from.getGenericTypeDefinition() == to.getGenericTypeDefinition()) {

            List<Type> fromArgs = from.getTypeArguments();
            List<Type> toArgs = to.getTypeArguments();

            // Argument lists of different lengths are never equal, even under the same definition.
            if (fromArgs.size() != toArgs.size()) {
                return false;
            }

            for (int i = 0; i < fromArgs.size(); i++) {
                if (!equalsTo(fromArgs.get(i), toArgs.get(i))) {
                    return false;
                }
            }
            return true;

        }

        return false;
    }

    @Override
    public boolean canAssignTo(Type from, Type to) {
        // An error type on either side assigns freely, so one type error does not set off further
        // assignment errors.
        if (to == ErrorType.Err || from == ErrorType.Err) {
            return true;
        }

        if (equalsTo(from, to)) {
            return true;
        }

        // VOID assigns to anything except a table, struct or function type. Anything except a
        // table or function type assigns to ANY.
        if ((from == PrimitiveTypes.VOID && !(to instanceof TableType) && !(to instanceof StructType)
            && !(to instanceof FunctionType)) ||
            (to == PrimitiveTypes.ANY && !(from instanceof TableType) && !(from instanceof FunctionType))) {
            return true;
        }

        // Function types assign only to other function types, using the covariant and
        // contravariant check in the private overload.
        if (from instanceof FunctionType || to instanceof FunctionType) {
            // can't cast to or from function type
            if (from instanceof FunctionType && to instanceof FunctionType) {
                return canAssignTo((FunctionType) from, (FunctionType) to);
            }
            return false;
        }

        // Primitive pairs go to the rules in the AbstractPrimitiveType overload: string, temporal
        // and decimal cases first, then numeric priority.
        if (from.isPrimitive() && to.isPrimitive()) {
            return canAssignTo((AbstractPrimitiveType) from, (AbstractPrimitiveType) to);
        }

        // With no UDT on either side, generic types of the same definition assign when each
        // argument assigns, which makes them covariant: array<int> assigns to array<bigint>.
        // Structs match field types by position and ignore field names. Any other pair of non-UDT
        // types is not assignable.
        if (!from.isUdtType() && !to.isUdtType()) {
            if (from.isGenericType() && to.isGenericType()
                && from.getGenericTypeDefinition() == to.getGenericTypeDefinition()) {

                List<Type> fromArgs = from.getTypeArguments();
                List<Type> toArgs = to.getTypeArguments();

                if (fromArgs.size() != toArgs.size()) {
                    return false;
                }

                for (int i = 0; i < fromArgs.size(); i++) {
                    if (!canAssignTo(fromArgs.get(i), toArgs.get(i))) {
                        return false;
                    }
                }

                return true;
            } else if (from instanceof StructType && to instanceof StructType) {
                List<Type> fromTypes = ((StructType) from).getFieldTypes();
                List<Type> toTypes = ((StructType) to).getFieldTypes();
                if (fromTypes.size() != toTypes.size()) {
                    return false;
                }
                for (int i = 0; i < fromTypes.size(); i++) {
                    if (!canAssignTo(fromTypes.get(i), toTypes.get(i))) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        if (!from.isUdtType() && !to.isUdtType()) {
            if (from instanceof TableType && to instanceof TableType) {
                return canAssignTo((TableType) from, (TableType) to);
            } else if (from instanceof StructType || to instanceof StructType) {
                return false;
            } else if (from instanceof TupleType && to instanceof TupleType) {
                return canAssignTo((TupleType) from, (TupleType) to);
            } else if (from instanceof TypeParameter && to instanceof TypeParameter) {
                return canAssignTo((TypeParameter) from, (TypeParameter) to);
            }
            return false;
        }

        // At this point at least one side is a UDT. Its extension is found by the language name
        // stored on the UdtStructType.
        LanguageExtension fromExt = from.isUdtType() ? getLanguageExtension(Language
                .valueOf(((UdtStructType) from).getLanguage())) : null;
        LanguageExtension toExt = to.isUdtType() ? getLanguageExtension(Language
                .valueOf(((UdtStructType) to).getLanguage())) : null;
        // A null extension, meaning any language other than JAVA, makes the pair unassignable.
        if (fromExt == null && toExt == null) {
            return false;
        }
        // VOID assigns to any UDT whose language has an extension.
        if (from == PrimitiveTypes.VOID && toExt != null) {
            return true;
        }
        // UDTs from two different language extensions never assign to each other.
        if (fromExt != null && toExt != null && fromExt != toExt) {
            return false;
        }
        // The UDT side's extension decides; when both sides are UDTs, the source's extension is
        // used.
        return fromExt != null ? fromExt.canAssignTo(from, to) : toExt.canAssignTo(from,
                to);

    }



    /**
     * Return types are checked covariantly: the source's return type must assign to the target's.
     * For example, function(bigint) returning int assigns to function(int) returning bigint,
     * because int assigns to bigint for the return and int assigns to bigint for the parameter.
     */
    private boolean canAssignTo(FunctionType from, FunctionType to) {
        if (!canAssignTo(from.getReturnType(), to.getReturnType())) {
            return false;
        }

        List<Type> fromArgs = from.getTypeArguments();
        List<Type> toArgs = to.getTypeArguments();

        // Both argument lists absent means there are no parameters to compare; only one absent is
        // a mismatch.
        if (fromArgs == null && toArgs == null) {
            return true;
        }

        if (fromArgs == null && toArgs != null ||
            fromArgs != null && toArgs == null) {
            return false;
        }

        if (fromArgs.size() != toArgs.size()) {
            return false;
        }

        for (int i = 0; i < fromArgs.size(); i++) {
            // The argument check runs in the reverse direction (target to source), which makes
            // parameters contravariant: a function that accepts wider input can stand in for one
            // that accepts narrower input.
            if (!canAssignTo(toArgs.get(i), fromArgs.get(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * The rules run in order. String types assign to DOUBLE and to any decimal; temporal and
     * numeric types assign to string types; string types assign to one another regardless of
     * length; decimals use the converter; everything else compares numeric priority.
     */
    private boolean canAssignTo(AbstractPrimitiveType from, AbstractPrimitiveType to) {
        if (from instanceof AbstractStringType &&
            (to == PrimitiveTypes.DOUBLE || to instanceof DecimalType)) {
            return true;
        }

        if (from instanceof TemporalType && to instanceof AbstractStringType) {
            return true;
        }

        if (from.isNumeric() && to instanceof AbstractStringType) {
            return true;
        }

        // This includes STRING to char(5), because lengths are not checked for implicit
        // assignment.
        if (from instanceof AbstractStringType && to instanceof AbstractStringType) {
            return true;
        }

        if (from instanceof DecimalType && to instanceof DecimalType) {
            // Any decimal assigns to the unknown-precision decimal. Between concrete decimals,
            // assignment needs a converter that reports no loss, and hasDataLoss flags lower
            // precision or scale, so decimal(10,2) to decimal(8,2) fails.
            if (to == DecimalType.DECIMAL_UNKNOWN_PRECISION_SCALE) {
                return true;
            }
            TypeConverter converter = getConverter(from, to);
            return converter != null && !converter.hasDataLoss();
        }

        // Examples: SMALLINT (1) to BIGINT (3) is true and FLOAT (4) to INT (2) is false. DATE or
        // VARCHAR have no priority and fail here. STRING (7) reaches only STRING; its moves to
        // DOUBLE and decimal were allowed above.
        Integer fromNumericPriority = getNumericPriority(from);
        if (fromNumericPriority == null) {
            return false;
        }
        Integer toNumericPriority = getNumericPriority(to);
        if (toNumericPriority == null) {
            return false;
        }
        return fromNumericPriority <= toNumericPriority;

    }

    /**
     * Tuples assign field by field by position, and field counts must match.
     */
    private boolean canAssignTo(TupleType from, TupleType to) {
        int fieldCount = from.getFieldCount();
        if (fieldCount != to.getFieldCount()) {
            return false;
        }

        for (int i = 0; i < fieldCount; i++) {
            if (!canAssignTo(from.getFieldType(i), to.getFieldType(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Tables assign column by column by position and require the same column count; column names
     * are not compared.
     */
    private boolean canAssignTo(TableType from, TableType to) {
        int colCount = from.getColumnCount();

        if (colCount != to.getColumnCount()) {
            return false;
        }

        for (int i = 0; i < colCount; i++) {
            Type fromType = from.getColumn(i).getType();
            Type toType = to.getColumn(i).getType();
            if (!canAssignTo(fromType, toType)) {
                return false;
            }
        }

        return true;
    }

    /**
     * A target with no constraints accepts any type parameter. Otherwise the source must carry
     * every target constraint; the size check only rejects early when the source has fewer.
     */
    private boolean canAssignTo(TypeParameter from, TypeParameter to) {
        Set<TypeParameterConstraint> targetConstraints = to.getConstraints();

        if (targetConstraints == null || targetConstraints.isEmpty()) {
            return true;
        }

        Set<TypeParameterConstraint> fromConstraints = from.getConstraints();

        if (fromConstraints == null || fromConstraints.isEmpty() ||
            fromConstraints.size() < targetConstraints.size()) {
            return false;
        }

        return fromConstraints.containsAll(targetConstraints);
    }


    /**
     * Casting is looser than assignment: any pair with a converter from getConverter can be cast,
     * including narrowing pairs that canAssignTo rejects because they lose data.
     */
    public boolean canCastTo(Type from, Type to) {
        if (equalsTo(from, to)) {
            return true;
        }

        if (to == ErrorType.Err || from == ErrorType.Err) {
            return true;
        }

        return getConverter(from, to) != null;
    }

    @Override
    public boolean canInsertTo(Type from, Type to) {
        // Insert uses the cast rules, so a value may be inserted into a narrower column whenever a
        // converter exists.
        return canCastTo(from, to);
    }

    /**
     * Returns -1 when no converter exists. Otherwise identity and VOID sources cost 0, ANY targets
     * and single function conversions cost 1, and composite types follow their converter's
     * formula.
     */
    int getConversionCost(Type from, Type to) {
        TypeConverter converter = getConverter(from, to);
        if (converter != null) {
            return converter.getCost();
        }
        return -1;
    }

    /**
     * Passes the value through unchanged at cost 0, because a VOID value needs no change to appear
     * as another type.
     */
    static class FromVoidConverter implements TypeConverter {

        Type to;

        FromVoidConverter(Type to) {
            this.to = to;
        }

        @Override
        public Type getFrom() {
            return PrimitiveTypes.VOID;
        }

        @Override
        public Type getTo() {
            return to;
        }

        @Override
        public int getCost() {
            return 0;
        }

        @Override
        public boolean hasDataLoss() {
            return false;
        }

        @Override
        public Object convert(Object src) {
            return src;
        }

    }

    /**
     * Passes the value through unchanged. Its cost of 1, against 0 for an identity match, makes an
     * exact parameter type rank ahead of an ANY parameter.
     */
    static class ToAnyTypeConverter implements TypeConverter {

        final Type from;

        ToAnyTypeConverter(Type from) {
            this.from = from;
        }

        @Override
        public Type getFrom() {
            return from;
        }

        @Override
        public Type getTo() {
            return PrimitiveTypes.ANY;
        }

        @Override
        public int getCost() {
            return 1;
        }

        @Override
        public boolean hasDataLoss() {
            return false;
        }

        @Override
        public Object convert(Object src) {
            return src;
        }

    }

    /**
     * Converts a list element by element. The cost doubles the element cost, so an element cost of
     * 1 becomes 2.
     */
    static class ArrayConverter implements TypeConverter {

        private TypeConverter elementConverter;
        private Type from;
        private Type to;

        ArrayConverter(TypeConverter elementConverter, Type from, Type to) {
            this.elementConverter = elementConverter;
            this.from = from;
            this.to = to;
        }

        @Override
        public Type getFrom() {
            return from;
        }

        @Override
        public Type getTo() {
            return to;
        }

        @Override
        public int getCost() {
            return elementConverter.getCost() * 2; // array convert is much
                                                   // heavier than basic types
        }

        @Override
        public boolean hasDataLoss() {
            return elementConverter.hasDataLoss();
        }

        @Override
        public Object convert(Object src) {
            // A null array stays null. Null elements are still passed to the element converter,
            // which decides what they become.
            if (src == null) {
                return null;
            }
            List<?> src1 = (List<?>) src;
            List<Object> res = new ArrayList<Object>(src1.size());
            for (Object o : src1) {
                res.add(elementConverter.convert(o));
            }
            return res;
        }

    }

    /**
     * Converts keys and values separately and reports data loss if either converter loses data.
     */
    static class MapConverter implements TypeConverter {

        private TypeConverter keyConverter;
        private TypeConverter valConverter;

        private Type from;
        private Type to;

        MapConverter(TypeConverter keyConverter, TypeConverter valConverter, Type from, Type to) {
            this.keyConverter = keyConverter;
            this.valConverter = valConverter;
            this.from = from;
            this.to = to;
        }

        @Override
        public Type getFrom() {
            return from;
        }

        @Override
        public Type getTo() {
            return to;
        }

        @Override
        public int getCost() {
            // Each half is floored by the shift before the sum, so key cost 2 and value cost 4
            // give 1 + 2 = 3.
            return (keyConverter.getCost() >> 1) + (valConverter.getCost() >> 1); // average
                                                                                  // key &
                                                                                  // val cost
        }

        @Override
        public boolean hasDataLoss() {
            return keyConverter.hasDataLoss() || valConverter.hasDataLoss();
        }

        @Override
        public Object convert(Object src) {
            if (src == null) {
                return null;
            }
            Map<?, ?> src1 = (Map<?, ?>) src;
            // The result is a new HashMap. Source keys that convert to equal values merge into one
            // entry, and the later one in source iteration order wins.
            Map<Object, Object> res = new HashMap<Object, Object>(src1.size());
            for (Object o : src1.entrySet()) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) o;
                res.put(keyConverter.convert(entry.getKey()),
                        valConverter.convert(entry.getValue()));
            }
            return res;
        }

    }

    /**
     * Converts struct fields by position with one converter per field. The cost is the sum of the
     * field costs, and any lossy field makes the whole conversion lossy.
     */
    static class StructConverter implements TypeConverter {

        private List<TypeConverter> converters;
        private StructType from;
        private StructType to;

        StructConverter(List<TypeConverter> converters, StructType from, StructType to) {
            this.converters = converters;
            this.from = from;
            this.to = to;
        }

        @Override
        public Type getFrom() {
            return from;
        }

        @Override
        public Type getTo() {
            return to;
        }

        @Override
        public int getCost() {
            int sum = 0;
            for (TypeConverter converter : converters) {
                sum += converter.getCost();
            }
            return sum;
        }

        @Override
        public boolean hasDataLoss() {
            for (TypeConverter converter : converters) {
                if (converter.hasDataLoss()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Object convert(Object src) {
            if (src == null) {
                return null;
            }
            Struct struct = (Struct) src;
            // Field values are matched to converters by index, so the value list must be in the
            // same order as the target's field types.
            List<Object> fieldValues = ((Struct) src).getFieldValues();
            List<Object> converted = new ArrayList<Object>(fieldValues.size());
            for (int i = 0; i < fieldValues.size(); i++) {
                converted.add(converters.get(i).convert(fieldValues.get(i)));
            }
            // The result struct takes its type info from the target struct type, not the source's.
            return new SimpleStruct((StructTypeInfo) TypeUtil.toOdpsTypeInfo(to), converted);
        }

    }

    /**
     * The identity converter getConverter returns for equal types; it costs 0, loses nothing and
     * returns the input unchanged.
     */
    static class NopConverter implements TypeConverter {

        private Type type;

        NopConverter(Type type) {
            this.type = type;
        }

        @Override
        public Type getFrom() {
            return type;
        }

        @Override
        public Type getTo() {
            return type;
        }

        @Override
        public int getCost() {
            return 0;
        }

        @Override
        public boolean hasDataLoss() {
            return false;
        }

        @Override
        public Object convert(Object src) {
            return src;
        }

    }

    @Override
    public TypeConverter getConverter(Type from, Type to) {
        // This precondition is checked only when assertions are enabled; otherwise a null argument
        // fails later in equalsTo.
        assert from != null && to != null;

        // A new NopConverter is built on every call and is not cached.
        if (equalsTo(from, to)) {
            return new NopConverter(from);
        }

        // VOID converts to everything except table and function types, and at cost 0.
        if (from == PrimitiveTypes.VOID && !(to instanceof TableType) &&
            !(to instanceof FunctionType)) {
            return new FromVoidConverter(to);
        }

        // Table and function types excluded, anything converts to ANY at cost 1.
        if (to == PrimitiveTypes.ANY && !(from instanceof TableType) && !(from instanceof FunctionType)) {
            return new ToAnyTypeConverter(from);
        }

        // Only function to function conversion is allowed
        if (from instanceof FunctionType || to instanceof Function) {
            if (from instanceof FunctionType && to instanceof FunctionType) {
                return getConverter((FunctionType) from, (FunctionType) to);
            }
            return null;
        }

        // A function-based converter is looked up or resolved for every pair that reaches this
        // point, including arrays and structs. It is used only if the composite handling below
        // does not return first.
        Pair<Type, Type> fromTo = new Pair<Type, Type>(from, to);
        TypeConverter converter = cachedConverters.get(fromTo);

        if (converter == null) {
            converter = resolveConverter(from, to);
            if (converter != null) {
                // Only successful resolutions are cached, and the cached object is the unwrapped
                // converter; each caller gets a fresh HiveTypeConverter wrapper at the end.
                cachedConverters.putIfAbsent(fromTo, converter);
            }
        }

        // Arrays and maps of non-UDT types are converted by recursing into their element types. If
        // an element, key or value has no converter, control falls through, and a directly
        // resolved TO_ function found above can still be returned. Any other generic definition
        // returns null at once.
        if (from.isGenericType() && to.isGenericType()
            && !from.isUdtType() && !to.isUdtType()
            && from.getGenericTypeDefinition() == to.getGenericTypeDefinition()) {
            if (from.getGenericTypeDefinition() == BuiltInArrayTypeDefinition.getInstance()) {
                converter = getConverter(from.getTypeArguments().get(0),
                        to.getTypeArguments().get(0));
                if (converter != null) {
                    return new ArrayConverter(converter, from, to);
                }
            } else if (from.getGenericTypeDefinition() == BuiltInMapTypeDefinition.getInstance()) {
                TypeConverter keyConverter = getConverter(from.getTypeArguments().get(0),
                        to.getTypeArguments().get(0));
                TypeConverter valConverter = getConverter(from.getTypeArguments().get(1),
                        to.getTypeArguments().get(1));
                if (keyConverter != null && valConverter != null) {
                    return new MapConverter(keyConverter, valConverter, from, to);
                }
            } else {
                return null;
            }
        }

        // Non-UDT structs convert field by field by position; different field counts, or any field
        // without a converter, give null.
        if (!from.isUdtType() && !to.isUdtType()
            && from instanceof StructType && to instanceof StructType) {
            StructType f = (StructType) from;
            StructType t = (StructType) to;
            List<Type> fTypes = f.getFieldTypes();
            List<Type> tTypes = t.getFieldTypes();
            if (fTypes.size() != tTypes.size()) {
                return null;
            }
            List<TypeConverter> converters = new ArrayList<TypeConverter>(fTypes.size());
            for (int i = 0; i < fTypes.size(); i++) {
                TypeConverter conv = getConverter(fTypes.get(i), tTypes.get(i));
                if (conv == null) {
                    return null;
                }
                converters.add(conv);
            }
            return new StructConverter(converters, f, t);
        }

        if (converter != null) {
            // Function-based converters are wrapped so that selected runtime failures become null
            // instead of an exception.
            return getConverter(converter);
        }


        // Only UDT pairs remain here. Delegation follows the same rules as canAssignTo: a missing
        // extension or two different extensions give null, and otherwise the source's extension
        // takes precedence.
        LanguageExtension fromExt = from.isUdtType() ? getLanguageExtension(Language
                .valueOf(((UdtStructType) from).getLanguage())) : null;
        LanguageExtension toExt = to.isUdtType() ? getLanguageExtension(Language
                .valueOf(((UdtStructType) to).getLanguage())) : null;
        if (fromExt == null && toExt == null) {
            return null;
        }
        if (fromExt != null && toExt != null && fromExt != toExt) {
            return null;
        }
        return fromExt != null ? fromExt.getConverter(from, to) : toExt.getConverter(from, to);
    }

    /**
     * The return type converts covariantly; each parameter converts from the target's type to the
     * source's. The total cost adds the return cost to each parameter cost, so a return cost of 1
     * plus parameter costs 0 and 1 gives 2. Loss is true if any part loses data.
     */
    private TypeConverter getConverter(FunctionType from, FunctionType to) {
        TypeConverter retConverter = getConverter(from.getReturnType(), to.getReturnType());
        if (retConverter == null) {
            return null;
        }

        int cost = retConverter.getCost();
        boolean loss = retConverter.hasDataLoss();

        List<Type> fromParams = from.getParams();
        List<Type> toParams = to.getParams();

        // Parameter lists must both be present or both absent; when both are absent, only the
        // return type is checked.
        if ((fromParams == null) != (toParams == null)) {
            return null;
        }

        if (fromParams != null && fromParams.size() != toParams.size()) {
            return null;
        }

        if (toParams != null) {
            for (int i = 0; i < toParams.size(); i++) {
                // The loop runs over the target parameters and indexes the source parameters by
                // the same position; both lists have the same size.
                TypeConverter subConverter = getConverter(toParams.get(i), fromParams.get(i));
                if (subConverter == null) {
                    return null;
                }
                cost += subConverter.getCost();
                loss = loss || subConverter.hasDataLoss();
            }
        }

        return new FunctionTypeTypeConverter(from, to, cost, loss);
    }

    /**
     * Decorates a converter. When the source is a string type and the target numeric, or the
     * target is a temporal type, a RuntimeException from the wrapped converter becomes a null
     * result. Any other conversion rethrows it.
     */
    class HiveTypeConverter implements TypeConverter {

        final TypeConverter converter;

        boolean returnNullForRuntimeException;

        HiveTypeConverter(TypeConverter converter) {
            this.converter = converter;
            // This reads as (string source and numeric target) or (temporal target), so the source
            // type does not matter for temporal targets.
            this.returnNullForRuntimeException = isStringCategory(converter.getFrom())
                    && converter.getTo().isNumeric() || isTemporalCategory(converter.getTo());
        }

        @Override
        public Type getFrom() {
            return converter.getFrom();
        }

        @Override
        public Type getTo() {
            return converter.getTo();
        }

        @Override
        public int getCost() {
            return converter.getCost();
        }

        @Override
        public boolean hasDataLoss() {
            return converter.hasDataLoss();
        }

        /**
         * Only RuntimeException is caught; checked exceptions and errors propagate unchanged.
         */
        @Override
        public Object convert(Object src) {
            try {
                return converter.convert(src);
            } catch (RuntimeException nfe) {
                if (returnNullForRuntimeException) {
                    return null;
                }
                throw nfe;
            }
        }

    }

    /**
     * Compares category classes rather than concrete classes, so every primitive whose category is
     * AbstractStringType counts. Non-primitive types return false before the cast is reached.
     */
    static boolean isStringCategory(Type t) {
        return t.isPrimitive()
                && ((AbstractPrimitiveType) t).getCategoryClass() == AbstractStringType.class;
    }

    /**
     * Same category test as isStringCategory, for TemporalType.
     */
    static boolean isTemporalCategory(Type t) {
        return t.isPrimitive()
                && ((AbstractPrimitiveType) t).getCategoryClass() == TemporalType.class;
    }

    /**
     * Every function-based converter that getConverter returns passes through here.
     */
    TypeConverter getConverter(TypeConverter c) {
        return new HiveTypeConverter(c);
    }

    /**
     * Rules, in order: equal types give a; VOID gives the other type; two string-category types,
     * or a temporal and a string type, give STRING; two exact DecimalType instances give the
     * merged decimal from getCommonType. Otherwise the higher numeric priority wins, so INT and
     * DOUBLE give DOUBLE.
     */
    @Override
    public Type getTargetType(Type a, Type b) {
        if (equalsTo(a, b)) {
            return a;
        }
        if (a == PrimitiveTypes.VOID) {
            return b;
        } else if (b == PrimitiveTypes.VOID) {
            return a;
        }
        if (a.isPrimitive() && b.isPrimitive()) {
            AbstractPrimitiveType pa = (AbstractPrimitiveType) a;
            AbstractPrimitiveType pb = (AbstractPrimitiveType) b;

            Class<?> classA = pa.getCategoryClass();
            Class<?> classB = pb.getCategoryClass();

            // Even two types of the same kind but different lengths, such as varchar(10) and
            // varchar(20), give STRING here rather than the longer varchar.
            if (classA == AbstractStringType.class && classB == AbstractStringType.class) {
                return PrimitiveTypes.STRING;
            } else if ((classA == TemporalType.class && classB == AbstractStringType.class)
                    || (classB == TemporalType.class && classA == AbstractStringType.class)) {
                return PrimitiveTypes.STRING;
            } else if (a.getClass() == DecimalType.class && b.getClass() == DecimalType.class) {
                return getCommonType(pa, pb, pa);
            }

            // Either side with no numeric priority gives null, as a DATE paired with an INT does.
            Integer priA = getNumericPriority(pa);
            if (priA == null) {
                return null;
            }
            Integer priB = getNumericPriority(pb);
            if (priB == null) {
                return null;
            }

            // On equal priority b is returned; for example, decimal(5,2) against decimal-like b
            // takes b as it is, without merging precision.
            return priA > priB ? a : b;
        } else {
            return null;
        }
    }

    /*
     * Get the common comparison type of two types.
     */
    @Override
    public Type getComparisonTargetType(Type a, Type b) {
        if (equalsTo(a, b)) {
            return a;
        }
        if (a.isPrimitive() && b.isPrimitive()) {
            if (a == PrimitiveTypes.VOID) {
                return b;
            } else if (b == PrimitiveTypes.VOID) {
                return a;
            }

            AbstractPrimitiveType pa = (AbstractPrimitiveType) a;
            AbstractPrimitiveType pb = (AbstractPrimitiveType) b;

            if (pa.getClass() == pb.getClass()) {
                // Types of the same concrete class merge via getCommonType, using the class of
                // whichever side the other assigns to. For example, varchar(10) and varchar(20)
                // give varchar(20), and decimal(10,2) and decimal(8,5) give decimal(13,5).
                return getCommonType(pa, pb, canAssignTo(pa, pb) ? pb : pa);
            }

            Class<?> categoryClassA = pa.getCategoryClass();
            Class<?> categoryClassB = pb.getCategoryClass();

            // String-category types of different classes, such as CHAR against STRING, compare as
            // STRING.
            if (categoryClassA == categoryClassB && categoryClassA == AbstractStringType.class) {
                return PrimitiveTypes.STRING;
            }

            // TIMESTAMP against a numeric type compares as DOUBLE, and against DATE as TIMESTAMP.
            // TIMESTAMP against DATETIME has no common type.
            if (a == PrimitiveTypes.TIMESTAMP || b == PrimitiveTypes.TIMESTAMP) {
                if (a.isNumeric() || b.isNumeric()) {
                    return PrimitiveTypes.DOUBLE;
                }
                if (a == PrimitiveTypes.DATE || b == PrimitiveTypes.DATE) {
                    return PrimitiveTypes.TIMESTAMP;
                }
                if (a == PrimitiveTypes.DATETIME || b == PrimitiveTypes.DATETIME) {
                    return null;
                }
            }

            // A temporal type compared with a string compares as the temporal side, so DATE
            // against STRING compares as DATE.
            if ((categoryClassA == TemporalType.class || categoryClassB == TemporalType.class)
                    && (categoryClassA == AbstractStringType.class || categoryClassB == AbstractStringType.class)) {
                return categoryClassA == TemporalType.class ? a : b;
            }

            // Takes the first numeric type both sides assign to. INT against STRING skips every
            // type up to FLOAT, because STRING assigns only to DOUBLE, decimal and string types,
            // so the pair compares as DOUBLE.
            for (AbstractPrimitiveType nt : NUMERIC_TYPES) {
                if (canAssignTo(pa, nt) && canAssignTo(pb, nt)) {
                    return getCommonType(pa, pb, nt);
                }
            }
        }
        return null;
    }

    /**
     * The target's class decides the shape of the result: CHAR and VARCHAR take the longer length
     * of the two inputs, a decimal target merges both inputs' digits, and any other target is
     * returned as given.
     */
    AbstractPrimitiveType getCommonType(AbstractPrimitiveType a, AbstractPrimitiveType b,
                                        AbstractPrimitiveType targetType) {
        Class<?> targetClass = targetType.getClass();
        if (targetClass == CharType.class) {
            long lenA = getCharLength(a);
            long lenB = getCharLength(b);
            return new CharType(lenA > lenB ? lenA : lenB);
        } else if (targetClass == VarCharType.class) {
            long lenA = getCharLength(a);
            long lenB = getCharLength(b);
            return new VarCharType(lenA > lenB ? lenA : lenB);
        } else if (targetClass == DecimalType.class) {
            // Non-decimal inputs are first turned into decimals by getDecimalType; for example, an
            // integer type becomes decimal(its precision, 0). In legacy mode both inputs are
            // DECIMAL_LEGACY.
            DecimalType aDec = getDecimalType(a);
            DecimalType bDec = getDecimalType(b);

            int precA = aDec.getPrecision();
            int scaleA = aDec.getScale();

            int precB = bDec.getPrecision();
            int scaleB = bDec.getScale();

            // The result keeps the larger scale and the larger integer part: decimal(10,2) with
            // decimal(8,5) gives scale 5 and an integer part of max(8, 3) = 8, so decimal(13,5).
            int scale = scaleA > scaleB ? scaleA : scaleB; // choose big scale
            int intPartA = precA - scaleA;
            int intPartB = precB - scaleB;
            int intPart = intPartA > intPartB ? intPartA : intPartB; // choose big intpart
            int prec = intPart + scale;

            // When the sum exceeds the maximum precision, the integer digits are kept and the
            // scale shrinks to fill what remains.
            if (prec > getMaxDecimalPrecision()) {
                prec = getMaxDecimalPrecision();
                scale = prec - intPart;
            }

            return DecimalType.create(prec, scale);
        }
        return targetType;
    }

    /**
     * STRING counts as Integer.MAX_VALUE long. A char or varchar merged with STRING therefore
     * takes that length, and non-string types count as 0.
     */
    private static long getCharLength(Type t) {
        if (t == PrimitiveTypes.STRING) {
            return Integer.MAX_VALUE;
        } else if (t instanceof CharType) {
            return ((CharType) t).getLength();
        } else if (t instanceof VarCharType) {
            return ((VarCharType) t).getLength();
        } else {
            return 0;
        }
    }

    /**
     * Reports whether converting from one type to the other may lose information; its result is
     * stored on each function-based converter and checked by decimal assignment.
     */
    boolean hasDataLoss(Type from, Type to) {
        if (from.equals(to)) {
            return false;
        }

        if (from == PrimitiveTypes.VOID) {
            return false;
        }

        // A narrower precision or a smaller scale loses data: decimal(10,2) to decimal(8,2) or to
        // decimal(10,1) returns true. A wider decimal continues to the priority check, where both
        // decimals share priority 6 and pass.
        if (from instanceof DecimalType && to instanceof DecimalType) {
            DecimalType fromDecimalType = (DecimalType) from;
            DecimalType toDecimalType = (DecimalType) to;

            if (fromDecimalType.getPrecision() > toDecimalType.getPrecision()) {
                return true;
            }

            if (fromDecimalType.getScale() > toDecimalType.getScale()) {
                return true;
            }
        }

        // Moving down the numeric order loses data, for example DOUBLE (5) to INT (2). This
        // includes STRING (7) to any numeric type.
        if (from instanceof AbstractPrimitiveType && to instanceof AbstractPrimitiveType) {
            Integer fromPri = getNumericPriority((AbstractPrimitiveType) from);
            Integer toPri = getNumericPriority((AbstractPrimitiveType) to);
            if (fromPri != null && toPri != null && fromPri > toPri) {
                return true;
            }
        }

        // STRING to CHAR or VARCHAR may truncate, so it is lossy even though canAssignTo allows
        // it.
        if (from == PrimitiveTypes.STRING &&
            (to instanceof VarCharType ||
             to instanceof CharType)) {
            return true;
        }

        // Temporal values converted to floating-point types are treated as lossy.
        if (from instanceof TemporalType &&
            to instanceof FloatingPointType) {
            return true;
        }

        return false;
    }

    @Override
    public Type getArithmeticExpressionTargetType(Type operandType, OperatorType opType) {
        // A bitwise NOT on VOID takes the default integer type, and negating a STRING yields
        // DOUBLE. Every other pair, including unary PLUS on a STRING, keeps the operand type.
        if (operandType == PrimitiveTypes.VOID) {
            switch (opType) {
                case BITNOT:
                    return getDefaultIntegerType();
            }
        } else if (operandType == PrimitiveTypes.STRING) {
            switch (opType) {
                case NEG:
                    return PrimitiveTypes.DOUBLE;
            }
        }

        return operandType;
    }

    /**
     * Adjusts the operand type first, so that NEG on STRING looks for a DOUBLE overload, then
     * resolves the operator overloads with ambiguity tie-breaking.
     */
    private ResolvedFunctionSignature resolveUnaryOperator(OperatorType opType, Type operandType,
            List<FunctionResolveException> resolveExceptions) {
        switch (opType) {
            case BITNOT:
                if (operandType == PrimitiveTypes.VOID) {
                    operandType = getDefaultIntegerType();
                }
                break;
            case NEG:
            case PLUS:
                operandType = getArithmeticExpressionTargetType(operandType, opType);
                break;
        }
        List<? extends Function> opFunctions =
            operatorResolver.lookupFunction("", opType.toString(), FunctionCategory.SCALAR);
        opFunctions = filterFunction(opFunctions);
        List<FunctionArgumentInfo> argInfos = new ArrayList<FunctionArgumentInfo>(1);
        argInfos.add(new SimpleFunctionArgumentInfo(operandType));
        FunctionArgumentsInfo argsInfo = new SimpleFunctionArgumentsInfo(argInfos, false, false);
        return resolveOverloads0(opFunctions, argsInfo, resolveExceptions);
    }

    /**
     * Copies the list lazily. The first function that isEnabled rejects triggers a copy of the
     * functions before it, and only supported functions are added after that. When every function
     * passes, the original list is returned without a copy.
     */
    private List<? extends Function> filterFunction(List<? extends Function> opFunctions) {
        List<Function> functions = null;
        for (int i = 0; i < opFunctions.size(); i++) {
            Function opFunction = opFunctions.get(i);
            boolean notSupported =
                !isEnabled(opFunction.getSignature().getReturnType().getType());
            if (!notSupported) {
                for (FunctionParameterInfo param : opFunction.getSignature().getParametersInfo()
                        .getParameters()) {
                    if (!isEnabled(param.getType())) {
                        notSupported = true;
                        break;
                    }
                }
            }
            if (notSupported && functions == null) {
                functions = new ArrayList<Function>(opFunctions.size());
                functions.addAll(opFunctions.subList(0, i));
            } else if (!notSupported && functions != null) {
                functions.add(opFunction);
            }
        }
        return functions == null ? opFunctions : functions;
    }

    @Override
    public Type getArithmeticExpressionTargetType(Type lhsType, Type rhsType, OperatorType opType) {
        // Returns null when operator resolution fails or records any exception; otherwise it
        // returns the chosen overload's return type.
        List<FunctionResolveException> resolveExceptions = new ArrayList<FunctionResolveException>();
        ResolvedFunctionSignature resolvedSig =
            resolveBinaryOperator(opType, lhsType, rhsType, resolveExceptions);
        if (resolvedSig == null) {
            return null;
        }
        if (!resolveExceptions.isEmpty()) {
            return null;
        }
        return resolvedSig.getReturnType();
    }

    /**
     * Only two VOID operands get a target, the default integer type; any other pair returns null
     * and keeps its own types for overload matching.
     */
    Type getBitOpTargetType(OperatorType opType, Type lhsType, Type rhsType) {
        if (lhsType == PrimitiveTypes.VOID && rhsType == PrimitiveTypes.VOID) {
            return getDefaultIntegerType();
        }
        return null;
    }

    Type getArithmeticOpTargetType(OperatorType opType, Type lhsType, Type rhsType) {
        // Two VOID operands are first treated as DOUBLE for most operators and as BIGINT for DIV.
        if (lhsType == PrimitiveTypes.VOID && rhsType == PrimitiveTypes.VOID) {
            switch (opType) {
                case ADD:
                case SUBTRACT:
                case MULTIPLY:
                case DIVIDE:
                case MOD:
                case PMOD:
                    lhsType = rhsType = PrimitiveTypes.DOUBLE;
                    break;
                case DIV:
                    lhsType = rhsType = PrimitiveTypes.BIGINT;
                    break;
                default:
                    assert false;
            }
        }

        // A common type is forced only when at least one operand is not exact: INT + FLOAT gives
        // FLOAT, and DECIMAL + DOUBLE gives DOUBLE. Two exact operands return null and keep their
        // own types, so the overloads pick the result.
        if (isNumeric(lhsType) && isNumeric(rhsType)) {
            if (!isExactNumeric(lhsType) || !isExactNumeric(rhsType)) {
                AbstractPrimitiveType commonType = getNonExactArithmeticExpressionTargetType(
                        (AbstractPrimitiveType) lhsType,
                        (AbstractPrimitiveType) rhsType
                );
                return commonType;
            }

        } else {
            return null;
        }

        return null;
    }

    /**
     * Unifies both operand types first: arithmetic and bit operators use their own target rules,
     * and comparisons use getComparisonTargetType. INDEX operands and operators without a rule,
     * such as the logical ones, keep their original types apart from VOID replacement.
     */
    public ResolvedFunctionSignature resolveBinaryOperator(OperatorType opType, Type lhsType,
            Type rhsType, List<FunctionResolveException> resolveExceptions) {
        if (opType != OperatorType.INDEX) {
            Type commonType = null;
            switch (opType) {
                case ADD:
                case SUBTRACT:
                case MULTIPLY:
                case DIVIDE:
                case MOD:
                case PMOD:
                    commonType = getArithmeticOpTargetType(opType, lhsType, rhsType);
                    break;
                case BITAND:
                case BITOR:
                case BITXOR:
                    commonType = getBitOpTargetType(opType, lhsType, rhsType);
                    break;
                case EQUAL:
                case EQUAL_NS:
                case NE:
                case LT:
                case LE:
                case GE:
                case GT:
                    commonType = getComparisonTargetType(lhsType, rhsType);
                    break;
            }

            if (commonType != null) {
                // Both operands take the common type, so a comparison of INT with STRING looks for
                // the (DOUBLE, DOUBLE) overload.
                lhsType = rhsType = commonType;
            }

            // override void type here, otherwise may mismatch to &(void a, bool b)
            if (lhsType == PrimitiveTypes.VOID) {
                // One VOID operand takes the other operand's type; when both are VOID, they stay
                // VOID.
                lhsType = rhsType;
            } else if (rhsType == PrimitiveTypes.VOID) {
                rhsType = lhsType;
            }
        }

        // Operators are looked up by the operator type's string form in the operator resolver
        // only.
        List<? extends Function> opFunctions =
            operatorResolver.lookupFunction("", opType.toString(), FunctionCategory.SCALAR);
        opFunctions = filterFunction(opFunctions);
        List<FunctionArgumentInfo> argInfos = new ArrayList<FunctionArgumentInfo>(2);
        argInfos.add(new SimpleFunctionArgumentInfo(lhsType));
        argInfos.add(new SimpleFunctionArgumentInfo(rhsType));
        FunctionArgumentsInfo argsInfo = new SimpleFunctionArgumentsInfo(argInfos, false, false);
        return resolveOverloads0(opFunctions, argsInfo, resolveExceptions);
    }

    @Override
    public ResolvedFunctionSignature resolveOperator(OperatorType opType, Type... operandTypes) {
        List<FunctionResolveException> resolveExceptions = new ArrayList<FunctionResolveException>();
        ResolvedFunctionSignature resolvedSig = null;
        switch (opType.getMode()) {
            case BINARY:
                resolvedSig =
                    resolveBinaryOperator(opType, operandTypes[0], operandTypes[1],
                            resolveExceptions);
                break;
            case UNARY:
            case UNARY_SUFFIX:
                resolvedSig = resolveUnaryOperator(opType, operandTypes[0], resolveExceptions);
                break;
            default:
                assert false;
        }
        if (!resolveExceptions.isEmpty()) {
            return null;
        }
        FunctionSignature sig = resolvedSig.getTarget().getSignature();
        if (sig != null) {
            FunctionParametersInfo paramsInfo = sig.getParametersInfo();
            for (FunctionParameterInfo paramInfo : paramsInfo.getParameters()) {
                Type paramType = paramInfo.getType();
                if (!isEnabled(paramType)) {
                    return null;
                }
            }
            FunctionParameterInfo returnParam = sig.getReturnType();
            if (returnParam != null) {
                Type returnType = returnParam.getType();
                if (!isEnabled(returnType)) {
                    return null;
                }
            }
        }
        return resolvedSig;
    }

    /**
     * Protected so a subclass can choose a different integer type for bitwise operations on VOID.
     */
    protected IntegerType getDefaultIntegerType() {
        return PrimitiveTypes.INT;
    }

    /**
     * A string on either side gives DOUBLE. Otherwise the common numeric type is used, with a
     * decimal result replaced by DOUBLE: FLOAT with decimal(10,2) first merges to a decimal and
     * then becomes DOUBLE.
     */
    protected AbstractPrimitiveType getNonExactArithmeticExpressionTargetType(AbstractPrimitiveType lhsType,
                                                                              AbstractPrimitiveType rhsType) {
        if (lhsType instanceof AbstractStringType || rhsType instanceof AbstractStringType) {
            return PrimitiveTypes.DOUBLE;
        }
        AbstractPrimitiveType type = getCommonNumericType(lhsType, rhsType);
        if (type instanceof DecimalType) {
            type = PrimitiveTypes.DOUBLE;
        }
        return type;
    }

    /*
     * Find union common type
     */
    @Override
    public Type getUnionTargetType(Type lhsType, Type rhsType) {
        if (lhsType.equals(rhsType)) {
            return lhsType;
        } else if (lhsType == PrimitiveTypes.VOID) {
            return rhsType;
        } else if (rhsType == PrimitiveTypes.VOID) {
            return lhsType;
        }

        if (lhsType.isPrimitive() && rhsType.isPrimitive()) {
            AbstractPrimitiveType a = (AbstractPrimitiveType)lhsType;
            AbstractPrimitiveType b = (AbstractPrimitiveType)rhsType;

            if (a.getClass() == b.getClass()) {
                // Same-class pairs merge: decimal(5,2) with decimal(7,1) gives scale 2 and an
                // integer part of max(3, 6) = 6, so decimal(8,2).
                return getCommonType(a, b, canAssignTo(a, b) ? b : a);
            }

            // same category
            if (a.getCategoryClass() == b.getCategoryClass()) {
                if (a == PrimitiveTypes.STRING || b == PrimitiveTypes.STRING) {
                    return PrimitiveTypes.STRING;
                }
            }

            // A decimal paired with any numeric type always yields a merged decimal, even against
            // DOUBLE.
            if (a instanceof DecimalType && b.isNumeric()) {
                return getCommonType(a, b, a);
            } else if (a.isNumeric() && b instanceof DecimalType) {
                return getCommonType(a, b, b);
            }

            // If one side assigns to the other, the wider side is the result: SMALLINT with BIGINT
            // gives BIGINT.
            if (canAssignTo(a, b)) {
                return b;
            } else if (canAssignTo(b, a)) {
                return a;
            }

            return getCommonNumericType(a, b);
        }
        return null;
    }

    /**
     * Scans NUMERIC_TYPES from narrowest to widest and takes the first type both sides assign to,
     * shaped by getCommonType: SMALLINT and FLOAT give FLOAT. It returns null when either side is
     * not numeric by this class's isNumeric or no entry fits.
     */
    AbstractPrimitiveType getCommonNumericType(AbstractPrimitiveType a, AbstractPrimitiveType b) {
        if (isNumeric(a) && isNumeric(b)) {
            for (AbstractPrimitiveType nt : NUMERIC_TYPES) {
                if (canAssignTo(a, nt) && canAssignTo(b, nt)) {
                    return getCommonType(a, b, nt);
                }
            }
        }
        return null;
    }

    @Override
    public ResolvedFunctionSignature resolveOverloads(
            List<? extends Function> overloads, FunctionArgumentsInfo argumentsInfo,
            List<FunctionResolveException> exceptions) {
        // Built-in PMOD calls are sent through binary operator resolution first; every other call
        // uses resolveOverloads0.
        ResolvedFunctionSignature resolvedSig =
            tryResolveOperator(overloads, argumentsInfo, exceptions);
        if (resolvedSig != null) {
            return resolvedSig;
        }

        return resolveOverloads0(overloads, argumentsInfo, exceptions);
    }

    @Override
    public DecimalType getDecimalType(Type inputType) {
        // In legacy mode every input maps to the same legacy decimal type.
        if (useLegacyDecimalType) {
            return DecimalType.DECIMAL_LEGACY;
        }
        if (inputType == null) {
            return getDefaultDecimalType();
        } else if (inputType == VoidType.VOID) {
            // VOID becomes decimal(1,0), integers keep their precision with scale 0, and a
            // floating type of precision p becomes decimal(2p, p). Any other input, such as a
            // string, gets the default decimal type.
            return DecimalType.create(1, 0);
        } else if (inputType instanceof DecimalType) {
            return (DecimalType) inputType;
        } else if (inputType instanceof IntegerType) {
            return DecimalType.create(((IntegerType) inputType).getPrecision(), 0);
        } else if (inputType instanceof FloatingPointType) {
            return DecimalType.create(((FloatingPointType) inputType).getPrecision() * 2,
                    ((FloatingPointType) inputType).getPrecision());
        }
        return getDefaultDecimalType();
    }

    @Override
    public DecimalType getDefaultDeclaredDecimalType() {
        // Fixed at decimal(10,0) and not affected by the legacy flag.
        return DecimalType.create(10, 0);
    }

    @Override
    public DecimalType getDefaultDecimalType() {
        if (useLegacyDecimalType) {
            return DecimalType.DECIMAL_LEGACY;
        }
        // Built once with the maximum precision and the default scale, then reused. The legacy
        // check comes first, so the cache is used only in non-legacy mode.
        if (defaultDecimalType == null) {
            defaultDecimalType = DecimalType.create(getMaxDecimalPrecision(), getDefaultDecimalScale());
        }
        return defaultDecimalType;
    }

    @Override
    public DecimalType inferAddDecimalType(DecimalType a, DecimalType b) {
        if (useLegacyDecimalType) {
            return getDefaultDecimalType();
        }
        int p1 = a.getPrecision();
        int p2 = b.getPrecision();
        int s1 = a.getScale();
        int s2 = b.getScale();
        int precision = Math.min(context.getTypeConversion().getMaxDecimalPrecision(), Math.max(s1, s2) + Math.max(p1 - s1, p2 - s2) + 1);
        int scale = Math.min(context.getTypeConversion().getMaxDecimalScale(), Math.max(s1, s2));
        return DecimalType.create(precision, scale);
    }

    @Override
    public DecimalType inferMultiplyDecimalType(DecimalType a, DecimalType b) {
        if (useLegacyDecimalType) {
            return getDefaultDecimalType();
        }
        int p1 = a.getPrecision();
        int p2 = b.getPrecision();
        int s1 = a.getScale();
        int s2 = b.getScale();
        int precision = Math.min(context.getTypeConversion().getMaxDecimalPrecision(), p1 + p2 + 1);
        int scale = Math.min(context.getTypeConversion().getMaxDecimalScale(), s1 + s2);
        return DecimalType.create(precision, scale);
    }

    @Override
    public DecimalType inferDivideDecimalType(DecimalType a, DecimalType b) {
        if (useLegacyDecimalType) {
            return getDefaultDecimalType();
        }
        int p1 = a.getPrecision();
        int p2 = b.getPrecision();
        int s1 = a.getScale();
        int s2 = b.getScale();
        int precision = Math.min(context.getTypeConversion().getMaxDecimalPrecision(), p1 - s1 + s2 + Math.max(6, s1 + p2 + 1));
        int scale = Math.min(context.getTypeConversion().getMaxDecimalScale(), Math.max(6, s1 + p2 + 1));
        return DecimalType.create(precision, scale);
    }

    @Override
    public DecimalType inferModDecimalType(DecimalType a, DecimalType b) {
        if (useLegacyDecimalType) {
            return getDefaultDecimalType();
        }
        int p1 = a.getPrecision();
        int p2 = b.getPrecision();
        int s1 = a.getScale();
        int s2 = b.getScale();
        int precision = Math.min(context.getTypeConversion().getMaxDecimalPrecision(), Math.min(p1 - s1, p2 - s2) + Math.max(s1, s2));
        int scale = Math.max(s1, s2);
        assert scale <= context.getTypeConversion().getMaxDecimalScale();
        return DecimalType.create(precision, scale);
    }

    @Override
    public DecimalType inferSumDecimalReturnType(DecimalType argType) {
        if (useLegacyDecimalType) {
            return getDefaultDecimalType();
        }
        return DecimalType.create(Math.min(getMaxDecimalPrecision(), argType
                .getPrecision() + 10), argType.getScale());
    }

    @Override
    public DecimalType inferAvgDecimalReturnType(DecimalType argType) {
        if (useLegacyDecimalType) {
            return getDefaultDecimalType();
        }
        int precision = argType.getPrecision();
        int scale = argType.getScale();
        int intDigits = precision - scale;
        scale = Math.min(scale + 4, getMaxDecimalPrecision() - intDigits);
        scale = Math.min(scale, getMaxDecimalScale());
        return DecimalType.create(intDigits + scale, scale);
    }

    @Override
    public DecimalType inferAvgDecimalSumType(DecimalType argType) {
        if (useLegacyDecimalType) {
            return getDefaultDecimalType();
        }
        int precision = argType.getPrecision();
        int scale = argType.getScale();
        int intDigits = precision - scale;
        // avg sum type: maintain scale same with argType
        intDigits = Math.min(intDigits + 10, getMaxDecimalPrecision() - scale);
        return DecimalType.create(intDigits + scale, scale);
    }

    @Override
    public DecimalType inferMedianDecimalReturnType(DecimalType argType) {
        if (useLegacyDecimalType) {
            return getDefaultDecimalType();
        }
        int precision = argType.getPrecision();
        int scale = argType.getScale();
        int intDigits = precision - scale;
        scale = Math.min(scale + 1, context.getTypeConversion().getMaxDecimalPrecision() - intDigits);
        scale = Math.min(scale, context.getTypeConversion().getMaxDecimalScale());
        return DecimalType.create(intDigits + scale, scale);
    }

    @Override
    public int getMaxDecimalPrecision() {
        if (useLegacyDecimalType) {
            return DecimalType.DECIMAL_LEGACY.getPrecision();
        }
        return DecimalType.MAX_PRECISION;
    }

    @Override
    public int getMaxDecimalScale() {
        if (useLegacyDecimalType) {
            return DecimalType.DECIMAL_LEGACY.getScale();
        }
        return getMaxDecimalPrecision();
    }

    @Override
    public int getMinDecimalScale() {
        if (useLegacyDecimalType) {
            return DecimalType.DECIMAL_LEGACY.getScale();
        }
        return 0;
    }

    @Override
    public int getDefaultDecimalScale() {
        return TypeUtil.DEFAULT_DECIMAL_SCALE;
    }

    /**
     * First tries the inherited resolver. If the only failure is an ambiguity, it breaks the tie
     * in two passes: the candidate with the highest category affinity wins outright; failing that,
     * the candidate whose numeric parameters reach the lowest maximum priority wins. Any tie in
     * the deciding pass leaves no winner, and the original exception stays in the list.
     */
    public ResolvedFunctionSignature resolveOverloads0(
            List<? extends Function> overloads, FunctionArgumentsInfo argumentsInfo,
            List<FunctionResolveException> exceptions) {

        ResolvedFunctionSignature resolvedSig =
            super.resolveOverloads(overloads, argumentsInfo, false, exceptions);
        if (resolvedSig != null && exceptions.isEmpty()) {
            return resolvedSig;
        }

        // Tie-breaking applies only when the single recorded exception is an ambiguity; other
        // failures are returned as the inherited resolver left them.
        if (exceptions.size() == 1 && exceptions.get(0) instanceof AmbiguousOverloadException) {
            AmbiguousOverloadException ambiguousOverloadException =
                (AmbiguousOverloadException) exceptions.get(0);

            List<ResolvedFunctionSignature> candidates = ambiguousOverloadException.getCandidates();

            int maxAffinityScore = -1;
            // A tie clears the current pick, but a later candidate with a strictly higher score
            // can win again. Scores 2, 2, 3 pick the third candidate; scores 3, 3 pick none.
            for (ResolvedFunctionSignature candidate : candidates) {
                int affinityScore = getAffinityScore(candidate, argumentsInfo);
                if (affinityScore > maxAffinityScore) {
                    maxAffinityScore = affinityScore;
                    resolvedSig = candidate;
                } else if (affinityScore == maxAffinityScore) {
                    resolvedSig = null;
                }
            }

            if (resolvedSig != null) {
                // The ambiguity exception is dropped before modifier checks run, so any exception
                // left afterward comes only from validateModifiers.
                exceptions.clear();
                validateModifiers(resolvedSig, argumentsInfo, exceptions);
                return resolvedSig;
            }

            // Fallback: prefer the candidate whose numeric parameters need the least widening.
            // Candidates (BIGINT, BIGINT) with a maximum of 3 and (DOUBLE, DOUBLE) with a maximum
            // of 5 pick the BIGINT overload.
            int lowestMaxNumericPriority = Integer.MAX_VALUE;
            // use the first candidate as reference
            List<Type> refTypes = candidates.get(0).getExpectedArgumentTypes();

            for (ResolvedFunctionSignature candidate : candidates) {
                int maxNumericPriority = 0;
                Iterator<Type> refTypeIt = refTypes.iterator();
                Iterator<FunctionArgumentInfo> actualArgumentIt =
                    argumentsInfo.getArguments().iterator();
                for (Type expectedArgumentType : candidate.getExpectedArgumentTypes()) {
                    Integer numericPriority = null;
                    // A parameter with a numeric priority only raises the candidate's maximum; any
                    // other parameter must equal the type at the same step of the first
                    // candidate's parameter list.
                    if (expectedArgumentType.isPrimitive()
                            && (numericPriority =
                                    getNumericPriority((AbstractPrimitiveType) expectedArgumentType)) != null) {
                        if (numericPriority > maxNumericPriority) {
                            maxNumericPriority = numericPriority;
                        }
                    } else {
                        Type actualArg = actualArgumentIt.next().getType();
                        Type refType = refTypeIt.next();
                        // exclude void type args (i.e., other functions already include void type args)
                        if ((refType != PrimitiveTypes.VOID && actualArg == PrimitiveTypes.VOID)
                            || !equalsTo(expectedArgumentType, refType)) {
                            // not separable, i.e., multiple priority destination: funA(bigint, bigint, double) vs. funA(bigint, double, bigint)
                            return null;
                        }
                    }
                }

                // Equal maximum priorities clear the pick; a later strictly lower maximum can
                // still win.
                if (maxNumericPriority < lowestMaxNumericPriority) {
                    lowestMaxNumericPriority = maxNumericPriority;
                    resolvedSig = candidate;
                } else if (maxNumericPriority == lowestMaxNumericPriority) {
                    resolvedSig = null;
                }
            }

            if (resolvedSig != null) {
                exceptions.clear();
                validateModifiers(resolvedSig, argumentsInfo, exceptions);
            }
        }
        return resolvedSig;
    }

    /**
     * Looks only at the first overload: a built-in scalar function named PMOD, in any case, with
     * exactly two arguments is resolved exactly like the PMOD operator, including operand
     * unification. Everything else returns null, so normal resolution proceeds.
     */
    private ResolvedFunctionSignature tryResolveOperator(List<? extends Function> overloads,
            FunctionArgumentsInfo argumentsInfo,
            List<FunctionResolveException> exceptions) {
        assert (!overloads.isEmpty());
        Function fun = overloads.get(0);
        if (!fun.isBuiltIn() || fun.getCategory() != FunctionCategory.SCALAR) {
            return null;
        }
        String funName = fun.getName();
        if (funName.equalsIgnoreCase("PMOD")) {
            OperatorType opType = OperatorType.PMOD;

            List<FunctionArgumentInfo> argInfos = argumentsInfo.getArguments();
            if (argInfos.size() != 2) {
                return null;
            }

            Type lhsType = argInfos.get(0).getType();
            Type rhsType = argInfos.get(1).getType();

            return resolveBinaryOperator(opType, lhsType, rhsType, exceptions);
        }

        return null;
    }

    /**
     * Counts the arguments whose primitive category matches the candidate's parameter at the same
     * position; non-primitive pairs never score. The parameter list must be at least as long as
     * the argument list, or the iterator throws.
     */
    private static int getAffinityScore(ResolvedFunctionSignature resolvedSig,
                                        FunctionArgumentsInfo argumentsInfo) {
        int affinityScore = 0;
        List<FunctionArgumentInfo> args = argumentsInfo.getArguments();
        List<Type> params = resolvedSig.getExpectedArgumentTypes();

        Iterator<Type> paramIter = params.iterator();

        for (FunctionArgumentInfo arg : args) {
            Type argType = arg.getType();
            Type paramType = paramIter.next();
            if (isSamePrimitiveCategory(argType, paramType)) {
                affinityScore++;
            }
        }

        return affinityScore;
    }

    /**
     * Compares category classes rather than concrete types, so two types of different concrete
     * classes in one category still match.
     */
    private static boolean isSamePrimitiveCategory(Type a, Type b) {
        return a.isPrimitive() && b.isPrimitive()
               && ((AbstractPrimitiveType) a).getCategoryClass() ==
                  ((AbstractPrimitiveType) b).getCategoryClass();
    }

    @Override
    public <T, R> LanguageExtension<T, R> getLanguageExtension(Language<T, R> lang) {
        if (lang == Language.JAVA) {
            return (LanguageExtension) javaLanguageExtension;
        }
        return null;
    }

}
