/*
 * Defines a Calcite aggregate operator that also carries a project name, a builtin flag, a string
 * property map and a second return-type inference for partial results. Builtins come from
 * createBuiltIn, which looks the name up in OdpsSqlStdOperatorTable and casts the first match.
 * User aggregates come from the create overloads, which all funnel into the first constructor with
 * the USER_DEFINED_FUNCTION category. Equality adds the builtin flag and a case-insensitive
 * project comparison to Calcite's operator equality, and the property map is the only field that
 * can be replaced after construction.
 */
package com.aliyun.odps.lot.cbo.type;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.sql.SqlAggFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.SqlOperandTypeChecker;
import org.apache.calcite.sql.type.SqlOperandTypeInference;
import org.apache.calcite.sql.type.SqlReturnTypeInference;
import org.apache.calcite.sql.validate.SqlValidator;

public class OdpsSqlAggFunction extends SqlAggFunction implements OdpsFunction {
  private final String project;
  private final boolean isBuiltin;
  /**
   * Not final: setProperties can swap the whole map after construction.
   */
  private ImmutableMap<String, String> properties;
  /**
   * Held only for callers of getPartialReturnTypeInference; the parent class is given
   * returnTypeInference alone.
   */
  private final SqlReturnTypeInference partialReturnTypeInference;

  protected OdpsSqlAggFunction(String project, String name, SqlReturnTypeInference returnTypeInference,
                               SqlReturnTypeInference partialReturnTypeInference,
                               SqlOperandTypeInference operandTypeInference,
                               SqlFunctionCategory funcType, boolean isBuiltin,
                               ImmutableMap<String, String> properties) {
    // The operand checker depends on SqlValidator.STRICT: ANY when it is set, ONE_OR_MORE
    // otherwise.
    super(name, SqlKind.OTHER_FUNCTION, returnTypeInference, operandTypeInference,
           SqlValidator.STRICT ? OperandTypes.ANY : OperandTypes.ONE_OR_MORE, funcType);
    this.project = project;
    this.isBuiltin = isBuiltin;
    this.properties = properties;
    this.partialReturnTypeInference = partialReturnTypeInference;
  }

  protected OdpsSqlAggFunction(String project, String name, SqlKind kind,
                               SqlReturnTypeInference returnTypeInference,
                               SqlReturnTypeInference partialReturnTypeInference,
                               SqlOperandTypeInference operandTypeInference,
                               SqlOperandTypeChecker operandTypeChecker,
                               SqlFunctionCategory funcType,
                               boolean isBuiltin, boolean requiresOrder,
                               boolean requireOver,
                               ImmutableMap<String, String> properties) {
    // Unlike the first constructor, the caller chooses kind, operand checker and whether ORDER BY
    // or OVER is required; the rank subclass relies on this.
    super(name, null, kind, returnTypeInference, operandTypeInference,
          operandTypeChecker, funcType, requiresOrder, requireOver);
    this.project = project;
    this.isBuiltin = isBuiltin;
    this.properties = properties;
    this.partialReturnTypeInference = partialReturnTypeInference;
  }

  /**
   * Returns the first overload the table reports, or null when there is none; a first match that
   * is not an OdpsSqlAggFunction makes the cast throw ClassCastException.
   */
  public static OdpsSqlAggFunction createBuiltIn(String name) {
    List<SqlOperator> list = Lists.newArrayList();
    OdpsSqlStdOperatorTable.instance().lookupOperatorOverloads(
        new SqlIdentifier(name, SqlParserPos.ZERO), null, null, list);
    if (!list.isEmpty()) {
      return (OdpsSqlAggFunction) list.get(0);
    }
    return null;
  }

  public static OdpsSqlAggFunction create(String project, String name,
                                          SqlReturnTypeInference returnTypeInference,
                                          SqlReturnTypeInference partialReturnTypeInference,
                                          ImmutableMap<String, String> properties) {
    // Defaults isBuiltin to false.
    return OdpsSqlAggFunction.create(project, name, returnTypeInference, partialReturnTypeInference,
                                     /** isBuiltin */ false, properties);
  }

  public static OdpsSqlAggFunction create(String project, String name,
                                          SqlReturnTypeInference returnTypeInference,
                                          SqlReturnTypeInference partialReturnTypeInference,
                                          boolean isBuiltin,
                                          ImmutableMap<String, String> properties) {
    // Operand type inference is left null, and the category is USER_DEFINED_FUNCTION even when
    // isBuiltin is true.
    return new OdpsSqlAggFunction(project, name, returnTypeInference, partialReturnTypeInference,
                                  null, SqlFunctionCategory.USER_DEFINED_FUNCTION,
                                  /** isBuiltin */ isBuiltin, properties);
  }

  public static OdpsSqlAggFunction create(String project, String name, SqlReturnTypeInference type,
                                          SqlReturnTypeInference partialReturnTypeInference) {
    // Empty properties and isBuiltin false.
    return create(project, name, type, partialReturnTypeInference, ImmutableMap.of());
  }

  @Override
  public String getProject() {
    return project;
  }

  @Override
  public boolean isBuiltin() {
    return isBuiltin;
  }

  @Override
  public double averageCPUCycles() {
    // A flat cost of 1 whatever the aggregate.
    return 1;
  }

  @Override
  public ImmutableMap<String, String> getProperties() {
    return properties;
  }

  public void setProperties(ImmutableMap<String, String> properties) {
    this.properties = properties;
  }

  public SqlReturnTypeInference getPartialReturnTypeInference() {
    return partialReturnTypeInference;
  }

  @Override
  public boolean equals(Object obj) {
    // The parent's equality is checked first, then the builtin flag, then the project ignoring
    // case, so "proj" and "PROJ" compare equal.
    if (obj instanceof OdpsSqlAggFunction) {
      if (!super.equals(obj)) {
        return false;
      }
      if (isBuiltin() != ((OdpsSqlAggFunction) obj).isBuiltin()) {
        return false;
      }
      if (!getProject().equalsIgnoreCase(((OdpsSqlAggFunction) obj).getProject())) {
        return false;
      }
      return true;
    }

    return false;
  }
}
