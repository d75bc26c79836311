package com.aliyun.odps.xlib.common.expression;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 该类型的函数统一处理与抽象逻辑函数的有关操作
 * 如创建、执行等
 * 
 *
 */
public class LogicFuncUtil {
    
    /**
     * 从字符串形式表示的<strong>单个</strong>逻辑表达式中提取变量名<br>
     * 常量暂时脱出，不加入变量名列表中<br>
     * 注意：<br>
     * ――IS NaN,IS .XX,IS NULL的变量不加入列表中
     * 
     * @param expression 字符串形式表示的单个逻辑表达式
     * @return 提取的变量名数组
     * @throws Exception 解析失败时抛出
     */
    public static String[] getSymbolsFromExpr(String expression) throws Exception
    {
        return LogicFuncUtilImpl.getSymbolsFromExpr(expression);
    }

    /**
     * 获得左式被判定为NaN（左式只能是变量名）
     * 
     *  @param variableName 变量名
     *  @return 被判定为NaN的表达式
     */
    public static String getIsNanExpr(String variableName){
        // NaN is the only value not equal to itself, so this expression is true for NaN alone.
        return variableName+" != "+variableName;
    }

    /**
     * 获得左式被判定为±Inf（左式只能是变量名）
     * 
     *  @param variableName 变量名
     *  @return 被判定为±Inf的表达式
     */
    public static String getIsInfExpr(String variableName){
        // Subtracting 1 leaves only an infinity unchanged in floating point, so this matches
        // either +Inf or -Inf. Very large finite doubles where 1 is below precision also satisfy
        // it.
        return variableName+"-1 == "+variableName;
    }

    /**
     * 获得左式被判定为Inf（左式只能是变量名）
     * 
     *  @param variableName 变量名
     *  @return 被判定为Inf的表达式
     */
    public static String getIsPositiveInfExpr(String variableName){
        // The sign test splits the infinity check into the positive and negative cases. For
        // example, "x" gives "x>0 && x-1 == x".
        return variableName+">0 && "+LogicFuncUtil.getIsInfExpr(variableName);
    }

    /**
     * 获得左式被判定为-Inf（左式只能是变量名）
     * 
     *  @param variableName 变量名
     *  @return 被判定为-Inf的表达式
     */
    public static String getIsNegativeInfExpr(String variableName){
        return variableName+"<0 && "+LogicFuncUtil.getIsInfExpr(variableName);
    }

    /**
     * 将LogicFunc对象序列化成一个JSON字符串
     * 
     * @param logicFuncObj 需要序列化的抽象逻辑函数
     * @return 含有语法树+函数信息的JSON字符串
     */
    public static String serialize(LogicFunc logicFuncObj) {
        // The result is the Gson JSON form of the object's fields; the empty string assigned first
        // is always replaced.
        String jsonStr = new String();
        Gson gson = new Gson();
        jsonStr = gson.toJson(logicFuncObj);

        return jsonStr;
    }

    /**
     * 根据已有的逻辑表达式来创建抽象逻辑函数
     * 
     * @param expr 逻辑表达式字符串
     * @param colNamesArr 存储了涉及的变量名，为空则不能有变量名
     * @return 执行该逻辑操作的抽象逻辑函数
     */
    public static LogicFunc create(String expr, ArrayList<String> colNamesArr) throws Exception{
        return LogicFuncUtilImpl.create(expr, colNamesArr);
    }

    /**
     * 根据已有的逻辑表达式来创建抽象逻辑函数
     * 
     * @param expr 逻辑表达式字符串
     * @return LogicFunc 执行该逻辑操作的抽象逻辑函数
     */
    public static LogicFunc create(String expr) throws Exception{
        return LogicFuncUtilImpl.create(expr);
    }

    /**
     * 根据已有的逻辑表达式来创建抽象逻辑函数，返回JSON格式的字符串
     * 
     * @param expr 逻辑表达式字符串
     * @param colNamesArr 存储了涉及的变量名，为空则不能有变量名
     * @return 序列化后的抽象逻辑函数
     */
    public static String serializedCreate(String expr, String[] colNamesArr) throws Exception{
        // This is parse then serialize, so a parse failure throws before any JSON is produced.
        return serialize(create(expr, colNamesArr));
    }

