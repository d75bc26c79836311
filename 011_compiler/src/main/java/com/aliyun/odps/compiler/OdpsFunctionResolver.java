/*
 * Resolves function names in three steps. It first looks in a local cache, then loads a
 * user-defined function from the ODPS project metadata, and last falls back to the built-in
 * resolver. Names are lowercased, and two string sets keyed as "project.name" record which names
 * were already tried and which failed to load. initialize must run before any lookup, because load
 * errors are logged through the context it stores. close releases the user-defined function
 * provider.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.Function;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.FunctionResolver;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.meta.exception.MetaException;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 1. Load only with-namespace-function ( of the form a.b ) from ODPS
 * 2. Reuse previously ODPS load functions
 * 3. First try to reuse, then try to load, lastly resort to built-in
 * 4. Built-in functions ( no namespace ) are loaded from built-in resolver
 */
public class OdpsFunctionResolver implements FunctionResolver, Closeable {

  Odps odps;
  FunctionExecutionContext compilerContext;
  String scratchDir;
  UserDefinedFunctionProvider udfProvider;
  OdpsBuiltInFunctionResolver builtInFunctionResolver;
  /**
   * Holds every overload list loaded from ODPS, and, after getFunctions, the built-ins under the
   * empty project, so later lookups skip the metadata service.
   */
  SimpleFunctionResolver cache;

  public OdpsFunctionResolver(Odps odps, String scratchDir)
  {
    this.odps = odps;
    this.scratchDir = scratchDir;
    builtInFunctionResolver = new OdpsBuiltInFunctionResolver();
    udfProvider = new UserDefinedFunctionProvider(scratchDir);
    cache = new SimpleFunctionResolver();
  }

  public OdpsBuiltInFunctionResolver getBuiltInFunctionResolver() {
    return builtInFunctionResolver;
  }

  // in case of having same name function in multiple category, only the right one is returned
  @Override
  public List<? extends Function> lookupFunction(String project, String name, FunctionCategory category)
  {
    // Lowercasing makes lookups case-insensitive and keeps the cache and the tried-name sets on
    // one key form; a null project fails here.
    project = project.toLowerCase();
    name = name.toLowerCase();
    List<? extends Function> overloads = cache.lookupFunction(project, name, category);
    if (overloads != null) return overloads;

    overloads = tryLoadFunctionFromOdps(project, name);
    if (overloads != null)
    {
      cache.registerFunction(project, name, overloads);
      // Loaded overloads are cached whatever their category, but they are returned only when their
      // shared category matches the request; otherwise the lookup goes on to the built-ins.
      if (getOverloadedFunctionCategory(overloads) == category)
      {
        return overloads;
      }
    }

    // A name whose user-defined load threw is never served from the built-ins. The first lookup
    // propagates the exception; later lookups skip the load (already tried) and return null here.
    if (isResolveFailed(project, name)) return null;

    overloads = builtInFunctionResolver.lookupFunction(project, name, category);
    return overloads;
  }

  // each function of the overloaded function must be of the same category
  // given a set of overloaded functions, return its category
  FunctionCategory getOverloadedFunctionCategory(List<? extends Function> overloads)
  {
    // Overloads of one name must all share a category; a mix throws, and the category of the first
    // overload is returned.
    assert ! overloads.isEmpty();

    FunctionCategory category = null;
    for (Function overload : overloads) {
      if (category == null) {
        category = overload.getCategory();
      } else {
        if (category != overload.getCategory()) {
          throw new RuntimeException("overloaded function " + overload.getName()
              + " have different categories : "
              + category + " and " + overload.getCategory());
        }
      }
    }

    return  category;
  }

  private List<? extends Function> tryLoadFunctionFromOdps(String project, String name)
  {
    // load functions only of the form a.b
    if (project == null || project.isEmpty())
    {
      return null;
    }

    // Each project-qualified name goes to ODPS at most once, and it is marked before the fetch, so
    // a missing project, a missing function or a metadata error is not retried; a repeat returns
    // null.
    if (isResolved(project, name)) return null;
    setResolved(project, name);

    Project proj = odps.getProjects().get(project);
    if (proj == null)
    {
      return null;
    }

    try
    {
      com.aliyun.odps.compiler.meta.Function odpsFun = proj.getFunctions().get(name);
      if (odpsFun == null)
      {
        return null;
      }

      return tryLoadUserDefinedFunction(odpsFun);
    }
    catch (MetaException ex)
    {
      // Metadata errors are logged as a type error at end of input rather than thrown, and the
      // lookup continues as if the function were absent.
      compilerContext.getLogger().log(new TypeError(Token.EOF, "function.load.fail", ex.getMessage()));
      return null;
    }
  }

  public List<? extends Function> tryLoadUserDefinedFunction(com.aliyun.odps.compiler.meta.Function fun)
  {
    try
    {
      return udfProvider.loadFunctions(fun);
    }
    catch (Exception ex)
    {
      // The failure is recorded before rethrowing, so lookupFunction can later refuse the built-in
      // fallback for this name.
      setResolveFailed(fun.getProject(), fun.getName());
      throw ex;
    }
  }

  private Set<String> resolved = new HashSet<String>();

  private boolean isResolved(String project, String name)
  {
    return resolved.contains(project + '.' + name);
  }

  private void setResolved(String project, String name)
  {
    resolved.add(project + '.' + name);
  }

  private Set<String> resolvedFailed = new HashSet<String>();

  private boolean isResolveFailed(String project, String name)
  {
    return resolvedFailed.contains(project + '.' + name);
  }

  private void setResolveFailed(String project, String name)
  {
    resolvedFailed.add(project + '.' + name);
  }

  @Override
  public void registerFunction(String project, String name, List<? extends Function> overloads)
  {
    assert false;
  }

  @Override
  public List<? extends Function> remove(String project, String name)
  {
    assert false;
    return null;
  }

  @Override
  public Map<String, List<? extends Function>> getFunctions(FunctionCategory category)
  {
    // Fills the cache with every ODPS function not yet cached for this category. Names already
    // tried come back as null from tryLoadFunctionFromOdps, and that result is registered as is.
    for (Project proj : odps.getProjects())
    {
      for (com.aliyun.odps.compiler.meta.Function odpsFun : proj.getFunctions())
      {
        String project = odpsFun.getProject().toLowerCase();
        String name = odpsFun.getName().toLowerCase();

        if (cache.lookupFunction(project, name, category) == null)
        {
          List<? extends Function> overloads = tryLoadFunctionFromOdps(project, name);
          cache.registerFunction(project, name, overloads);
        }
      }
    }

    Map<String, List<? extends Function>> builtIns = builtInFunctionResolver.getFunctions(category);
    if (builtIns != null)
    {
      for (Map.Entry<String, List<? extends Function>> it : builtIns.entrySet())
      {
        // Built-ins are registered under the empty project, the same key space lookups without a
        // namespace use.
        cache.registerFunction("", it.getKey(), it.getValue());
      }
    }

    return cache.getFunctions(category);
  }

  @Override
  public void initialize(FunctionExecutionContext context)
  {
    // The context is stored first, then passed on to the cache, the built-in resolver and the
    // provider, so every part logs and reads settings through the same context.
    compilerContext = context;
    cache.initialize(context);
    builtInFunctionResolver.initialize(context);
    udfProvider.initialize(context);
  }

  @Override
  public void close() throws IOException
  {
    udfProvider.close();
  }
}
