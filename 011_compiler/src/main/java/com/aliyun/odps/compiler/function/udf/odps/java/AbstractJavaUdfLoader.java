/*
 * Shared loading path for Java UDF loaders: loadFunctions asks the subclass's
 * loadFunctionsInternal for candidate functions, initializes each with the context stored by
 * initialize, and collects the survivors into a LoadedFunctions. initialize therefore has to run
 * first, or each function is initialized with a null context.
 */
package com.aliyun.odps.compiler.function.udf.odps.java;

import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.UdfResolveException;
import com.aliyun.odps.compiler.function.udf.JavaUdfFunction;
import com.aliyun.odps.compiler.meta.Function;

import java.util.List;

public abstract class AbstractJavaUdfLoader implements JavaUdfLoader {
    private FunctionExecutionContext context;

    @Override
    public LoadedFunctions<?> loadFunctions(Class<?> clazz, Function metaFunction) {
        List<? extends JavaUdfFunction> javaUdfFunctions = loadFunctionsInternal(clazz, metaFunction);
        // Null from the subclass means it does not handle the class and is passed on as null,
        // whereas an empty list yields an empty LoadedFunctions.
        if (javaUdfFunctions == null)
            return null;

        LoadedFunctions<JavaUdfFunction> loaded = new LoadedFunctions<JavaUdfFunction>();

        for (JavaUdfFunction javaUdfFunction : javaUdfFunctions) {
            try {
                // NOTE: exceptions(warnings) during initialization are handled here.
                javaUdfFunction.initialize(context);
            } catch (UdfResolveException ex) {
                // A UdfResolveException drops only that function and keeps its error as a warning;
                // other exceptions propagate and end the whole load.
                loaded.warn(ex);
                continue;
            }
            loaded.add(javaUdfFunction);
        }

        return loaded;
    }

    /**
     * NOTE: 子类重写
     */
    abstract public List<? extends JavaUdfFunction> loadFunctionsInternal(Class<?> clazz, Function metaFunction);

    @Override
    public void initialize(FunctionExecutionContext context) {
        this.context = context;
    }
}
