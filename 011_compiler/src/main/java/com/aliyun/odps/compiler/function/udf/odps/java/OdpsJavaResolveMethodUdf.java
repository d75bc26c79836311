/*
 * A scalar Java UDF whose signature depends on each call's arguments. resolve passes
 * getSignatureFromUserCode the function's resources, captured from the metadata at construction,
 * together with the argument info. A failure there is recorded in matchErrors and answered with a
 * signature that carries the argument types but a null return. getSignature offers no fixed
 * signature, and invoke throws.
 */
package com.aliyun.odps.compiler.function.udf.odps.java;

import com.aliyun.odps.compiler.function.FunctionArgumentInfo;
import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionResolveException;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.function.ResolveMethodInvokingException;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.ScalarFunction;
import com.aliyun.odps.compiler.function.SimpleResolvedFunctionSignature;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.type.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OdpsJavaResolveMethodUdf extends OdpsJavaUdfFunction implements ScalarFunction {
    List<Resource> resources;

    OdpsJavaResolveMethodUdf(Function metaFunction, Class udfClass) {
        super(metaFunction, udfClass);
        resources = metaFunction.getResources();
    }

    /**
     * @param argsInfo     - 函数实参
     */
    @Override
    public ResolvedFunctionSignature resolve(FunctionArgumentsInfo argsInfo, Collection<FunctionResolveException> matchErrors) {
        // Argument types are gathered before user code runs so the fallback signature can still
        // report them; if gathering itself throws, the list holds only the types read so far.
        List<Type> paramTypes = new ArrayList<>();
        try {
            // 参数
            for (int i = 0; i < argsInfo.getArguments().size(); i++) {
                FunctionArgumentInfo argumentInfo = argsInfo.getArguments().get(i);
                paramTypes.add(argumentInfo.getType());
            }
            return getSignatureFromUserCode(this, resources, argsInfo);
        }
        // 反射-Throwable-构造Resolve解析异常
        catch (Throwable e) {
            // Catching Throwable also turns Errors raised while running user code into a match
            // error instead of ending resolution.
            matchErrors.add(new ResolveMethodInvokingException(udfClass, e));
            return new SimpleResolvedFunctionSignature(this, paramTypes, null);
        }
    }

    /**
     * 获取函数签名
     * 1. java静态类型时. 可以直接使用JavaUDFFunction的签名
     * 2. JavaUDFFunction需要通过@Resolve注解和传入的参数(FunctionArgumentsInfo)获得该函数签名. (类似重载)
     * 3. 针对当前不同的函数, 函数签名可能不同, 所以这里返回值null
     */
    @Override
    public FunctionSignature getSignature() {
        // No single signature exists because each call can resolve differently, so null is
        // returned and resolve must be used instead.
        return null;
    }

    @Override
    public Object invoke(ResolvedFunctionSignature resolvedSig, Object[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public FunctionCategory getCategory() {
        return FunctionCategory.SCALAR;
    }
}
