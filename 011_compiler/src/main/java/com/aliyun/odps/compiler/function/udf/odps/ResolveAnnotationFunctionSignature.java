/*
 * Turns a signature annotation string such as "bigint,string->double" into a FunctionSignature.
 * parse splits the text at "->", strips a trailing "*" from either side, and hands each remaining
 * comma list to parseTypesStr. parseTypesStr runs the ODPS ANTLR type grammar and converts each
 * type through TypeInfoParser and TypeUtil.fromOdpsType. The constructor names the inputs arg0,
 * arg1, ..., adds a repeatable "arg" parameter for a vararg, and wraps multiple or struct returns
 * in a tuple. Syntax and type errors surface as IllegalArgumentException whose message is the
 * offending text.
 */
package com.aliyun.odps.compiler.function.udf.odps;

import com.aliyun.odps.compiler.function.FunctionParameterInfo;
import com.aliyun.odps.compiler.function.FunctionParametersInfo;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.function.SimpleFunctionParameterInfo;
import com.aliyun.odps.compiler.function.SimpleFunctionParametersInfo;
import com.aliyun.odps.compiler.parser.OdpsLexer;
import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.compiler.parser.OdpsParserEx;
import com.aliyun.odps.compiler.type.AnyType;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.SimpleTupleType;
import com.aliyun.odps.compiler.type.StructType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.VariableSizeTupleType;
import com.aliyun.odps.compiler.util.TypeUtil;
import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.type.TypeInfoParser;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;

/**
 * 从注解字符串解析的函数签名
 */
public class ResolveAnnotationFunctionSignature implements FunctionSignature {
    String functionName;
    FunctionParametersInfo parametersInfo;
    List<FunctionParameterInfo> inputParams;
    FunctionParameterInfo returnParam;

    public ResolveAnnotationFunctionSignature(String functionName,
                                              List<Type> paramTypes,
                                              Type varArgType,
                                              List<Type> returnTypes) {
        assert functionName != null;
        this.functionName = functionName;
        // 参数
        this.inputParams = toParameterInfos(paramTypes, "arg");
        // A vararg becomes one trailing parameter, allowed zero to Integer.MAX_VALUE times, after
        // the fixed ones; its name has no index suffix.
        if (varArgType != null) {
            this.inputParams.add(
                    new SimpleFunctionParameterInfo("arg", varArgType, 0, Integer.MAX_VALUE));
        }
        this.parametersInfo = new SimpleFunctionParametersInfo(inputParams);
        // 返回值
        assert returnTypes.size() > 0;
        // A lone non-struct return stays a plain "ret0" value; two or more returns, or a single
        // struct, become one SimpleTupleType named "ret", so "string,bigint" gives a two-field
        // tuple.
        if (returnTypes.size() == 1 && !(returnTypes.get(0) instanceof StructType)) {
            this.returnParam = new SimpleFunctionParameterInfo("ret0", returnTypes.get(0));
        } else {
            Type returnType = new SimpleTupleType(returnTypes);
            this.returnParam = new SimpleFunctionParameterInfo("ret", returnType);
        }
    }

    /**
     * Names each type by position: with prefix "arg", three types give arg0, arg1 and arg2.
     */
    List<FunctionParameterInfo> toParameterInfos(List<? extends Type> types, String namePrefix) {
        List<FunctionParameterInfo> paramInfos = new ArrayList<>();
        for (int i = 0; i < types.size(); i++) {
            Type paramType = types.get(i);
            paramInfos.add(new SimpleFunctionParameterInfo(namePrefix + i, paramType));
        }
        return paramInfos;
    }

    @Override
    public String getName() {
        return functionName;
    }

    @Override
    public FunctionParametersInfo getParametersInfo() {
        return parametersInfo;
    }

    @Override
    public FunctionParameterInfo getReturnType() {
        return returnParam;
    }

