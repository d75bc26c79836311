/*
 * A function resolver that first asks a wrapped resolver. When that returns null for a scalar
 * lookup, it asks the table resolver, and a view with the requested project and name becomes a
 * single SqlFunction built from the view's query. getFunctions, registerFunction and remove go
 * straight to the wrapped resolver, so view-backed functions are not listed by getFunctions.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.Function;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.FunctionResolver;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * SQLFunctionResolver resolves function reference to either SQL UDF or MaxCompute UDF.
 */
public class SQLFunctionResolver implements FunctionResolver {
  SQLFunctionResolver(FunctionResolver functionResolver, TableTypeResolver tableResolver) {
    this.functionResolver = functionResolver;
    this.tableResolver = tableResolver;
  }

  @Override
  public void initialize(FunctionExecutionContext context) {
    // NO-OP
  }

  @Override
  public List<? extends Function> lookupFunction(String project, String name, FunctionCategory category) {
    List<? extends Function> functions = functionResolver.lookupFunction(project, name, category);
    // Any non-null result wins, even an empty one, so a view with the same name is looked up only
    // when the wrapped resolver returns null.
    if (functions != null) return functions;

    // Only scalar lookups may resolve to a view; every other category gets null.
    if (category != FunctionCategory.SCALAR) return null;

    TableTypeInfo table = tableResolver.resolve(project, name);
    if (table == null) return null;
    // A plain table is not callable; only a view yields a function.
    if (!table.isView()) return null;
    return Collections.singletonList(new SqlFunction(table.getViewQuery()));
  }

  @Override
  public Map<String, List<? extends Function>> getFunctions(FunctionCategory category) {
    return functionResolver.getFunctions(category);
  }

  @Override
  public void registerFunction(String project, String name, List<? extends Function> overloads) {
    functionResolver.registerFunction(project, name, overloads);
  }

  @Override
  public List<? extends Function> remove(String project, String name) {
    return functionResolver.remove(project, name);
  }

  private final TableTypeResolver tableResolver;
  private final FunctionResolver functionResolver;
}
