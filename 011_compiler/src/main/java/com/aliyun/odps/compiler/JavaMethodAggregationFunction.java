/*
 * Exposes a reflected Java method as an aggregation function. The constructor turns the DISTINCT
 * and STAR requirement levels into a modifiers map for the JavaMethodFunction superclass. resolve
 * reuses the superclass's argument resolution and wraps the result in an aggregation signature,
 * and the category reported is always AGGREGATOR.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.AggregationFunction;
import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionResolveException;
import com.aliyun.odps.compiler.function.JavaMethodFunction;
import com.aliyun.odps.compiler.function.ModifierType;
import com.aliyun.odps.compiler.function.RequirementLevel;
import com.aliyun.odps.compiler.function.ResolvedAggregationFunctionSignature;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.SimpleResolvedAggregationFunctionSignature;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class JavaMethodAggregationFunction extends JavaMethodFunction implements AggregationFunction {

    boolean allowStar, allowDistinct;

    JavaMethodAggregationFunction(Class clazz,
                                  Method method,
                                  RequirementLevel distinct,
                                  RequirementLevel star,
                                  boolean isBuiltIn,
                                  boolean deterministic) {
        // The modifiers map is built before the superclass runs and is passed in with the built-in
        // and deterministic flags.
        super(clazz, method, isBuiltIn, deterministic, getModifiers(distinct, star));
        this.allowStar = allowStar;
        this.allowDistinct = allowDistinct;
    }

    @Override
    public ResolvedAggregationFunctionSignature resolve(FunctionArgumentsInfo arguments,
                                                        Collection<FunctionResolveException> resolveErrors) {
        // Argument matching is delegated, and any failures the superclass reports go into
        // resolveErrors.
        ResolvedFunctionSignature sig = super.resolve(arguments, resolveErrors);
        // The target and expected argument types are carried over, and the resolved return type
        // fills both of the last two arguments.
        return new SimpleResolvedAggregationFunctionSignature(sig.getTarget(), sig.getExpectedArgumentTypes(), sig.getReturnType(), sig.getReturnType());
    }

    /**
     * Always holds exactly the two keys DISTINCT and STAR, with the given levels stored as they
     * are.
     */
    static Map<ModifierType, RequirementLevel> getModifiers(RequirementLevel distinct, RequirementLevel star) {
        Map<ModifierType, RequirementLevel> modifiers = new HashMap<ModifierType, RequirementLevel>(2);
        modifiers.put(ModifierType.DISTINCT, distinct);
        modifiers.put(ModifierType.STAR, star);
        return modifiers;
    }

    @Override
    public FunctionCategory getCategory() {
        return FunctionCategory.AGGREGATOR;
    }

}
