/*
 * Keeps the set of value types a logic-function result may take as a bit mask, with one bit for
 * each type from string to datetime. The mask is built from an int mask, from a type name, or by
 * setter calls. The set*Type methods replace the mask with a single bit, while the set*Bit methods
 * add a bit to it. An empty mask is read as accepting every type, so each is* check answers true
 * for it. Numeric checks widen upward: an int bit also makes isBigint and isDouble true, and a
 * bigint bit makes isDouble true.
 */
package com.aliyun.odps.xlib.common.expression;

/**
 * 逻辑函数输出的类型，包含了4大类型：
 * string,bool,number,datetime
 *
 *
 */
public class LogicFuncResultType {
    /**
     * 表示LogicFunc中不同类型的字面量
     */
    public final static int NULL_TYPE_BIT     = 0;
    /**
     * Each type owns one distinct bit, 1 through 32, so any mix of them fits in the six low bits
     * that ALL_TYPE_BIT (32 + 32 - 1 = 63) covers.
     */
    public final static int STRING_TYPE_BIT   = 1;
    public final static int BOOLEAN_TYPE_BIT  = 1 << 1;
    public final static int INT_TYPE_BIT      = 1 << 2;
    public final static int BIGINT_TYPE_BIT   = 1 << 3;
    public final static int DOUBLE_TYPE_BIT   = 1 << 4;
    public final static int DATETIME_TYPE_BIT = 1 << 5;
    
    /**
     * 字面量全集的位数
     */
    public final static int ALL_TYPE_BIT = DATETIME_TYPE_BIT +
                                           DATETIME_TYPE_BIT -1;
    
    /**
     * 各字面量对应的字符串
     */
    public static final String NULL_TYPE_STR     = "null";
    public static final String STRING_TYPE_STR   = "string";
    public static final String BOOLEAN_TYPE_STR  = "boolean";
    public static final String INT_TYPE_STR      = "int";
    public static final String BIGINT_TYPE_STR   = "bigint";
    public static final String DOUBLE_TYPE_STR   = "double";
    public static final String DATETIME_TYPE_STR = "datetime";
    
    /**
     * 用类型的位来表示类型
     */
    private int typeBits = 0;//能够接受的类型位集合（各位的值为0或1）
    
    /**
     * 构造函数
     */
    public LogicFuncResultType() {
        typeBits=0;
    }
    
    /**
     * 构造函数,参数是初始化的类型
     * 
     * @param initTypeBits 初始化的类型
     */
    public LogicFuncResultType(int initTypeBits) {
        // Bits above the six type bits are dropped; for example 71 (64 + 7) becomes 7, which is
        // string, boolean and int.
        typeBits = initTypeBits & LogicFuncResultType.ALL_TYPE_BIT;
    }
    
    /**
     * 构造函数,参数是对应类型的字符串：int,bigint,double等
     * 
     * @param typeStr 初始化的类型字符串
     */
    public LogicFuncResultType(String typeStr) {
        // Names are matched ignoring case, and a null typeStr throws NullPointerException here
        // because equalsIgnoreCase is called on it.
        if(typeStr.equalsIgnoreCase(STRING_TYPE_STR)) {
            typeBits = STRING_TYPE_BIT;
        }else if(typeStr.equalsIgnoreCase(BOOLEAN_TYPE_STR)) {
            typeBits = BOOLEAN_TYPE_BIT;
        }else if(typeStr.equalsIgnoreCase(INT_TYPE_STR)) {
            // A declared int also accepts the wider numeric types, 4 | 8 | 16 = 28, and a declared
            // bigint gets 8 | 16 = 24.
            typeBits = INT_TYPE_BIT|BIGINT_TYPE_BIT|DOUBLE_TYPE_BIT;
        }else if(typeStr.equalsIgnoreCase(BIGINT_TYPE_STR)) {
            typeBits = BIGINT_TYPE_BIT|DOUBLE_TYPE_BIT;
        }else if(typeStr.equalsIgnoreCase(DOUBLE_TYPE_STR)){
            typeBits = DOUBLE_TYPE_BIT;
        }else if(typeStr.equalsIgnoreCase(DATETIME_TYPE_STR)) {
            typeBits = DATETIME_TYPE_BIT;
        }else{
            // An unrecognised name leaves the mask empty, which the is* checks treat as accepting
            // every type.
            typeBits = NULL_TYPE_BIT;
        }
    }
    
    /**
     * 返回该结果的类型
     * 
     * @return
     */
    public String getTypeString() {
        // The first matching check wins, so the order matters: mask 28 from "int" fails string and
        // boolean and returns "int", while an empty mask passes isString and returns "string".
        if(isString()) {
            return STRING_TYPE_STR;
        }else if(isBoolean()) {
            return BOOLEAN_TYPE_STR;
        }else if(isInt()) {
            return INT_TYPE_STR;
        }else if(isBigint()) {
            return BIGINT_TYPE_STR;
        }else if(isDouble()) {
            return DOUBLE_TYPE_STR;
        }else if(isDatetime()) {
            return DATETIME_TYPE_STR;
        }else {
            return NULL_TYPE_STR;
        }
    }
    
    /**
     * 设置成字符串类型，原来的值被覆盖
     */
    public void setStringType() {
        // Clearing before setting leaves exactly one bit, unlike the set*Bit methods, which add to
        // the bits already there.
        typeBits = NULL_TYPE_BIT;
        setStringBit();
    }
    
