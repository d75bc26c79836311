/*
 * Lists error states, each pairing a code string with a short description, for building exception
 * messages. Several constants share a code: TABLE_OR_VIEW_NOT_FOUND and
 * TABLE_OR_VIEW_ALREADY_EXISTS, UNKNOWN_ERROR and INTERNALE_ERROR, and INVALID_IMPLICIT_TYPE_CASE
 * and ILLEGAL_IMPLICIT_TYPE_CAST. Because of this, a code alone cannot identify the constant;
 * compare the constants themselves instead.
 */
package com.aliyun.odps.compiler.exception;

public enum SQLState {

  DEFAULT("ODPS-0000000", "Invalid query"),
  GENERIC_SEMANTIC_ERROR("ODPS-0130071", "Semantic analysis exception"),
  INVALID_ARGUMENT_LENGTH("ODPS-0130122", "Invalid udf argument length"),
  INVALID_ARGUMENT_TYPE("ODPS-0130121", "Invalid argument type"),
  INVALID_IMPLICIT_TYPE_CASE("ODPS-0130141", "Illegal implicit type cast"),
  CREATE_VIEW_ERROR("ODPS-0130171", "Creating view exception"),
  CREATE_TABLE_ERROR("ODPS-0130172", "Creating table exception"),
  COLUMN_ALIAS_ALREADY_EXISTS("ODPS-0130133", "Column alias already exists"),
  TABLE_NOT_FOUND("ODPS-0130131", "Table not found"),
  TABLE_OR_VIEW_NOT_FOUND("ODPS-0130211", "Table or view not found"),
  TABLE_ALREADY_EXISTS("ODPS-0130132", "Table already exists"),
  TABLE_OR_VIEW_ALREADY_EXISTS("ODPS-0130211", "Table or view already exists"),
  INVALID_UDTF("ODPS-0130082", "Invalid UDTF exception"),
  ILLEGAL_DATA_TYPE("ODPS-0130151", "Illegal data type"),
  ILLEGAL_UNION_OPERATOR("ODPS-0130241", "Illegal union operation"),
  UNKNOWN_ERROR("ODPS-0010000", "System internal error"),
  INTERNALE_ERROR("ODPS-0010000", "System internal error"),
  INSUBQUERY_ERROR("ODPS-0130111", "subquery partition pruning exception"),
  WINDOW_FUNCTION("ODPS-0130181", "Window function exception"),
  FORBID_CARTESIAN_PRODUCT("ODPS-0130252", "Cartesian product is not allowed"),
  PARTITION_ERROR("ODPS-0123031", "Partition exception"),
  ARGUMENT_VALUE_OUT_OF_RANG("ODPS-0121065", "Argument value out of rang"),
  INVALID_META_OPERATION("ODPS-0110041", "Invalid meta operation"),
  INVALID_OBJECT_TYPE("ODPS-0110031", "Invalid object type"),
  INVALID_COLUMN_OR_PARTITION_KEY("ODPS-0130191", "Invalid column or partition key"),
  ILLEGAL_IMPLICIT_TYPE_CAST("ODPS-0130141", "Illegal implicit type cast"),
  STATISTICS_EXCEPTION("ODPS-0130041", "Statistics exception"),
  PARSE_ERROR("ODPS-0130161", "Parse exception"),
  INVALID_SCHEMA("ODPS-0130261", "Invalid schema"),
  SQLPLAN_ERROR("ODPS-0140181", "Sql plan exception"),
  AUTHORIZATION_ERROR("ODPS-0130013", "Authorization exception"),
  INVALID_UDF_POLICY("ODPS-0140171", "Sandbox violation exception"),
  /**
   * Its code and text, joined by a colon, match the literal marker that the data version message
   * parsers search for.
   */
  DATA_VERSION_EXCEPTION("ODPS-0110141", "Data version exception"),
  INVALID_FUNCTION_PLAN("ODPS-0140051", "Invalid function");

  private String state;
  private String message;

  SQLState(String state, String message) {
    this.state = state;
    this.message = message;
  }

  public String getState() {
    return state;
  }

  public String getMessage() {
    // Ends with " - " so callers can append detail. Example: DATA_VERSION_EXCEPTION returns
    // "ODPS-0110141:Data version exception - ", the same prefix
    // parseDataVersionExceptionMessageArray looks for.
    return state + ":" + message + " - ";
  }
}
