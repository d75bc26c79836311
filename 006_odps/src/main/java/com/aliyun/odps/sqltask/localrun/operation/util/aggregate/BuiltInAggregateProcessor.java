/*
 * Chooses the AggregationFunctionWrapper for one aggregation item. Functions not flagged as
 * builtin go to LocalUDAFWrapper. Builtins are dispatched by exact function name, and COUNT, SUM,
 * AVG and MEDIAN then dispatch further on parameter count, input type category or function stage.
 * An unknown builtin name and any MEDIAN type problem throw IllegalArgumentException, while an
 * unsupported SUM or AVG type is logged and gives null. Callers therefore have to handle both a
 * null result and an exception.
 */
package com.aliyun.odps.sqltask.localrun.operation.util.aggregate;

import alsario.odps.pot.AggregateProtos;
import alsario.odps.pot.Expression;

import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;

import java.util.List;
import java.util.stream.Collectors;

public class BuiltInAggregateProcessor {
    public static Logger logger = ConsoleLogger.createLogger();
    public static boolean parallelMode = false;

    public static AggregationFunctionWrapper createAggregationWrapper(AggregateProtos.AggregationItem aggItem) {
        // The name is matched with String equality inside the switch, so the match is
        // case-sensitive. A lowercase "count" would fall to the default branch and throw.
        String funcName = aggItem.getFunction().getFunction().getName();

        // The builtin flag is checked before the name, so a non-builtin function named like a
        // builtin still gets the UDAF wrapper.
        if (aggItem.getFunction().getIsBuiltin()) {
            switch (funcName) {
                case "COUNT":
                    return createAggregationWrapperCount(aggItem);
                case "SUM":
                    return createAggregationWrapperSum(aggItem);
                case "AVG":
                    return createAggregationWrapperAvg(aggItem);
                case "MIN":
                    // MIN and MAX get no type dispatch here; the same generic wrapper is used
                    // whatever the input type.
                    return new AggregationFunctionWrapper.Min<>(aggItem);
                case "MAX":
                    return new AggregationFunctionWrapper.Max<>(aggItem);
                case "MEDIAN":
                    return createAggregationWrapperMedian(aggItem);
                // STDDEV and STDDEV_POP fall through to the same population wrapper.
                case "STDDEV":
                case "STDDEV_POP":
                    return new AggregationFunctionWrapper.StdDev<>(aggItem);
                case "STDDEV_SAMP":
                    return new AggregationFunctionWrapper.StdDevSamp<>(aggItem);
                case "WM_CONCAT":
                    return new AggregationFunctionWrapper.WmConcatWrapper(aggItem);
                case "COLLECT_LIST":
                // COLLECT_SET reuses the list wrapper, which picks the set evaluator by name.
                case "COLLECT_SET":
                    // TODO: Support different implementation for COLLECT_SET
                    return new AggregationFunctionWrapper.CollectList<>(aggItem);
                // VARIANCE maps to the population variant and VAR_SAMP to the sample variant;
                // COVARIANCE and COVAR_SAMP pair up the same way.
                case "VARIANCE":
                    return new AggregationFunctionWrapper.VarPop<>(aggItem);
                case "VAR_SAMP":
                    return new AggregationFunctionWrapper.VarSamp<>(aggItem);
                case "COVARIANCE":
                    return new AggregationFunctionWrapper.CovarPop<>(aggItem);
                case "COVAR_SAMP":
                    return new AggregationFunctionWrapper.CovarSamp<>(aggItem);
                case "AT_MOST_ONE_ROW":
                    return new AggregationFunctionWrapper.AtMostOneRowWrapper<>(aggItem);
                default:
                    throw new IllegalArgumentException("Failed to create aggregation wrapper for function: " + funcName);
            }
        } else {
            return new LocalUDAFWrapper(aggItem);
        }
    }

    public static AggregationFunctionWrapper createAggregationWrapperCount(AggregateProtos.AggregationItem aggItem) {
        // Dispatches on the number of parameters. COUNT(*) has none and gets CountStarWrapper.
        // COUNT(a) has one and gets CountColWrapper. COUNT(a, b) has two and gets
        // CountColsWrapper.
        List<Expression.Parameter> inputCols = aggItem.getFunction().getParametersList();

        if (inputCols == null || inputCols.isEmpty()) {
            return new AggregationFunctionWrapper.CountStarWrapper(aggItem);
        } else if (inputCols.size() == 1) {
            return new AggregationFunctionWrapper.CountColWrapper(aggItem);
        } else if (inputCols.size() > 1) {
            return new AggregationFunctionWrapper.CountColsWrapper(aggItem);
        } else {
            logger.logError("incorrect parameter size for count: " + inputCols.size());
            return null;
        }
    }

