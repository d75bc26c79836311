/*
 * Lists every operator and function a node can carry, whether it came from a symbol, a word
 * operator or a function name; several spellings can map to one value.
 */
package com.aliyun.odps.xlib.common.expression;

/**
 * Null is the op left on literal, symbol and unclassified nodes.
 */
public enum LogicFuncOperator {
    //@formatter:off
    Null,
    CaseWhen1,
    CaseWhen2,
    IsNull,
    IsDate,
    Ceil,
    Floor,
    Round,
    // operators
    Add, Sub, Mul, Div, Modulo, Pow,
    Abs, Log, Log10, Sqrt, Sin, Cos, Tan, Cot, ArcSin, ArcCos, ArcTan, ArcCot,
    Equal, NotEqual, Is, IsNot, LessThan, LessOrEqual, GreaterThan, GreaterOrEqual,
    Not, And, Or, BitAnd, BitOr, ShiftLeft, ShiftRight,
    /**
     * The brackets and Comma have no priority case, so they fall to the 2000 default, like Null.
     */
    LeftBracket, RightBracket,
    SignPositive, SignNegative, Comma,
    In,
    // functions
    Length, LengthB, Lower, Upper, Trim, Reverse,
    Instr, Left, Right, Repeat,
    SubString, Replace, Insert, Concat, RLike, Like,
    Conv, Cosh, Sinh, Tanh, Exp, Rand, Trunc, Ln,
    CharMatchCount, Chr, 
    IsEncoding, 
    KeyValue, 
    Md5, 
    RegexpExtract, RegexpInstr, RegexpReplace, RegexpSubstr, RegexpCount, 
    SplitPart, 
    ToChar, ToLower, ToUpper, 
    Cast, 
    DateAdd, DateDiff, DatePart, DateTrunc, 
    FromUnixTime
    , GetDate, ToDate, UnixTimeStamp, 
    WeekDay, WeekOfYear, 
    LastDay, 
    Decode, 
    GetIdcardAge, GetIdcardBirthday, GetIdcardSex, 
    UniqueId, UuId    
    //@formatter:on
}