    /**
     * 解析函数签名
     *
     * @param allowVarSizeRetType - 是否支持变参返回值类型
     */
    public static ResolveAnnotationFunctionSignature parse(
            String functionName,
            String signatureStr,
            boolean allowVarSizeRetType) {
        assert functionName != null;

        int i = signatureStr.indexOf("->");
        if (i < 0) {
            throw new IllegalArgumentException("missing ->");
        }
        // 参数类型和变参类型(可选的)
        String paramTypesStr = signatureStr.substring(0, i);
        Type varArgType = null;
        // A trailing "*" marks a vararg of type ANY and is cut off along with its preceding comma:
        // "string,bigint,*" becomes "string,bigint", while "*" alone, or a comma only at index 0,
        // leaves no fixed parameters.
        if (paramTypesStr.trim().endsWith("*")) {
            varArgType = PrimitiveTypes.ANY;
            // FIXME: extract type for var arg.
            int index = paramTypesStr.lastIndexOf(',');
            if (index <= 0) {
                paramTypesStr = "";
            } else {
                paramTypesStr = paramTypesStr.substring(0, index);
            }
        }
        // Parameters may be declared ANY; return types may not, because the second parseTypesStr
        // call passes false.
        List<Type> paramTypes = parseTypesStr(paramTypesStr, true);
        // 返回值类型(可选的)
        String returnTypeStr = signatureStr.substring(i + 2).trim();
        // A trailing "*" on the return side is handled only when allowVarSizeRetType is set:
        // "string,*" is cut to "string", then a VariableSizeTupleType of STRING is appended, so
        // two types reach the constructor and it builds a tuple return.
        boolean ignoredReturnValue = allowVarSizeRetType && returnTypeStr.endsWith("*");
        if (ignoredReturnValue) {
            int index = returnTypeStr.lastIndexOf(',');
            if (index <= 0) {
                returnTypeStr = "";
            } else {
                returnTypeStr = returnTypeStr.substring(0, index);
            }
        }
        List<Type> returnTypes = parseTypesStr(returnTypeStr, false);
        if (ignoredReturnValue) {
            returnTypes.add(new VariableSizeTupleType(PrimitiveTypes.STRING));
        }
        // An empty return side, such as "bigint->", is rejected here because the constructor needs
        // at least one return type.
        if (returnTypes.size() == 0) {
            throw new IllegalArgumentException(returnTypeStr);
        }
        return new ResolveAnnotationFunctionSignature(functionName,
                paramTypes,
                varArgType,
                returnTypes);
    }

    /**
     * 解析类型字符串
     *
     * @param acceptAny - 是否接受ANY类型
     */
    public static List<Type> parseTypesStr(String typesStr, boolean acceptAny) {
        typesStr = typesStr.trim();
        // Returns a new mutable list, since parse may append the variable-size tuple to the
        // result.
        if (typesStr.length() == 0) {
            return new ArrayList<Type>(0);
        }

        OdpsParserEx parser = new OdpsParserEx(new OdpsLexer(new ANTLRInputStream(typesStr)));
        AnnotationErrorListener errorListener = new AnnotationErrorListener();
        // The listener throws on the first syntax error, so a malformed list aborts inside
        // anyTypeList instead of yielding a partial parse tree.
        parser.addErrorListener(errorListener);
        OdpsParser.AnyTypeListContext colTypeListContext = parser.anyTypeList();
        List<OdpsParser.AnyTypeContext> colTypes = colTypeListContext.anyType();
        int numOfTypes = colTypes.size();

        List<Type> types = new ArrayList<>(numOfTypes);
        for (OdpsParser.AnyTypeContext colType : colTypes) {
            // Each type's text is trimmed and upper-cased before matching, so "any" and "Any" also
            // count as ANY.
            String typeStr = colType.getText().trim().toUpperCase();
            if (acceptAny && typeStr.equals("ANY")) {
                types.add(AnyType.ANY);
                continue;
            }
            try {
                errorListener.setTypeStr(typesStr);
                TypeInfo typeInfo = TypeInfoParser.getTypeInfoFromTypeString(typeStr);
                Type type = TypeUtil.fromOdpsType(typeInfo);
                types.add(type);
            } catch (IllegalArgumentException iae) {
                throw new IllegalArgumentException(typeStr);
            }
        }
        return types;
    }

    /**
     * Turns ANTLR syntax errors into IllegalArgumentException, so callers face one exception type
     * for both grammar and type failures.
     */
    private static class AnnotationErrorListener extends BaseErrorListener {

        private String typeStr;

        @Override
        public void syntaxError(final Recognizer<?, ?> recognizer, final Object offendingSymbol,
                                final int line, final int charPositionInLine,
                                final String msg, final RecognitionException e) {
            // The message is the stored typeStr when one was set, otherwise the offending token's
            // text; once taken, that text is kept for later errors on this listener.
            if (typeStr == null) {
                if (offendingSymbol instanceof Token) {
                    typeStr = ((Token) offendingSymbol).getText();
                }
            }
            throw new IllegalArgumentException(typeStr);
        }

        void setTypeStr(String typeStr) {
            this.typeStr = typeStr;
        }
    }
}
