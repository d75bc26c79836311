/*
 * Models an ODPS UDAF written in the evaluator style, where the function class holds public nested
 * UDAFEvaluator classes. loadOldStyledUdaf scans those nested classes, validates each one, picks
 * its iterate, terminate and merge methods, and builds one instance per usable evaluator.
 * initialize then builds the signature from the iterate parameter types and the terminate return
 * type. It also stores the TypeConversion that the later type getters depend on, so those getters
 * need initialize to have run.
 */
package com.aliyun.odps.compiler.function.udf.odps.java;

import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.FunctionParameterInfo;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.function.SimpleFunctionParameterInfo;
import com.aliyun.odps.compiler.function.SimpleFunctionSignature;
import com.aliyun.odps.compiler.function.UdfResolveException;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConversion;
import com.aliyun.odps.compiler.util.UdfTypeEnable;
import com.aliyun.odps.udf.AggrBufferEvaluator;
import com.aliyun.odps.udf.UDAFEvaluator;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 解析和加载UDAFEvaluator接口实现的类的信息
 */
public class OdpsJavaEvaluatorUdaf extends OdpsJavaUdaf {
    Class<? extends UDAFEvaluator> evalClass;   // class类型
    Method input;   // udaf的迭代函数iterate()
    Method output;  // udaf的终止函数terminate()
    Method merge;   // udaf的局部聚合函数merge()
    TypeConversion typeConversion;

    /**
     * @param udfClass     - class类型
     * @param evalClass    - class类型
     * @param input        - iterate()入口方法
     * @param output       - terminate()出口方法
     * @param merge        - merge()局部聚合方法
     */
    public OdpsJavaEvaluatorUdaf(Function metaFunction, Class udfClass, Class evalClass, Method input, Method output, Method merge) {
        // udfClass is the enclosing function class handed to the parent, while evalClass is the
        // nested evaluator itself.
        super(metaFunction, udfClass, null);
        this.evalClass = evalClass;
        this.input = input;
        this.output = output;
        this.merge = merge;
    }

    /**
     * 初始化
     * 设置字段: typeConversion / sig
     */
    @Override
    public void initialize(FunctionExecutionContext context) {
        // typeConversion is stored before the signature is resolved because getType and the
        // partial and return type getters read it later; sig is set before validation so that
        // validate sees it.
        super.initialize(context);
        this.typeConversion = context.getTypeConversion();
        this.sig = makeSig(resolveSignature(typeConversion));
        UdfTypeEnable.validate(sig, typeConversion);
    }

    /**
     * 获取函数输入参数/输出参数, 返回函数签名
     *
     * @return 函数签名
     */
    private FunctionSignature resolveSignature(TypeConversion typeConversion) {
        // The local list shadows the input field, so the iterate Method is reached as this.input;
        // names p0, p1, ... come from the list size at each step.
        List<FunctionParameterInfo> input = new ArrayList<FunctionParameterInfo>();
        // 1. 获取输入参数
        for (Class<?> paramType : this.input.getParameterTypes()) {
            // 转换成Type
            Type type = typeConversion.getLanguageExtension(TypeConversion.Language.JAVA).resolveType(paramType);
            // An unmapped Java parameter type fails the whole signature with a
            // UdfResolveException, which AbstractJavaUdfLoader.loadFunctions records as a warning
            // when it drives initialize.
            if (type == null) {
                throw new UdfResolveException("function.udf.load.type", new Object[]{paramType});
            }
            input.add(new SimpleFunctionParameterInfo("p" + input.size(), type));
        }

        // 变参时最后一个参数可重复
        if (this.input.isVarArgs() && input.size() > 0) {
            // For a varargs iterate such as iterate(a, b...), p0 stays single and p1 is re-added
            // with bounds 0 to Integer.MAX_VALUE so it may repeat.
            FunctionParameterInfo last = input.get(input.size() - 1);
            input.remove(input.size() - 1);
            input.add(new SimpleFunctionParameterInfo(last.getName(), last.getType(), 0, Integer.MAX_VALUE));
        }

        // 2. 获取返回值
        Type retType = typeConversion.getLanguageExtension(TypeConversion.Language.JAVA).resolveType(this.output.getReturnType());
        if (retType == null) {
            throw new UdfResolveException("function.udf.load.type", new Object[]{this.output.getReturnType()});
        }

        // 返回值
        SimpleFunctionParameterInfo output =
                new SimpleFunctionParameterInfo("ret", retType);
        // 函数签名
        return new SimpleFunctionSignature(super.functionName, input, output);
    }

