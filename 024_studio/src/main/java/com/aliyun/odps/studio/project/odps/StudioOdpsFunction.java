/*
 * Wraps a compiler function so it can appear as a studio entity. Signature, resolution, invocation
 * and the other queries go straight to the wrapped function, while the category read at
 * construction chooses the icon. getSignatureString renders a signature as name(parameter
 * types):return type, and toString uses it for display.
 */
package com.aliyun.odps.studio.project.odps;

import com.aliyun.odps.compiler.function.Function;
import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.FunctionParameterInfo;
import com.aliyun.odps.compiler.function.FunctionResolveException;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.type.TupleType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.swing.Icon;

public class StudioOdpsFunction extends StudioOdpsEntityBase implements Function {

    private Function function;

    /**
     * Captured once from the wrapped function, so getIcon keeps using it even though getCategory
     * asks the function on each call.
     */
    private FunctionCategory functionCategory;

    public StudioOdpsFunction() {
    }

    public StudioOdpsFunction(Function resolvedFunction) {
        this.function = resolvedFunction;
        this.functionCategory = resolvedFunction.getCategory();
    }

    @Override
    public FunctionSignature getSignature() {
        return function.getSignature();
    }

    @Override
    public ResolvedFunctionSignature resolve(FunctionArgumentsInfo arguments,
            Collection<FunctionResolveException> resolveErrors) {
        return function.resolve(arguments, resolveErrors);
    }

    @Override
    public Object invoke(ResolvedFunctionSignature resolvedSig, Object[] args) {
        return function.invoke(resolvedSig, args);
    }

    @Override
    public boolean isBuiltIn() {
        return function.isBuiltIn();
    }

    @Override
    public FunctionCategory getCategory() {
        return function.getCategory();
    }

    @Override
    public String getName() {
        return function.getName();
    }

    public Date getLastModifiedTime() {
        return null;
    }

    @Override
    public String toString() {
        // Shares the formatting of getSignatureString, including its placeholder when the wrapped
        // function has no signature.
        FunctionSignature functionSignature = function.getSignature();
        return getSignatureString(functionSignature);
    }

    @Override
    public Icon getIcon() {
        Icon icon = null;
        // Categories not listed here leave the icon null.
        switch (functionCategory) {
            case SCALAR:
                icon = StudioManager.icons().SCALAR_FUNCTION();
                break;
            case AGGREGATOR:
                icon = StudioManager.icons().AGGREGATION_FUNCTION();
                break;
            case WINDOW:
                icon = StudioManager.icons().WINDOWING_FUNCTION();
                break;
            case TABLE_VALUED:
                icon = StudioManager.icons().TABLE_FUNCTION();
                break;
            case NOT_LOADED:
                icon = StudioManager.icons().ERROR_FUNCTION();
                break;
        }
        return icon;
    }

    @Override
    public boolean isDeterministic() {
        return function.isDeterministic();
    }

    @Override
    public void initialize(FunctionExecutionContext context) {
        function.initialize(context);
    }

    private static String formatFunctionParameterInfo(FunctionParameterInfo functionParameterInfo) {
        // Tuple types are written out by StringUtil; any other type is shown by its name.
        Type type = functionParameterInfo.getType();
        if (type instanceof TupleType) {
            return StringUtil.tupleTypeToString((TupleType) type);
        } else {
            return type.getName();
        }
    }

    public static String getSignatureString(FunctionSignature funcSig) {
        // A null signature yields the localized placeholder text.
        if (funcSig == null) {
            return StudioBundle.msg("Formatter.function.signature");
        }
        // Each parameter and the return type are formatted the same way, and the parameters are
        // joined with a comma and a space. For example, a function f with parameter types named
        // int and string, returning a type named boolean, gives f(int, string):boolean.
        List<FunctionParameterInfo> parameters = funcSig.getParametersInfo().getParameters();
        FunctionParameterInfo returnType = funcSig.getReturnType();

        ArrayList<String> formattedParamList = new ArrayList<>(parameters.size());
        for (FunctionParameterInfo param : parameters) {
            formattedParamList.add(formatFunctionParameterInfo(param));
        }

        String paramListString = StringUtil.join(", ", formattedParamList);
        return funcSig.getName() + '(' + paramListString + "):" + formatFunctionParameterInfo(returnType);
    }

}