    /**
     * Only the first parameter's type is used, by its category (a DECIMAL(p,s) is a DECIMAL); with
     * no parameters, get(0) throws IndexOutOfBoundsException.
     */
    public static AggregationFunctionWrapper createAggregationWrapperSum(AggregateProtos.AggregationItem aggItem) {
        List<String> inputTypes = aggItem.getFunction().getParametersList().stream()
                .map(param -> param.getTypeInfo().getCategory().name())
                .collect(Collectors.toList());
        String inputType = inputTypes.get(0);

        // Only BIGINT, DOUBLE and DECIMAL are accepted. Any other category logs an error and
        // returns null instead of throwing.
        switch (inputType) {
            case "BIGINT":
                return new AggregationFunctionWrapper.SumBigintWrapper(aggItem);
            case "DOUBLE":
                return new AggregationFunctionWrapper.SumDoubleWrapper(aggItem);
            case "DECIMAL":
                return new AggregationFunctionWrapper.SumDecimalWrapper(aggItem);
            default:
                logger.logError("Incorrct type for built-in sum: " + inputType);
                return null;
        }
    }

    /**
     * Unlike SUM, AVG takes the type from the result type at the Final stage, and from the first
     * parameter at every other stage.
     */
    public static AggregationFunctionWrapper createAggregationWrapperAvg(AggregateProtos.AggregationItem aggItem) {
        List<String> inputTypes = aggItem.getFunction().getParametersList().stream()
                .map(param -> param.getTypeInfo().getCategory().name())
                .collect(Collectors.toList());
        // A Final stage's first input is the partial count (BIGINT); its result type is the input's
        String inputType = aggItem.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Final
                ? aggItem.getFunction().getResultTypeInfo().getCategory().name() : inputTypes.get(0);

        // BIGINT and DOUBLE inputs share the double wrapper. Example: a Complete AVG over a BIGINT
        // column reads BIGINT from its first parameter and gets AvgDoubleWrapper. A Final AVG
        // whose result type is DECIMAL gets AvgDecimalWrapper. Any other category logs and returns
        // null.
        switch (inputType) {
            case "DOUBLE":
            case "BIGINT":
                return new AggregationFunctionWrapper.AvgDoubleWrapper(aggItem);
            case "DECIMAL":
                return new AggregationFunctionWrapper.AvgDecimalWrapper(aggItem);
            default:
                logger.logError("Incorrct type for built-in avg: " + inputType);
                return null;
        }
    }

    /**
     * Partial_1 reads the type's category from the first parameter, while Final and Complete read it
     * from the result type. A Partial_2 stage leaves the type null and throws.
     */
    public static AggregationFunctionWrapper createAggregationWrapperMedian(AggregateProtos.AggregationItem aggItem) {
        // Stays null when the stage is not Partial_1, Final or Complete, and the null check below
        // turns that into an exception.
        String inputType = null;
        if (aggItem.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Partial_1) {
            List<String> inputTypes = aggItem.getFunction().getParametersList().stream()
                    .map(param -> param.getTypeInfo().getCategory().name())
                    .collect(Collectors.toList());
            inputType = inputTypes.get(0);
        } else if (aggItem.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Final
                || aggItem.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Complete) {
            inputType = aggItem.getFunction().getResultTypeInfo().getCategory().name();
        }

        if (inputType == null) {
            // The message always ends in null here, because this branch is only reached when no
            // stage matched.
            throw new IllegalArgumentException("Incorrct type for built-in median: " + inputType);
        }

        // Only DOUBLE and DECIMAL are accepted. A Partial_1 median over a BIGINT column throws
        // here, where SUM or AVG would have returned a wrapper or null.
        switch (inputType) {
            case "DOUBLE":
                return new AggregationFunctionWrapper.MedianDoubleWrapper(aggItem);
            case "DECIMAL":
                return new AggregationFunctionWrapper.MedianDecimalWrapper(aggItem);
            default:
                throw new IllegalArgumentException("Incorrct type for built-in median: " + inputType);
        }
    }
}