    /**
     * 设置成布尔类型，原来的值被覆盖
     */
    public void setBooleanType() {
        typeBits = NULL_TYPE_BIT;
        setBooleanBit();
    }
    
    /**
     * 设置成整型,原来的值被覆盖
     */
    public void setIntType() {
        typeBits = NULL_TYPE_BIT;
        setIntBit();
    }
    
    /**
     * 设置成长整型,原来的值被覆盖
     */
    public void setBigintType() {
        typeBits = NULL_TYPE_BIT;
        setBigintBit();
    }
    
    /**
     * 设置成浮点数类型,原来的值被覆盖
     */
    public void setDoubleType() {
        typeBits = NULL_TYPE_BIT;
        setDoubleBit();
    }
    
    /**
     * 设置成时间类型,原来的值被覆盖
     */
    public void setDatetimeType() {
        typeBits = NULL_TYPE_BIT;
        setDatetimeBit();
    }
    
    /**
     * 设置字符串为可接受的对象
     */
    public void setStringBit() {
        typeBits = typeBits | STRING_TYPE_BIT;
    }
    
    /**
     * 设置布尔型为可接受的对象
     */
    public void setBooleanBit() {
        typeBits = typeBits | BOOLEAN_TYPE_BIT;
    }
    
    /**
     * 设置整型为可接受的对象
     */
    public void setIntBit() {
        typeBits = typeBits | INT_TYPE_BIT;
    }
    
    /**
     * 设置长整型为可接受的对象
     */
    public void setBigintBit() {
        typeBits = typeBits | BIGINT_TYPE_BIT;
    }
    
    /**
     * 设置浮点型的为可接受的对象
     */
    public void setDoubleBit() {
        typeBits = typeBits | DOUBLE_TYPE_BIT;
    }
    
    /**
     * 设置时间为可接受的对象
     */
    public void setDatetimeBit() {
        typeBits = typeBits | DATETIME_TYPE_BIT;
    }
    
    /**
     * 判断是否是什么都不接受
     * 
     * @return
     *         如果是返回：true<br>
     *         否则返回：false<br>
     */
    public boolean isNull() {
        // Only the empty mask counts here; any single bit makes this false.
        if(typeBits == NULL_TYPE_BIT) {
            return true;
        }else {
            return false;
        }
    }
    
    /**
     * 判断字符串是否可以成为接受的对象
     * 
     * @return
     *         如果是返回：true<br>
     *         否则返回：false<br>
     */
    public boolean isString() {
        // An empty mask means no restriction, so it accepts strings; the other is* methods repeat
        // this rule.
        if(typeBits == NULL_TYPE_BIT) {
            return true;
        }
        
        if((typeBits&STRING_TYPE_BIT)>0) {
            return true;
        }else {
            return false;
        }
    }
    
    /**
     * 判断布尔型是否可以成为接受的对象
     * 
     * @return
     *         如果是返回：true<br>
     *         否则返回：false<br>
     */
    public boolean isBoolean() {
        if(typeBits == NULL_TYPE_BIT) {
            return true;
        }
        
        if((typeBits&BOOLEAN_TYPE_BIT)>0) {
            return true;
        }else {
            return false;
        }
    }
    
    /**
     * 判断整数类型是否可以成为接受的对象
     * 
     * @return
     *         如果是返回：true<br>
     *         否则返回：false<br>
     */
    public boolean isInt() {
        if(typeBits == NULL_TYPE_BIT) {
            return true;
        }
        
        if((typeBits&INT_TYPE_BIT)>0) {
            return true;
        }else {
            return false;
        }
    }
    
    /**
     * 判断长整型是否可以成为接受的对象
     * 
     * @return
     *         如果是返回：true<br>
     *         否则返回：false<br>
     */
    public boolean isBigint() {
        if(typeBits == NULL_TYPE_BIT){
            return true;
        }
        
        // Accepting int implies accepting bigint; with the mask 4 from setIntType this returns
        // true through isInt.
        if((typeBits&BIGINT_TYPE_BIT)>0 || isInt()) {
            return true;
        }else {
            return false;
        }
    }
    
    /**
     * 判断浮点型是否可以成为接受的对象
     * 
     * @return
     *         如果是返回：true<br>
     *         否则返回：false<br>
     */
    public boolean isDouble() {
        if(typeBits == NULL_TYPE_BIT){
            return true;
        }
        
        // Through isBigint, an int or bigint bit alone also makes double accepted, so mask 8
        // returns true here.
        if((typeBits&DOUBLE_TYPE_BIT)>0 || isBigint()) {
            return true;
        }else {
            return false;
        }
    }
    
    /**
     * 判断时间类型是否可以作为接受的对象
     * 
     * @return
     *         如果是返回：true<br>
     *         否则返回：false<br>
     */
    public boolean isDatetime() {
        if(typeBits == NULL_TYPE_BIT) {
            return true;
        }
        
        if((typeBits&DATETIME_TYPE_BIT)>0) {
            return true;
        }else {
            return false;
        }
    }
    
    /**
     * 获得符合的类型总位
     * 
     * @return 返回整型结果数据，其每位表示什么类型被接受
     */
    public int getType() {
        // Returns the raw mask, not widened: mask 4 returns 4 even though isBigint and isDouble
        // are true for it.
        return typeBits;
    }
}
