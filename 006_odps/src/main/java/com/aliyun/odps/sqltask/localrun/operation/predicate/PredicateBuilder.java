/*
 * Translates a protobuf filter condition into a Predicate over DataRow by recursive descent.
 * process(Filter) unwraps the condition, process(ScalarExpression) unwraps a function, and
 * process(ScalarFunction) dispatches on the built-in name to a handler. Logical handlers recurse
 * back into process for their operands. Leaf handlers accept only a column reference compared with
 * constants and capture the reference and a precomputed constant in a closure. Rejected shapes
 * return null, usually after logging, and AND, OR and NOT pass that null upward, so a caller must
 * check the top-level result.
 */
package com.aliyun.odps.sqltask.localrun.operation.predicate;

import alsario.odps.ExpressionProtos;
import alsario.odps.pot.Expression;
import alsario.odps.pot.FilterProtos;

import com.aliyun.odps.compiler.function.builtin.odps.BuiltInComparisonOperators;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunUtils;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PredicateBuilder {
    /**
     * Shared by every instance and every built predicate; predicates call it when rows are tested,
     * not when they are built.
     */
    public static BuiltInComparisonOperators comparator = new BuiltInComparisonOperators();

    private static Logger logger = ConsoleLogger.createLogger();

    public PredicateBuilder() {
    }

    /**
     * Entry point; returns null when the filter has no condition or when the condition tree is
     * rejected further down.
     */
    public Predicate<DataRow> process(FilterProtos.Filter filter) {
        if (filter.hasCondition()) {
            return process(filter.getCondition());
        } else {
            logger.logError("Invalid filter: " + filter);
            return null;
        }
    }

    /**
     * Only a function node can head a condition; a bare reference or constant at this level is
     * rejected.
     */
    private Predicate<DataRow> process(Expression.ScalarExpression scalarExpression) {
        if (scalarExpression.hasFunction()) {
            return process(scalarExpression.getFunction());
        } else {
            logger.logError("Invalid scalar expression: " + scalarExpression);
            return null;
        }
    }

    /**
     * Only built-in functions with a signature are dispatched, so a user-defined function is
     * rejected even when it carries a known name. The match on funcName is exact and
     * case-sensitive, so "and" falls to the default branch.
     */
    private Predicate<DataRow> process(Expression.ScalarFunction function) {
        if (function.getIsBuiltin() && function.hasFunction()) {
            Expression.FunctionSignature funcSig = function.getFunction();
            String funcName = funcSig.getName();
            switch (funcName) {
                case "AND":
                    return processLogicalAnd(function);
                case "OR":
                    return processLogicalOr(function);
                case "ISNOTNULL":
                    return processIsNotNull(function);
                case "GT":
                    return processGreaterThan(function);
                case "LT":
                    return processLessThan(function);
                case "GE":
                    return processGreaterEqual(function);
                case "LE":
                    return processLessEqual(function);
                case "EQ":
                    return processEqual(function);
                case "NEQ":
                    return processNotEqual(function);
                case "LIKE":
                    return processLike(function);
                case "RLIKE":
                    return processRlike(function);
                case "IN":
                    return processIn(function);
                case "NOT":
                    return processNot(function);
                default:
                    logger.logError("Invalid scalar funcName: " + funcName);
                    return null;
            }
        } else {
            logger.logError("Invalid scalar function: " + function);
            return null;
        }

    }

    /**
     * Expects the first parameter to be a column reference. Any other operand returns null without
     * logging, unlike most handlers. The predicate passes when the row's value for (from, refName)
     * is non-null.
     */
    private Predicate<DataRow> processIsNotNull(Expression.ScalarFunction function) {
        Expression.ScalarExpression param = function.getParameters(0);
        if (param.hasReference()) {
            String from = param.getReference().getFrom();
            String refName = param.getReference().getName();

            return new Predicate<DataRow>() {
                @Override
                public boolean test(DataRow row) {
                    return row.getData(from, refName) != null;
                }
            };
        }

        return null;
    }


    /**
     * A null child predicate makes the combined predicate null.
     */
    private Predicate<DataRow> processLogicalAnd(Expression.ScalarFunction function) {
        // Both operands are built before the null check, so a rejected left side still processes,
        // and may log for, the right side. Only parameters 0 and 1 are read, so a third operand is
        // ignored.
        Predicate<DataRow> leftPred = process(function.getParameters(0));
        Predicate<DataRow> rightPred = process(function.getParameters(1));
        if (leftPred == null || rightPred == null) {
            return null;
        }

        // && short-circuits, so the right predicate never runs on rows the left one rejects.
        return new Predicate<DataRow>() {
            @Override
            public boolean test(DataRow row) {
                return leftPred.test(row) && rightPred.test(row);
            }
        };
    }

    /**
     * As with AND, a null child makes the combined predicate null.
     */
    private Predicate<DataRow> processLogicalOr(Expression.ScalarFunction function) {
        // Both operands are built before the null check, and only parameters 0 and 1 are read.
        Predicate<DataRow> leftPred = process(function.getParameters(0));
        Predicate<DataRow> rightPred = process(function.getParameters(1));
        if (leftPred == null || rightPred == null) {
            return null;
        }

        // || short-circuits, so rows the left predicate accepts skip the right one.
        return new Predicate<DataRow>() {
            @Override
            public boolean test(DataRow row) {
                return leftPred.test(row) || rightPred.test(row);
            }
        };
    }

    /**
     * Accepts only the shape column > constant with the column first; a constant on the left, or
     * two columns, is rejected. The constant is converted to double once here, while each row's
     * column value is converted by LocalRunUtils.getNumericValue at test time. For example,
     * GT(price, 10) captures constVal 10.0 and passes a row whose converted price compares
     * greater.
     */
    private Predicate<DataRow> processGreaterThan(Expression.ScalarFunction function) {
        Expression.ScalarExpression leftParam = function.getParameters(0);
        Expression.ScalarExpression rightParam = function.getParameters(1);

        if (leftParam.hasReference() && rightParam.hasConstant()) {
            String from = leftParam.getReference().getFrom();
            String refName = leftParam.getReference().getName();
            ExpressionProtos.Constant constant = rightParam.getConstant();
            double constVal = LocalRunUtils.getConstantValue(constant);

            return new Predicate<DataRow>() {
                @Override
                public boolean test(DataRow row) {
                    // Argument order matters: the column value goes first and the constant second,
                    // so this tests value > constant.
                    return comparator.GT(
                            LocalRunUtils.getNumericValue(row.getData(from, refName)),
                            constVal
                    );
                }
            };
        } else {
            logger.logError("Invalid scalar function for greater than: " + function);
            return null;
        }

    }

    /**
     * Uses the same build-time and test-time split as processGreaterThan, with the same
     * column-first shape.
     */
    private Predicate<DataRow> processLessThan(Expression.ScalarFunction function) {
        Expression.ScalarExpression leftParam = function.getParameters(0);
        Expression.ScalarExpression rightParam = function.getParameters(1);

        if (leftParam.hasReference() && rightParam.hasConstant()) {
            String from = leftParam.getReference().getFrom();
            String refName = leftParam.getReference().getName();
            ExpressionProtos.Constant constant = rightParam.getConstant();
            double constVal = LocalRunUtils.getConstantValue(constant);

            return new Predicate<DataRow>() {
                @Override
                public boolean test(DataRow row) {
                    // Column value first, constant second: tests value < constant.
                    return comparator.LT(
                            LocalRunUtils.getNumericValue(row.getData(from, refName)),
                            constVal
                    );
                }
            };
        } else {
            logger.logError("Invalid scalar function for less than: " + function);
            return null;
        }
    }

    /**
     * Only the column >= constant shape is accepted; the constant is fixed as a double when the
     * predicate is built.
     */
    private Predicate<DataRow> processGreaterEqual(Expression.ScalarFunction function) {
        Expression.ScalarExpression leftParam = function.getParameters(0);
        Expression.ScalarExpression rightParam = function.getParameters(1);

        if (leftParam.hasReference() && rightParam.hasConstant()) {
            String from = leftParam.getReference().getFrom();
            String refName = leftParam.getReference().getName();
            ExpressionProtos.Constant constant = rightParam.getConstant();
            double constVal = LocalRunUtils.getConstantValue(constant);

            return new Predicate<DataRow>() {
                @Override
                public boolean test(DataRow row) {
                    // Column value first, constant second: tests value >= constant.
                    return comparator.GE(
                            LocalRunUtils.getNumericValue(row.getData(from, refName)),
                            constVal
                    );
                }
            };
        } else {
            logger.logError("Invalid scalar function for greater equal: " + function);
            return null;
        }
    }

    /**
     * Only the column <= constant shape is accepted; the constant is fixed as a double when the
     * predicate is built.
     */
    private Predicate<DataRow> processLessEqual(Expression.ScalarFunction function) {
        Expression.ScalarExpression leftParam = function.getParameters(0);
        Expression.ScalarExpression rightParam = function.getParameters(1);

        if (leftParam.hasReference() && rightParam.hasConstant()) {
            String from = leftParam.getReference().getFrom();
            String refName = leftParam.getReference().getName();
            ExpressionProtos.Constant constant = rightParam.getConstant();
            double constVal = LocalRunUtils.getConstantValue(constant);

            return new Predicate<DataRow>() {
                @Override
                public boolean test(DataRow row) {
                    // Column value first, constant second: tests value <= constant.
                    return comparator.LE(
                            LocalRunUtils.getNumericValue(row.getData(from, refName)),
                            constVal
                    );
                }
            };
        } else {
            logger.logError("Invalid scalar function for less equal: " + function);
            return null;
        }
    }

    /**
     * The constant is always reduced to a double, so equality here is decided against a numeric
     * constant, never a string one.
     */
    private Predicate<DataRow> processEqual(Expression.ScalarFunction function) {
        Expression.ScalarExpression leftParam = function.getParameters(0);
        Expression.ScalarExpression rightParam = function.getParameters(1);

        if (leftParam.hasReference() && rightParam.hasConstant()) {
            String from = leftParam.getReference().getFrom();
            String refName = leftParam.getReference().getName();
            ExpressionProtos.Constant constant = rightParam.getConstant();
            double constVal = LocalRunUtils.getConstantValue(constant);

            return new Predicate<DataRow>() {
                @Override
                public boolean test(DataRow row) {
                    return comparator.EQUAL(
                            LocalRunUtils.getNumericValue(row.getData(from, refName)),
                            constVal
                    );
                }
            };
        } else {
            logger.logError("Invalid scalar function for less equal: " + function);
            return null;
        }
    }

    /**
     * Same shape rules as processEqual: a column reference on the left and a constant on the
     * right.
     */
    private Predicate<DataRow> processNotEqual(Expression.ScalarFunction function) {
        Expression.ScalarExpression leftParam = function.getParameters(0);
        Expression.ScalarExpression rightParam = function.getParameters(1);

        if (leftParam.hasReference() && rightParam.hasConstant()) {
            String from = leftParam.getReference().getFrom();
            String refName = leftParam.getReference().getName();
            ExpressionProtos.Constant constant = rightParam.getConstant();
            double constVal = LocalRunUtils.getConstantValue(constant);

            return new Predicate<DataRow>() {
                @Override
                public boolean test(DataRow row) {
                    // Defined as the negation of EQUAL, so every row for which EQUAL returns false
                    // passes, whatever the reason.
                    return !comparator.EQUAL(
                            LocalRunUtils.getNumericValue(row.getData(from, refName)),
                            constVal
                    );
                }
            };
        } else {
            logger.logError("Invalid scalar function for not equal: " + function);
            return null;
        }
    }

    /**
     * Parameter 0 is the column; parameters 1 onward form the list. Non-constant list entries are
     * skipped without logging, and duplicates collapse in the set, so IN(col, 1, 2, 2, x) yields
     * {1.0, 2.0}. The set is built before the column check, so a rejected call still converts its
     * constants.
     */
    private Predicate<DataRow> processIn(Expression.ScalarFunction function) {
        Expression.ScalarExpression leftParam = function.getParameters(0);
        Set<Double> inSet = new HashSet<>();
        for (int i = 1; i < function.getParametersCount(); i++) {
            Expression.ScalarExpression expression = function.getParameters(i);
            if (expression.hasConstant()) {
                double constVal = LocalRunUtils.getConstantValue(expression.getConstant());
                inSet.add(constVal);
            }
        }

        if (leftParam.hasReference()) {
            String from = leftParam.getReference().getFrom();
            String refName = leftParam.getReference().getName();

            return new Predicate<DataRow>() {
                @Override
                public boolean test(DataRow row) {
                    // anyMatch over an empty set is false, so an IN with no constant entries
                    // rejects every row. The column value is re-read and converted once per set
                    // element, not once per row.
                    return inSet.stream().anyMatch(value ->
                            comparator.EQUAL(
                                    LocalRunUtils.getNumericValue(row.getData(from, refName)),
                                    value
                            )
                    );
                }
            };
        } else {
            logger.logError("Invalid scalar function for In: " + function);
            return null;
        }


    }

    /**
     * Only NOT IN is supported, as the negation of the IN predicate. NOT BETWEEN returns null
     * without logging, and any other inner function or non-function operand is logged and
     * rejected. Unlike process(ScalarFunction), this path does not check that the inner function
     * is built-in.
     */
    private Predicate<DataRow> processNot(Expression.ScalarFunction function) {
        Expression.ScalarExpression scalarExpression = function.getParameters(0);
        if (scalarExpression.hasFunction()) {
            Expression.ScalarFunction innerFunction = scalarExpression.getFunction();
            String funcName = innerFunction.getFunction().getName();
            switch (funcName) {
                case "IN":
                    Predicate<DataRow> inPred = processIn(innerFunction);
                    // negate() is applied only to a non-null IN predicate, so a rejected IN stays
                    // null instead of throwing.
                    return inPred == null ? null : inPred.negate();
                case "BETWEEN":
                    // NOT BETWEEN is not supported yet
                    return null;
                default:
                    break;
            }
        }

        logger.logError("Invalid scalar function for Not : " + function);
        return null;
    }

    /**
     * Requires a column LIKE string-constant shape. The LIKE pattern is converted and compiled
     * once here; each row's value is then turned into text with toString and matched against it.
     */
    private Predicate<DataRow> processLike(Expression.ScalarFunction function) {
        Expression.ScalarExpression leftParam = function.getParameters(0);
        Expression.ScalarExpression rightParam = function.getParameters(1);

        if (leftParam.hasReference() && rightParam.hasConstant()) {
            String from = leftParam.getReference().getFrom();
            String refName = leftParam.getReference().getName();
            String content = rightParam.getConstant().getString();
            Pattern pattern = getPatternFromLike(content);

            return new Predicate<DataRow>() {
                @Override
                public boolean test(DataRow row) {
                    Matcher matcher = pattern.matcher(row.getData(from, refName).toString());
                    // matches requires the pattern to cover the whole value, so "a%" does not
                    // match "ba".
                    return matcher.matches();
                }
            };
        } else {
            logger.logError("Invalid scalar function for less equal: " + function);
            return null;
        }
    }

    /**
     * Takes the same operand shape as LIKE, but the constant is used directly as a Java regular
     * expression.
     */
    private Predicate<DataRow> processRlike(Expression.ScalarFunction function) {
        Expression.ScalarExpression leftParam = function.getParameters(0);
        Expression.ScalarExpression rightParam = function.getParameters(1);

        if (leftParam.hasReference() && rightParam.hasConstant()) {
            String from = leftParam.getReference().getFrom();
            String refName = leftParam.getReference().getName();
            String content = rightParam.getConstant().getString();
            Pattern pattern = getPatternFromRlike(content);

            return new Predicate<DataRow>() {
                @Override
                public boolean test(DataRow row) {
                    // Unanchored search; a null column value throws here.
                    Matcher matcher = pattern.matcher(row.getData(from, refName).toString());
                    return matcher.find();
                }
            };
        } else {
            logger.logError("Invalid scalar function for less equal: " + function);
            return null;
        }
    }

    /**
     * No translation is done. An invalid expression makes Pattern.compile throw
     * PatternSyntaxException while the predicate is being built, not while rows are tested.
     */
    private static Pattern getPatternFromRlike(String content) {
        return Pattern.compile(content);
    }

    /**
     * Converts a LIKE pattern to a regex: % becomes .*, _ becomes ., so both match any
     * character; "a_%" gives "a..*". Other characters, regex metacharacters included, are
     * quoted so they match literally.
     */
    private static Pattern getPatternFromLike(String content) {
        // Characters are translated one at a time from left to right; only a backslash consumes
        // two characters.
        StringBuffer regex = new StringBuffer();
        char[] charArray = content.toCharArray();

        for (int i = 0; i < charArray.length; i++) {
            char current = charArray[i];

            if (current == '%') {
                regex.append(".*");
            } else if (current == '_') {
                regex.append(".");
            } else if (current == '\\') {
                // A backslash before % or _ emits that character literally and skips it. Before
                // any other character the backslash is dropped and that character is matched
                // literally.
                if (i != charArray.length-1) {
                    char next = charArray[i+1];
                    if (next == '%' || next == '_') {
                        // % and _ are not regex metacharacters, so appending them raw matches them
                        // literally. For example, "50\%" becomes \Q5\E\Q0\E% and matches only the
                        // text "50%".
                        regex.append(next);
                        i++;
                    } else {
                        // The character after the backslash is quoted, and i++ skips it so it is
                        // not translated a second time.
                        regex.append(Pattern.quote(String.valueOf(next)));
                        i++;
                    }
                } else {
                    // A trailing backslash has nothing to escape; the regex \\ emitted here
                    // matches one literal backslash.
                    regex.append("\\\\");
                }
            } else {
                // Quoting one character at a time wraps it in \Q...\E, so a dot or bracket in the
                // LIKE text matches only itself.
                regex.append(Pattern.quote(String.valueOf(current)));
            }
        }

        // DOTALL lets the . and .* produced from _ and % also match line terminators, so values
        // containing newlines are still matched.
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
