package com.aliyun.odps.sqltask.localrun.operation.util;

import alsario.odps.ExpressionProtos;
import alsario.odps.TypeInfoProtos;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * To manage variables that store constant data.
 * Require extra logic for constant maps, arrays, and structs.
 */
public class DataVariableManager {

    private int arrayIdx = 0;
    private int mapIdx = 0;
    private int structIdx = 0;
    private int byteArrayIdx = 0;

    private boolean isComplexConstant(ExpressionProtos.Constant constant) {
        return constant.hasArray() ||
                        constant.hasMap() ||
                        constant.hasStruct();
    }

    /**
     * Scalar constants come back as inline literals. Arrays and maps come back as a variable name,
     * and the statements that declare and fill that variable are appended to initCode. A struct
     * constant carries no field names, so it stops generation with an exception naming it.
     */
    public String processConstant(ExpressionProtos.Constant constant, List<String> initCode) {
        if (!isComplexConstant(constant)) {
            return LocalRunUtils.getConstantLiteral(constant);
        }

        if (constant.hasArray()) {
            return processConstArray(constant, initCode);
        }

        if (constant.hasMap()) {
            return processConstMap(constant, initCode);
        }

        throw new IllegalArgumentException("Failed to process struct constant: " + constant);
    }

    public String processConstMap(ExpressionProtos.Constant constant, List<String> initCode) {
        String varName = "map" + arrayIdx;
        arrayIdx++;
        initCode.add("Map<Object, Object> " + varName + " = new HashMap();");
        int count = constant.getMap().getKeysCount();
        for (int i = 0; i < count; ++i) {
            // get key string
            ExpressionProtos.Constant key = constant.getMap().getKeys(i);
            String keyStr = LocalRunUtils.getConstantLiteral(key);
            // get value string
            ExpressionProtos.Constant value = constant.getMap().getValues(i).getValue();
            // The recursive call appends any nested declarations to initCode before the put line
            // below, so a nested variable is declared before it is used.
            String valueStr = constant.getMap().getValues(i).hasNull() ? "null" : processConstant(value, initCode);
            // add statement for map entry
            initCode.add(String.format("%s.put(%s,%s);", varName, keyStr, valueStr));
        }
        return varName;
    }

    public String processConstArray(ExpressionProtos.Constant constant, List<String> initCode) {
        String varName = "array" + arrayIdx;
        arrayIdx++;
        initCode.add("ArrayList<Object> " + varName + " = new ArrayList();");
        // Each item emits exactly one add statement. An item with none of the known fields stops
        // generation with an exception naming the whole constant.
        for (ExpressionProtos.ArrayAny.ArrayItem item : constant.getArray().getItemList()) {
            if (item.hasArrayBool()) {
                initCode.add(varName + ".add(new Boolean(" + item.getArrayBool() + "));");
            } else if (item.hasArrayDatetime()) {
                initCode.add(varName + ".add(new Date(" + item.getArrayDatetime() + "L));");
            } else if (item.hasArrayDecimal()) {
                initCode.add(varName + ".add(new BigDecimal(\"" + item.getArrayDecimal() + "\"));");
            } else if (item.hasArrayDouble()) {
                initCode.add(varName + ".add(new Double(" + item.getArrayDouble() + "));");
            } else if (item.hasArrayInteger()) {
                initCode.add(varName + ".add(new Integer(" + item.getArrayInteger() + "));");
            } else if (item.hasArrayNull()) {
                initCode.add(varName + ".add(null);");
            } else if (item.hasArrayString()) {
                initCode.add(varName + ".add(new String(\"" + toJavaStringContent(item.getArrayString()) + "\"));");
            } else if (item.hasValue()) {
                // A nested constant's own declaration lines are appended first, so its variable
                // already exists when this add runs.
                initCode.add(varName + ".add(" + processConstant(item.getValue(), initCode) + ");");
            } else {
                throw new IllegalArgumentException(
                        "Failed to process array constant: " + constant);
            }
        }
        return varName;
    }

    /**
     * Escapes text for use inside a Java string literal. Backslash and double quote get a leading
     * backslash, and control characters and DEL become three-digit octal escapes. For example,
     * newline (10) becomes \012.
     */
    private static String toJavaStringContent(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '"') {
                sb.append("\\\"");
            } else if (c < 0x20 || c == 0x7f) {
                sb.append(String.format("\\%03o", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Draws from the same counter as processConstArray, so names handed out here never clash with
     * arrays declared there.
     */
    public String allocateArrayName() {
        String ret = "array" + arrayIdx;
        arrayIdx++;
        return ret;
    }

    /**
     * Emits the text as a byte array literal of its UTF-8 bytes, then a String built from it. For
     * example, "AB" gives {65, 66}. The counter is bumped only after both names are used, so they
     * share a suffix.
     */
    public String processStringLiteral(String str, List<String> initCode) {
        // declare byte []
        String byteArrName = "byteArr" + byteArrayIdx;
        StringBuilder stringBuilder = new StringBuilder();
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            stringBuilder.append(bytes[i]);
            if (i != bytes.length - 1) {
                stringBuilder.append(", ");
            }
        }
        initCode.add(String.format("byte[] " + byteArrName + " = new byte[] {%s};", stringBuilder.toString()));

        // convert byte[] back to string
        String strName = "byteArrStr" + byteArrayIdx;
        initCode.add("String " + strName + " = new String(" + byteArrName + ", java.nio.charset.StandardCharsets.UTF_8);");

        byteArrayIdx++;
        return strName;
    }

    public String processStructTypeInfo(TypeInfoProtos.TypeInfo typeInfo, List<String> initCode) {
        String typeStr = LocalRunUtils.generateColumnTypeInfo(typeInfo);
        return processStringLiteral(typeStr, initCode);
    }
}