    /**
     * 获取UDAFEvaluator接口实现的类的方法
     * 放入到udfs集合中
     *
     * @param clazz        - class类型
     */
    public static List<OdpsJavaUdaf> loadOldStyledUdaf(Function metaFunction, Class<?> clazz) {
        List<OdpsJavaUdaf> udfs = new ArrayList<>();

        // The first evaluator that fails validation is kept together with its exception, and is
        // reported only if no evaluator at all is usable.
        Class invalidEvalClass = null;
        Exception invalidEvalException = null;

        // 1. 遍历类的声明的所有Type(public可见性的),过滤拿到UDAFEvaluator子类type
        // UDAFEvaluator实现类为公共的内部类
        for (Class innerClass : clazz.getClasses()) {
            // 2. 遍历类方法(可见性的,同时也过滤掉了构造函数)
            if (UDAFEvaluator.class.isAssignableFrom(innerClass)) {
                @SuppressWarnings("unchecked")
                Class<? extends UDAFEvaluator> p = (Class<? extends UDAFEvaluator>) innerClass;
                try {
                    UDAFEvaluatorValidator.validUDAFEvaluator((Class) p);
                } catch (Exception uae) {
                    if (invalidEvalClass == null) {
                        invalidEvalClass = p;
                        invalidEvalException = uae;
                    }
                    continue;
                }

                Method input = null;
                Method output = null;
                Method merge = null;

                // 3. 过滤拿到UDAFEvaluator子类中的public 方法iterate()/terminate()/merge()
                for (Method method : innerClass.getMethods()) {
                    // getMethods includes inherited public methods. A second iterate clears input
                    // and stops the scan, so overloaded iterate methods cause the evaluator to be
                    // skipped below with no error kept; for terminate and merge, the last one seen
                    // wins.
                    if (method.getName().equals("iterate")) {
                        if (input != null) {
                            input = null;
                            break;
                        }
                        input = method;
                    }
                    if (method.getName().equals("terminate")) {
                        output = method;
                    }
                    if (method.getName().equals("merge")) {
                        merge = method;
                    }
                }

                // 缺少入口或出口方法，则当前类Type是无效的UDAFEvaluator实现
                if (input == null || output == null) {
                    // This skip is silent and is not recorded as an invalid evaluator; only merge
                    // may stay null.
                    continue;
                }

                udfs.add(new OdpsJavaEvaluatorUdaf(metaFunction, clazz, innerClass, input, output, merge));
            }
        }
        // With nothing usable, the error names the function and either says no evaluator class was
        // found or quotes the first validation failure.
        if (udfs.isEmpty()) {
            if (invalidEvalException == null) {
                throw new UdfResolveException("function.udaf.no.eval.class", new Object[]{clazz, metaFunction.getName()});
            }

            throw new UdfResolveException("function.udaf.invalid.eval", new Object[]{invalidEvalClass,
                    metaFunction.getName(), invalidEvalException.getMessage()});
        }

        return udfs;
    }

    /**
     * Odps UDAF版本
     */
    @Override
    public String getVersion() {
        // V1
        return "V1";
    }

    /**
     * java class类型
     *
     * @return - class类型
     */
    public Class getEvaluatorClass() {
        return evalClass;
    }

    /**
     * Cache for getPartialClass, filled on the first call once merge has a parameter.
     */
    Class partialClass = null;

    /**
     * merge()第一个参数的class类型
     *
     * @return - class类型
     */
    public Class getPartialClass() {
        // The partial class is the first parameter type of merge; with no merge, or a merge
        // without parameters, the result is null and is recomputed on the next call.
        if (partialClass == null && merge != null) {
            Class<?>[] paramTypes = merge.getParameterTypes();
            if (paramTypes.length > 0) {
                partialClass = paramTypes[0];
            }
        }
        return partialClass;
    }

    /**
     * 返回当前类是否为AggrBufferEvaluator的子类
     */
    public boolean isAggrBufferEvaluator() {
        return AggrBufferEvaluator.class.isAssignableFrom(evalClass);
    }

    /**
     * 局部聚合结果的Type
     */
    public Type getPartialType() {
        return getType(getPartialClass());
    }

    /**
     * iterate()返回值的Type
     */
    public Type getIterateReturnType() {
        return getType(input.getReturnType());
    }

    /**
     * merge()返回值的Type
     */
    public Type getMergeReturnType() {
        return getType(merge.getReturnType());
    }

    private Type getType(Class<?> returnType) {
        // Java版本void
        if (returnType == void.class) {
            return null;
        }

        return typeConversion.getLanguageExtension(TypeConversion.Language.JAVA).resolveType(returnType);
    }

    @Override
    public String toString() {
        // Prefixes the evaluator class so that instances built from the same outer class can be
        // told apart.
        return evalClass.toString() + ':' + super.toString();
    }

}
