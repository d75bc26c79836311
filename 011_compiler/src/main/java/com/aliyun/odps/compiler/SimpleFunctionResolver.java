/*
 * Keeps an in-memory function registry grouped first by function category, then by an upper-cased
 * "project:name" key, with each entry holding a list of overloads. initialize must run first: it
 * stores the execution context and creates the category map, which lookup, register, remove and
 * getFunctions all read. registerFunction initializes each function with that context and merges
 * repeated registrations of a name into one overload list.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.Function;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.FunctionResolver;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleFunctionResolver implements FunctionResolver {

  EnumMap<FunctionCategory, HashMap<String, List<? extends Function>>> functions;
  FunctionExecutionContext context;

  @Override
  public void initialize(FunctionExecutionContext context) {
    assert context != null;

    this.context = context;
    this.functions = new EnumMap<FunctionCategory, HashMap<String, List<? extends Function>>>(
        FunctionCategory.class);
  }

  @Override
  public List<? extends Function> lookupFunction(String project, String name,
      FunctionCategory category) {
    assert project != null;
    assert name != null;
    assert category != null;

    HashMap<String, List<? extends Function>> functionsInCategory = functions.get(category);
    if (functionsInCategory == null) {
      return null;
    }

    // Names match case-insensitively through fullName; null means either the category or the name
    // has nothing registered.
    return functionsInCategory.get(fullName(project, name));
  }

  @Override
  public void registerFunction(String project, String name, List<? extends Function> overloads) {
    assert project != null;
    assert name != null;
    assert overloads != null;
    assert !overloads.isEmpty();

    // The category of the whole list is taken from its first overload.
    FunctionCategory category = null;
    for (Function function : overloads) {
      FunctionCategory c = function.getCategory();
      if (category == null) {
        category = c;
      }

      // make sure all functions in one function list belong to the same category
      assert category == c;

      // initialize function
      function.initialize(context);
    }

    HashMap<String, List<? extends Function>> functionsInCategory = functions.computeIfAbsent(
        category, k -> new HashMap<String, List<? extends Function>>());

    String fullName = fullName(project, name);
    List<? extends Function> currentOverloads = functionsInCategory.get(fullName);
    if (currentOverloads != null) {
      // construct union
      List<Function> union = new ArrayList<Function>(currentOverloads);
      union.addAll(overloads);
      functionsInCategory.put(fullName, union);
    } else {
      // insert new overloads into category
      functionsInCategory.put(fullName, overloads);
    }
  }

  @Override
  public List<? extends Function> remove(String project, String name) {
    assert project != null;
    assert name != null;

    String fullName = fullName(project, name);
    // Categories are searched in enum order, and only the first one holding the name loses its
    // entry; the same name in a later category stays registered.
    for (HashMap<String, List<? extends Function>> functionsInCategory : functions.values()) {
      List<? extends Function> overloads = functionsInCategory.remove(fullName);
      if (overloads != null) {
        return overloads;
      }
    }

    return null;
  }

  void clear() {
    if (functions != null) {
      functions.clear();
    }
  }

  @Override
  public Map<String, List<? extends Function>> getFunctions(FunctionCategory category) {
    // Returns the resolver's own inner map, so changes made through it affect lookups; null when
    // nothing was ever registered in that category.
    return functions.get(category);
  }

  static String fullName(String project, String name) {
    // For example, project "p" and name "my_f" give "P:MY_F".
    return (project + ':' + name).toUpperCase();
  }
}
