package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionResolveException;
import com.aliyun.odps.compiler.function.JavaMethodFunction;
import com.aliyun.odps.compiler.function.RequirementLevel;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.SimpleResolvedAggregationFunctionSignature;

import java.lang.reflect.Method;
import java.util.Collection;

/**
 * A built-in window function given by a Java method. DISTINCT and * are checked against the call
 * like an aggregation's; orderBy and windowing tell whether its OVER clause needs, allows or
 * forbids an ORDER BY and a window frame.
 */
public class JavaMethodWindowFunction extends JavaMethodFunction {

    final RequirementLevel orderBy;
    final RequirementLevel windowing;

    JavaMethodWindowFunction(Class clazz, Method method, RequirementLevel distinct,
                             RequirementLevel star, RequirementLevel orderBy,
                             RequirementLevel windowing, boolean isBuiltIn, boolean deterministic) {
        // distinct and star are not kept as fields; they become modifiers exactly as an
        // aggregation's do.
        super(clazz, method, isBuiltIn, deterministic,
              JavaMethodAggregationFunction.getModifiers(distinct, star));
        this.orderBy = orderBy;
        this.windowing = windowing;
    }

    @Override
    public FunctionCategory getCategory() {
        return FunctionCategory.WINDOW;
    }

    /**
     * A window function is planned as an aggregation over its window, in one stage: its partial
     * result is its result.
     */
    @Override
    public ResolvedFunctionSignature resolve(FunctionArgumentsInfo argumentsInfo,
                                             Collection<FunctionResolveException> errors) {
        ResolvedFunctionSignature sig = super.resolve(argumentsInfo, errors);
        // With no return type, the base signature is passed back unwrapped, along with whatever
        // errors resolution added.
        if (sig.getReturnType() == null) {
            return sig;
        }
        // The return type serves as both the partial and the final type.
        return new SimpleResolvedAggregationFunctionSignature(
            sig.getTarget(), sig.getExpectedArgumentTypes(), sig.getReturnType(), sig.getReturnType());
    }
}