    /**
     * 根据已有的逻辑表达式来创建抽象逻辑函数
     * 
     * @param expr 逻辑表达式字符串
     * @param colNamesArr 存储了涉及的变量名，为空则不能有变量名
     * @return 执行该逻辑操作的抽象逻辑函数
     */
    public static LogicFunc create(String expr, String[] colNamesArr) throws Exception{
        return LogicFuncUtilImpl.create(expr, colNamesArr);
    }

    /**
    * 计算已有的逻辑函数的输出类型
    *
    * @param logicFuncTree 已有的逻辑函数
    * @return 该逻辑函数的输出分类
    */
    public static Class getLogicFuncResultType(LogicFunc logicFuncTree) {
        return LogicFuncResultTypeUtilImpl.getLogicFuncResultType(logicFuncTree);
    }

    /**
     * 运行抽象逻辑函数
     * 
     * @param logicFuncObj 抽象逻辑函数
     * @param symbolArr 逻辑表达式变量名列表的顺序的参数，请保证下标对应
     * @return 执行该逻辑表达式的结果
     * @throws Exception 运行错误后抛出
     */
    public static LogicFuncLiteral evaluate(LogicFunc logicFuncObj, LogicFuncLiteral []symbolArr) throws Exception {
        // The arguments are matched by position to the variable-name order, so reordering the
        // names without reordering the arguments binds the wrong values.
        return LogicFuncUtilImpl.evaluate(logicFuncObj, symbolArr);
    }

    /**
     * 运行抽象逻辑函数
     * 
     * @param logicFuncObj 抽象逻辑函数
     * @param symbolArr 逻辑表达式变量名列表的顺序的参数，请保证下标对应
     * @return 执行该逻辑表达式的结果
     * @throws Exception 运行错误后抛出
     */
    public static LogicFuncLiteral evaluate(LogicFunc logicFuncObj, ArrayList<LogicFuncLiteral> symbolArr) throws Exception {
        return LogicFuncUtilImpl.evaluate(logicFuncObj, symbolArr);
    }

    /**
     * 运行抽象逻辑函数
     * 
     * @param logicFuncObj 抽象逻辑函数
     * @param symbolMap 逻辑表达式符号表
     * @return 执行该逻辑表达式的结果
     * @throws Exception 运行错误后抛出
     */
    public static LogicFuncLiteral evaluate(LogicFunc logicFuncObj, HashMap<String, LogicFuncLiteral> symbolMap) throws Exception {
        return LogicFuncUtilImpl.evaluate(logicFuncObj, symbolMap);
    }

    /**
     * 计算抽象逻辑函数的结果类型
     * 
     * @param logicFuncObj 抽象逻辑函数
     * @param symbolArr 逻辑表达式变量名列表的顺序的参数类型，请保证下标对应
     * @return 该逻辑表达式的结果类型
     * @throws Exception 出错后抛出
     */
    public static LogicFuncResultType getResultType(LogicFunc logicFuncObj, LogicFuncResultType []symbolArr) throws Exception {
        return LogicFuncResultTypeUtilImpl.getResultType(logicFuncObj, symbolArr);
    }

    /**
     * 计算抽象逻辑函数的结果类型
     * 
     * @param logicFuncObj 抽象逻辑函数
     * @param symbolArr 逻辑表达式变量名列表的顺序的参数类型，请保证下标对应
     * @return 该逻辑表达式的结果类型
     * @throws Exception 出错后抛出
     */
    public static LogicFuncResultType getResultType(LogicFunc logicFuncObj, ArrayList<LogicFuncResultType> symbolArr) throws Exception {
        return LogicFuncResultTypeUtilImpl.getResultType(logicFuncObj, symbolArr);
    }

    /**
     * 计算抽象逻辑函数的结果类型
     * 
     * @param logicFuncObj 抽象逻辑函数
     * @param symbolMap 逻辑表达式符号类型表
     * @return 该逻辑表达式的结果类型
     * @throws Exception 出错后抛出
     */
    public static LogicFuncResultType getResultType(LogicFunc logicFuncObj, HashMap<String, LogicFuncResultType> symbolMap) throws Exception {
        return LogicFuncResultTypeUtilImpl.getResultType(logicFuncObj, symbolMap);
    }
}
