package com.aliyun.odps.compiler.operator;

/**
 * Names the plan function that computes an operator. Unary plus has none: its operand is used as
 * it is.
 */
public final class OperatorTypeMapper {

  private OperatorTypeMapper() {
  }

  /**
   * Returns null for PLUS, so callers must check for it before using the name.
   */
  public static String op2LotFunctionName(OperatorType type) {
    switch (type) {
      case EQUAL:
        return "EQ";
      case EQUAL_NS:
        return "EQNS";
      case NE:
        return "NEQ";
      case IS_NULL:
        return "ISNULL";
      case IS_NOT_NULL:
        return "ISNOTNULL";
      case ADD:
        return "PLUS";
      case SUBTRACT:
        return "MINUS";
      case MULTIPLY:
        return "MPL";
      // The names cross over: DIVIDE ("/") maps to "DIV", while DIV maps to "DIVIDELONG".
      case DIVIDE:
        return "DIV";
      case DIV:
        return "DIVIDELONG";
      case PLUS:
        return null;
      // The enum name is used unchanged, for example LT gives "LT" and NOT_LIKE gives "NOT_LIKE".
      default:
        // OR, AND, NOT, LT, LE, GT, GE, LIKE, RLIKE, BIT*, MOD, PMOD, NEG, INDEX, NOT_LIKE...
        return type.name();
    }
  }
}
