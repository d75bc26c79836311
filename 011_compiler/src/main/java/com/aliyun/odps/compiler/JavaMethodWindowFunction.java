package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.JavaMethodFunction;
import com.aliyun.odps.compiler.function.RequirementLevel;

import java.lang.reflect.Method;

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
        super(clazz, method, isBuiltIn, deterministic,
              JavaMethodAggregationFunction.getModifiers(distinct, star));
        this.orderBy = orderBy;
        this.windowing = windowing;
    }

    @Override
    public FunctionCategory getCategory() {
        return FunctionCategory.WINDOW;
    }
}
