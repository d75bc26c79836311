/*
 * Ranks each operator, with a smaller number binding tighter: functions 100, power 315, signs 320,
 * then multiplicative, additive, shift, relational, equality and In, bitwise and, bitwise or, Not,
 * And, and finally Or at 1400. Null, the brackets and Comma fall to the 2000 default.
 */
package com.aliyun.odps.xlib.common.expression;

// lower level, higher priority

// be watch of pow and sign

public class LogicFuncOperatorPriority {
    /**
     * Every branch, default included, assigns pri, so the initial 2000 is only a placeholder.
     * Example: in "a+b*c", Mul at 500 ranks ahead of Add at 600.
     */
    public static int Priority(LogicFuncOperator op) {
        int pri = 2000;

        switch (op) {
            // Pow at 315 ranks ahead of the signs at 320, so by this ranking "-2^2" groups as
            // -(2^2), giving -4 rather than 4.
            case Pow:
                pri = 315;
                break;

            case SignPositive:
            case SignNegative:
                pri = 320;
                break;

            // All functions share 100, ahead of every operator. Like and RLike are listed here
            // too, so they rank the same whether written infix or as a call.
            case Abs:
            case Log:
            case Log10:
            case Sqrt:
            case Sin:
            case Cos:
            case Tan:
            case Cot:
            case ArcSin:
            case ArcCos:
            case ArcTan:
            case ArcCot:
            case Length:
            case Lower:
            case Upper:
            case Trim:
            case Instr:
            case Left:
            case Right:
            case RLike:
            case Reverse:
            case Repeat:
            case SubString:
            case Replace:
            case Insert:
            case Concat:
            case Like:
            case Conv:
            case Cosh:
            case Sinh:
            case Tanh:
            case Exp:
            case Rand:
            case Trunc:
            case Ln:
            case Ceil:
            case Floor:
            case Round:
            case IsNull:
            case IsDate:
            case CaseWhen1:
            case CaseWhen2:
            case CharMatchCount:
            case Chr:
            case IsEncoding:
            case KeyValue:
            case Md5:
            case RegexpExtract:
            case RegexpInstr:
            case RegexpReplace:
            case RegexpSubstr:
            case RegexpCount:
            case SplitPart:
            case ToChar:
            case ToLower:
            case ToUpper:
            case Cast:
            case DateAdd:
            case DateDiff:
            case DatePart:
            case DateTrunc:
            case FromUnixTime:
            case GetDate:
            case ToDate:
            case UnixTimeStamp:
            case WeekDay:
            case WeekOfYear:
            case LastDay:
            case Decode:
            case GetIdcardAge:
            case GetIdcardBirthday:
            case GetIdcardSex:
            case UniqueId:
            case UuId:
            case LengthB: {
                pri = 100;
                break;
            }

            // Equality and In at 900 rank after the relational comparisons at 800, so "a<b = c<d"
            // compares the two comparison results.
            case Equal:
            case NotEqual:
            case Is:
            case IsNot:
            case In: {
                pri = 900;
                break;
            }

            case Mul:
            case Div:
            case Modulo: {
                pri = 500;
                break;
            }

            case Add:
            case Sub: {
                pri = 600;
                break;
            }

            case ShiftLeft:
            case ShiftRight: {
                pri = 700;
                break;
            }

            case LessThan:
            case LessOrEqual:
            case GreaterThan:
            case GreaterOrEqual: {
                pri = 800;
                break;
            }

            case BitAnd: {
                pri = 1000;
                break;
            }

            case BitOr: {
                pri = 1200;
                break;
            }

            // Not at 1299 ranks after the comparisons but just ahead of And, so "not a = b and c"
            // groups as (not (a = b)) and c.
            case Not: {
                pri = 1299;
                break;
            }

            case And: {
                pri = 1300;
                break;
            }

            case Or: {
                pri = 1400;
                break;
            }

            default: {
                pri = 2000;
                break;
            }
        }
        return pri;
    }
}
