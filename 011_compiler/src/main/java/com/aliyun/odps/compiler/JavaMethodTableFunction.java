package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.JavaMethodFunction;
import com.aliyun.odps.compiler.function.TableFunction;

import java.lang.reflect.Method;

/**
 * A built-in table-valued function given by a Java method; its return type describes one row.
 */
public class JavaMethodTableFunction extends JavaMethodFunction implements TableFunction {

    JavaMethodTableFunction(Class clazz, Method method, boolean isBuiltIn, boolean deterministic) {
        super(clazz, method, isBuiltIn, deterministic);
    }

    @Override
    public FunctionCategory getCategory() {
        // Only the category sets this apart from JavaMethodFunction; the constructor passes
        // everything through unchanged.
        return FunctionCategory.TABLE_VALUED;
    }
}
