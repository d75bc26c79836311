/*
 * Builds UserFunction records for user-defined functions found in plan protobuf messages. The
 * single-function overloads read the function's properties, matching each key case-insensitively
 * against three fixed keys to fill language, class name and class path, and return null for
 * functions flagged builtin. The expression overload walks a scalar expression tree recursively.
 * The join overloads gather functions from every join item's filters and non-equality expressions
 * and add a UDJ entry for each user-defined join.
 */
package com.aliyun.odps.compiler.explain;

import alsario.odps.JoinTypeProtos;
import alsario.odps.UserResourceProtos;
import alsario.odps.pot.AggregateProtos;
import alsario.odps.pot.Expression;
import alsario.odps.pot.HashJoinProtos;
import alsario.odps.pot.MergeJoinProtos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserFunction {

  public String project;
  public String name;
  public FunctionType type;
  public String language;
  public String className;
  public String classPath;

  public UserFunction(String project, String name, FunctionType type, String language,
                      String className, String classPath) {
    this.project = project;
    this.name = name;
    this.type = type;
    this.language = language;
    this.className = className;
    this.classPath = classPath;
  }

  /**
   * Each kind matches one source: UDF from scalar functions, UDAF from aggregation items, UDTF
   * from table-valued functions and UDJ from user-defined join items.
   */
  public enum FunctionType {
    UDF,
    UDAF,
    UDTF,
    UDJ
  }

  /**
   * Property keys are compared against these values ignoring case; a property matching none of
   * them is ignored.
   */
  private static String Language = "676172722e66656e6740616c69626162612d696e632e636f6d";
  private static String ClassName = "64656a756e2e786965646a40616c69626162612d696e632e636f6d";
  private static String ClassPath = "796f6e6766656e672e6368616940616c69626162612d696e632e636f6d";

  public static UserFunction from(Expression.TableValuedFunction udtf) {
    // A function is skipped only when the builtin flag is present and true; an absent flag is
    // treated as user-defined.
    if (udtf.hasIsBuiltin() && udtf.getIsBuiltin()) {
      return null;
    }

    String lang = null;
    String className = null;
    String classPath = null;

    for(Expression.TableValuedFunction.Properties prop : udtf.getPropertiesList()) {
      if (prop.getKey().equalsIgnoreCase(Language)) {
        lang = prop.getValue();
      } else if (prop.getKey().equalsIgnoreCase(ClassName)) {
        className = prop.getValue();
      } else if (prop.getKey().equalsIgnoreCase(ClassPath)) {
        classPath = prop.getValue();
      }
    }
    // The assertion runs only when assertions are enabled and then reports the whole function
    // message.
    assert lang != null && className!= null && classPath != null : udtf.toString();
    return new UserFunction(udtf.getFunction().getProject(), udtf.getFunction().getName(), FunctionType.UDTF, lang, className, classPath);
  }

  public static List<UserFunction> from(List<AggregateProtos.AggregationItem> aggr) {
    // Null or empty input yields null rather than an empty list, while input made only of builtins
    // yields an empty list.
    if (aggr == null || aggr.isEmpty()) {
      return null;
    }

    List<UserFunction> ret = new ArrayList<>();
    for (AggregateProtos.AggregationItem aggregationItem : aggr) {
      UserFunction uf = UserFunction.from(aggregationItem);
      if (uf != null) {
        ret.add(uf);
      }
    }
    return ret;
  }

  public static UserFunction from(AggregateProtos.AggregationItem aggr) {
    if (aggr.getFunction().hasIsBuiltin() && aggr.getFunction().getIsBuiltin()) {
      return null;
    }

    String lang = null;
    String className = null;
    String classPath = null;

    for (Expression.AggregationFunction.Properties prop: aggr.getFunction().getPropertiesList()) {
      if (prop.getKey().equalsIgnoreCase(Language)) {
        lang = prop.getValue();
      } else if (prop.getKey().equalsIgnoreCase(ClassName)) {
        className = prop.getValue();
      } else if (prop.getKey().equalsIgnoreCase(ClassPath)) {
        classPath = prop.getValue();
      }
    }

    assert lang!=null&&className!=null&&classPath!=null;

    return new UserFunction(aggr.getFunction().getFunction().getProject(),
        aggr.getFunction().getFunction().getName(),
        FunctionType.UDAF,
        lang,
        className,
        classPath);
  }

  public static UserFunction from(Expression.ScalarFunction func) {
    String lang = null;
    String className = null;
    // Class path defaults to "" so it may be absent, but language and class name are both required
    // or null is returned.
    String classPath = "";

    for (Expression.ScalarFunction.Properties prop : func.getPropertiesList()) {
      if (prop.getKey().equalsIgnoreCase(Language)) {
        lang = prop.getValue();
      } else if (prop.getKey().equalsIgnoreCase(ClassName)) {
        className = prop.getValue();
      } else if (prop.getKey().equalsIgnoreCase(ClassPath)) {
        classPath = prop.getValue();
      }
    }

    if (lang != null && className != null) {
      return new UserFunction(func.getFunction().getProject(),
          func.getFunction().getName(),
          FunctionType.UDF,
          lang, className, classPath);
    }

    return null;
  }

  public static List<UserFunction> from(Expression.ScalarExpression udf) {
    if (udf != null && udf.hasFunction()) {
      Expression.ScalarFunction func = udf.getFunction();
      List<UserFunction> ret = new ArrayList<>();
      // Unlike the table-valued and aggregate overloads, the builtin flag must be present and
      // false here; a function without the flag is not collected, though its parameters still are.
      if (func.hasIsBuiltin() && !func.getIsBuiltin()) {
        UserFunction uf = UserFunction.from(func);
        if (uf != null) {
          ret.add(uf);
        }
      }

      // Recursion collects nested calls outer-first: for f(g(x)) with both user-defined the list
      // is [f, g].
      for(Expression.ScalarExpression expr : func.getParametersList()) {
        ret.addAll(UserFunction.from(expr));
      }
      return ret;
    }

    // An empty list for null or function-less input lets callers call addAll without checks.
    return Collections.emptyList();
  }

  public static List<UserFunction> from(HashJoinProtos.HashJoin join) {
    List<UserFunction> ret = new ArrayList<>();
    for (HashJoinProtos.HashJoin.JoinItems item : join.getJoinItemsList()) {
      for (Expression.ScalarExpression expr : item.getLeftFiltersList()) {
        ret.addAll(from(expr));
      }

      for (Expression.ScalarExpression expr : item.getRightFiltersList()) {
        ret.addAll(from(expr));
      }

      // A hash join item holds one non-equality expression; if unset, protobuf returns a default
      // instance with no function, which contributes nothing.
      ret.addAll(from(item.getNonEqualExpr()));

      if (item.getJoinType() == JoinTypeProtos.JoinType.UserDefinedJoin) {
        // A user-defined join has no project, uses the join class name as both name and class
        // name, language "JAVA", and its resource list as class path.
        ret.add(new UserFunction(null, item.getClassName(), FunctionType.UDJ, "JAVA",
            item.getClassName(), getResources(item.getResourcesList())));
      }
    }

    return ret;
  }

  public static List<UserFunction> from(MergeJoinProtos.MergeJoin join) {
    List<UserFunction> ret = new ArrayList<>();
    for (MergeJoinProtos.MergeJoin.JoinItems item : join.getJoinItemsList()) {
      for (Expression.ScalarExpression expr : item.getLeftFiltersList()) {
        ret.addAll(from(expr));
      }

      for (Expression.ScalarExpression expr : item.getRightFiltersList()) {
        ret.addAll(from(expr));
      }

      // A merge join item holds a list of non-equality expressions rather than a single one.
      for (Expression.ScalarExpression expr : item.getNonEqualExprsList()) {
        ret.addAll(from(expr));
      }

      if (item.getJoinType() == JoinTypeProtos.JoinType.UserDefinedJoin) {
        ret.add(new UserFunction(null, item.getClassName(), FunctionType.UDJ, "JAVA",
            item.getClassName(), getResources(item.getResourcesList())));
      }
    }

    return ret;
  }

  private static String getResources(List<UserResourceProtos.UserResource> resources) {
    StringBuilder resList = new StringBuilder();
    for (UserResourceProtos.UserResource res : resources) {
      // Each resource name gets a trailing colon, so resources a.jar and b.jar give
      // "a.jar:b.jar:", and no resources give "".
      resList.append(res.getResourceName()).append(":");
    }

    return resList.toString();
  }

}
