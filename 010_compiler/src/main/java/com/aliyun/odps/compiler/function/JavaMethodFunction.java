/*
 * Specializes the executable-based function for java.lang.reflect.Method. Calls go through
 * Method.invoke on the given instance, and the signature is built by JavaMethodFunctionSignature
 * from the inherited typeConversion, method and modifiers. Reflective parameter and return classes
 * are exposed for callers that need raw Java types.
 */
package com.aliyun.odps.compiler.function;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class JavaMethodFunction extends JavaExecutableFunction {

    public JavaMethodFunction(Class clazz,
                              Method method,
                              boolean isBuiltIn,
                              boolean deterministic) {
        // Passes null modifiers to the five-argument constructor.
        this(clazz, method, isBuiltIn, deterministic, null);
    }

    public JavaMethodFunction(Class clazz,
                              Method method,
                              boolean isBuiltIn,
                              boolean isDeterministic,
                              Map<ModifierType, RequirementLevel> modifiers) {
        super(clazz, method, isBuiltIn, isDeterministic, modifiers);
    }

    @Override
    protected Object invokeExecutable(Object instance, Object[] args) throws InvocationTargetException,
                                                                      IllegalAccessException {
        // Per Method.invoke, the instance is ignored for static methods, and an exception thrown
        // by the method arrives wrapped in InvocationTargetException.
        return ((Method) method).invoke(instance, args);
    }

    @Override
    protected JavaExecutableFunctionSignature createSignature() {
        // Needs typeConversion set beforehand, since the signature constructor resolves every
        // parameter type through it.
        return new JavaMethodFunctionSignature(typeConversion, (Method) method, modifiers);
    }

    public Class<?>[] getJavaParameterTypes(){
        // Returns every Java parameter, including a leading compiler Type parameter that the
        // signature omits.
        return method.getParameterTypes();
    }

    public Class<?> getJavaReturnType(){
        return ((Method) method).getReturnType();
    }
}
