/*
 * Holds one type conversion: source and target SQL type names, an integer cost, whether data can
 * be lost, and the SQL function used; the constructor is package-private, so only this package
 * creates instances.
 */
package com.aliyun.odps.lot.cbo.type;

import org.apache.calcite.sql.SqlFunction;
import org.apache.calcite.sql.type.SqlTypeName;

public class OdpsTypeConverter {
  SqlTypeName from;
  SqlTypeName to;
  int cost;
  boolean hasDataLoss;
  SqlFunction sqlFunction;

  OdpsTypeConverter(SqlTypeName from, SqlTypeName to, int cost, boolean hasDataLoss,
                    SqlFunction sqlFunction){
    this.from = from;
    this.to = to;
    this.cost = cost;
    this.hasDataLoss = hasDataLoss;
    this.sqlFunction = sqlFunction;
  }

  public SqlTypeName getFrom() {
    return from;
  }

  public SqlTypeName getTo() {
    return to;
  }

  public int getCost() {
    return cost;
  }

  public boolean hasDataLoss() {
    return hasDataLoss;
  }

  public SqlFunction getSqlFunction() {
    return sqlFunction;
  }
}
