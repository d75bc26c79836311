package com.aliyun.odps.xlib.common.expression;

import java.util.ArrayList;

/**
 * 抽象逻辑函数的拆分器
 * 该类型的函数统一处理抽象逻辑函数的拆分等操作
 * 用于处理包含多个表达式的字符串，将其拆分开
 *
 */
public class LogicFuncTool {
    
    /**
     * 表达式之间的默认分割符
     */
    final static String separator=";";
    
    /**
     * 拆分字符串中出现的逻辑表达式
     * <p>
     * 注意：会检查语法错误，最后仍无法解析时抛出异常
     * 
     * @param exprListStr 包含1个至多个逻辑表达式的字符串
     * @return 拆分好的逻辑表达式字符串
     * @throws Exception 遇到逻辑错误后报错
     */
    //first split and then create
    public static String[] splitExpr(String exprListStr) throws Exception{
        // Uses ";" as the separator and places no restriction on variable names.
        return splitExpr(exprListStr,separator,null);
    }
    
    /**
     * 拆分字符串中出现的逻辑表达式
     * <p>
     * 注意：会检查语法错误，最后仍无法解析时抛出异常<br>
     * 注意：当表达式中存在变量时，只接受符合要求的变量名
     * 
     * @param exprListStr 包含1至多个逻辑表达式的字符串
     * @param colNames 可以解析的变量名
     * @return 拆分好的逻辑表达式字符串
     * @throws Exception 遇到逻辑错误后报错
     */
    public static String[] splitExpr(String exprListStr,String[]colNames) throws Exception{
        return splitExpr(exprListStr,separator,colNames);
    }
    
    /**
     * 拆分字符串中出现的逻辑表达式
     * <p>
     * 注意：会检查语法错误，最后仍无法解析时抛出异常
     * 
     * @param exprListStr 包含1个至多个逻辑表达式的字符串
     * @return 拆分好的逻辑函数
     * @throws Exception 遇到逻辑错误后报错
     */
    public static LogicFunc[] splitExprToLogicFunc(String exprListStr) throws Exception{
        return splitExprToLogicFunc(exprListStr,separator,null);
    }
    
    /**
     * 拆分字符串中出现的逻辑表达式
     * <p>
     * 注意：会检查语法错误，最后仍无法解析时抛出异常<br>
     * 注意：当表达式中存在变量时，只接受符合要求的变量名
     * 
     * @param exprListStr 包含1至多个逻辑表达式的字符串
     * @param colNames 可以解析的变量名
     * @return 拆分好的逻辑函数
     * @throws Exception 遇到逻辑错误后报错
     */
    public static  LogicFunc[] splitExprToLogicFunc(String exprListStr,String[]colNames)throws Exception{
        return splitExprToLogicFunc(exprListStr,separator,colNames);
    }
    
    /**
     * 拆分字符串中出现的逻辑表达式
     * <p>
     * 注意：会检查语法错误，最后仍无法解析时抛出异常<br>
     * 注意：当表达式中存在变量时，只接受符合要求的变量名
     * 
     * @param exprListStr 包含1个至多个逻辑表达式的字符串
     * @param seperator 各逻辑表达式间的分割符，不能为逻辑表达式中的合法符号（不能为+或者-）
     * @param colNames 可以解析的变量名
     * @return 拆分好的逻辑表达式字符串
     * @throws Exception 遇到逻辑错误后报错
     */
    private static String[] splitExpr(String exprListStr,String seperator,String[]colNames) throws Exception{
        ArrayList<String> arr=new ArrayList<String>();
        // String.split takes a regular expression, so the separator is read as a pattern and
        // trailing empty pieces are dropped.
        String []split=exprListStr.split(seperator);
        for(int i=0;i<split.length;i++){
            try{
                //仅用于检查能否解析
                if(null == colNames){
                    // The result is only used to test whether the piece parses; the piece text
                    // itself is what gets kept.
                    LogicFuncUtil.create(split[i]);
                }else{
                    LogicFuncUtil.create(split[i],colNames);
                }
                arr.add(split[i]);
            }
            catch(Exception  ex){
                //一行发生错误的情况分两种：
                //一种是真错了，那么直接往外抛异常;
                //一种是合法的表达式，但是其中含有分隔符
                //那么与下一段合并，再次尝试Create，直到结束
                
                if(i == split.length-1){//最后一个也解析不了就直接拒绝
                    throw ex;
                }else{
                    // For example, with "a==';';b>1", "a=='" fails, becomes "a==';'" on the next
                    // step, parses, and then "b>1" parses as a separate expression.
                    split[i+1]=split[i]+seperator+split[i+1];
                }
            }
        }
        String[]logic=new String[arr.size()];
        return arr.toArray(logic);
    }
    
    /**
     * 拆分字符串中出现的逻辑表达式
     * <p>
     * 注意：会检查语法错误，最后仍无法解析时抛出异常<br>
     * 注意：当表达式中存在变量时，只接受符合要求的变量名
     * 
     * @param exprListStr 包含1个至多个逻辑表达式的字符串
     * @param seperator 各逻辑表达式间的分割符，不能为逻辑表达式中的合法符号
     * @param colNames 可以解析的变量名
     * @return 拆分好的逻辑函数
     * @throws Exception 遇到逻辑错误后报错
     */
    private static LogicFunc[] splitExprToLogicFunc(String exprListStr,String seperator,String[]colNames) throws Exception{
        ArrayList<LogicFunc> arr=new ArrayList<LogicFunc>();
        // This is the same split-and-merge rule as splitExpr, except that the parsed LogicFunc
        // objects are kept instead of the strings.
        String []split=exprListStr.split(seperator);
        for(int i=0;i<split.length;i++){
            try{
                LogicFunc logic = null;
                if(null == colNames){
                    logic=LogicFuncUtil.create(split[i]);
                }else{
                    logic=LogicFuncUtil.create(split[i],colNames);
                }
                arr.add(logic);
            }
            catch(Exception ex){
                //一行发生错误的情况分两种：
                //一种是真错了，那么直接往外抛异常;
                //一种是合法的表达式，但是其中含有分隔符
                //那么与下一段合并，再次尝试Create，直到结束
                if(i == split.length-1){//最后一个也解析不了就直接拒绝
                    throw ex;
                }else{
                    split[i+1]=split[i]+seperator+split[i+1];
                }
            }
        }
        LogicFunc[]logic=new LogicFunc[arr.size()];
        return arr.toArray(logic);
    }
    
    /**
     * 获取字符串数组的输出格式
     * 
     * @param strs
     * @return
     */
    private static String toString(String[] strs) {
        String tmp = "";
        tmp += "size: ";
        tmp += String.valueOf(strs.length);
        for(int i=0; i<strs.length; ++i) {
            tmp += "\n";
            tmp += strs[i];
        }
        return tmp;
    }
}
