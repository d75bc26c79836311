package com.aliyun.odps.compiler.function.udf.odps.java;

import com.aliyun.odps.compiler.function.FunctionExecutionContextInsider;
import com.aliyun.odps.compiler.meta.Function;

/**
 * A null result means this loader does not handle the class.
 */
public interface JavaUdfLoader extends FunctionExecutionContextInsider {
    /**
     * 加载java UDF
     *
     * @param clazz        - java class
     * @param metaFunction - 函数元数据
     */
    LoadedFunctions<?> loadFunctions(Class<?> clazz, Function metaFunction);

}
