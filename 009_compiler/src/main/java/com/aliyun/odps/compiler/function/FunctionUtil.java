/*
 * Resolves a call's arguments against one overload in fixed steps. matchArguments checks the
 * count, then binds each type parameter to the common type of the arguments that reach it, and
 * checks those bindings against the parameters' accepted types. It then substitutes the bindings
 * into each parameter type and tests assignability, single constraints and group constraints.
 * Errors go into the caller's collection, and a null result means at least one error was added
 * during the call. BuiltInJavaAggregationFunction applies the same bindings map, through
 * substitute, to its return and partial types.
 */
package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.type.AbstractTypeParameter;
import com.aliyun.odps.compiler.type.DecimalType;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.SimpleStructType;
import com.aliyun.odps.compiler.type.SimpleTupleType;
import com.aliyun.odps.compiler.type.StructType;
import com.aliyun.odps.compiler.type.TupleType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConversion;
import com.aliyun.odps.compiler.type.TypeParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Matching of call arguments against a declared signature, shared by the function kinds.
 */
public class FunctionUtil {

  /**
   * Adds a FunctionArgumentCountException when the number of arguments does not fit the
   * parameters (the last of which may be a vararg).
   */
  public static boolean checkArgumentCount(FunctionParametersInfo parametersInfo,
                                           FunctionArgumentsInfo argumentsInfo,
                                           Collection<FunctionResolveException> errors) {
    // max is a long so that several varargs of Integer.MAX_VALUE cannot overflow; it is capped
    // back to int for the exception. Example: counts 1..1 and 0..MAX give min 1 and max MAX.
    int min = 0;
    long max = 0;
    for (FunctionParameterInfo p : parametersInfo.getParameters()) {
      min += p.getMinCount();
      max += p.getMaxCount();
    }
    int actual = argumentsInfo.getArguments().size();
    if (actual < min || actual > max) {
      errors.add(new FunctionArgumentCountException(min, (int) Math.min(max, Integer.MAX_VALUE),
                                                    actual));
      return false;
    }
    return true;
  }

  /**
   * The parameter that takes the argument at that index (a vararg takes all the rest).
   */
  static FunctionParameterInfo parameterOf(List<FunctionParameterInfo> params, int argIndex) {
    // Indexes past the last parameter map to it, which lets a trailing vararg take all the rest.
    // An empty parameter list is never reached here, because checkArgumentCount then allows only
    // zero arguments.
    return params.get(Math.min(argIndex, params.size() - 1));
  }

  /**
   * Matches the arguments to the signature's parameters. Each type parameter is bound to the
   * common type of its arguments (which must meet its constraints); a DECIMAL parameter of
   * unknown precision takes the argument's decimal type. Returns the types the arguments are
   * converted to, with the bindings filled in, or null after adding the errors.
   */
  public static List<Type> matchArguments(FunctionSignature sig,
                                          FunctionArgumentsInfo argumentsInfo,
                                          TypeConversion typeConversion,
                                          Map<TypeParameter, Type> bindings,
                                          Collection<FunctionResolveException> errors) {
    if (!checkArgumentCount(sig.getParametersInfo(), argumentsInfo, errors)) {
      return null;
    }
    List<FunctionParameterInfo> params = sig.getParametersInfo().getParameters();
    List<FunctionArgumentInfo> args = argumentsInfo.getArguments();
    // Errors already in the collection are ignored; success is judged by whether the count grew.
    int errorCount = errors.size();
    // All bindings are settled before any expected type is computed, so a later argument can widen
    // a type parameter that an earlier one bound.
    for (int i = 0; i < args.size(); i++) {
      bind(parameterOf(params, i).getType(), args.get(i).getType(), typeConversion, bindings, i,
           errors);
    }
    // A binding outside its type parameter's accepted types gets index -1, since it may come from
    // several arguments.
    for (Map.Entry<TypeParameter, Type> e : bindings.entrySet()) {
      if (e.getKey() instanceof AbstractTypeParameter
          && !((AbstractTypeParameter) e.getKey()).accepts(e.getValue())) {
        errors.add(new FunctionArgumentTypeException(-1, e.getKey(), e.getValue()));
      }
    }
    List<Type> expected = new ArrayList<>(args.size());
    Set<FunctionParameterGroupConstraint> groups = new HashSet<>();
    for (int i = 0; i < args.size(); i++) {
      FunctionParameterInfo param = parameterOf(params, i);
      FunctionArgumentInfo arg = args.get(i);
      Type expectedType = substitute(param.getType(), bindings);
      // An identity check against the shared unknown-precision DECIMAL. A decimal argument keeps
      // its own precision, and any other type gets typeConversion's decimal type for it.
      if (expectedType == DecimalType.DECIMAL_UNKNOWN_PRECISION_SCALE) {
        expectedType = arg.getType() instanceof DecimalType ? arg.getType()
                                                            : typeConversion.getDecimalType(arg.getType());
      }
      expected.add(expectedType);
      // On a type mismatch that argument's constraints are skipped, but the loop goes on so that
      // errors from every argument are collected.
      if (!typeConversion.canAssignTo(arg.getType(), expectedType)) {
        errors.add(new FunctionArgumentTypeException(i, expectedType, arg.getType()));
        continue;
      }
      if (param.getValueConstraints() != null) {
        for (FunctionParameterConstraint c : param.getValueConstraints()) {
          // Group constraints are collected in a set and run once each after the loop, over all
          // arguments, however many parameters list them.
          if (c instanceof FunctionParameterGroupConstraint) {
            groups.add((FunctionParameterGroupConstraint) c);
          } else if (!c.test(param, expectedType, arg, typeConversion)) {
            errors.add(new FunctionArgumentConstraintViolationException(i, c, param, arg));
          }
        }
      }
    }
    for (FunctionParameterGroupConstraint g : groups) {
      if (!g.testAll(params, args, typeConversion)) {
        // Only the first reported index is used; an empty list gives -1 with a null parameter and
        // argument.
        int index = g.getErrorIndex().isEmpty() ? -1 : g.getErrorIndex().get(0);
        errors.add(new FunctionArgumentConstraintViolationException(index, g,
            index < 0 ? null : parameterOf(params, index),
            index < 0 || index >= args.size() ? null : args.get(index)));
      }
    }
    return errors.size() == errorCount ? expected : null;
  }

  /**
   * Example: f(T, T) called with INT and BIGINT binds T to INT, then to getTargetType(INT,
   * BIGINT). A null from getTargetType adds an error and keeps the old binding. Parameter types
   * that are neither type parameters nor generic bind nothing.
   */
  private static void bind(Type paramType, Type argType, TypeConversion typeConversion,
                           Map<TypeParameter, Type> bindings, int argIndex,
                           Collection<FunctionResolveException> errors) {
    if (paramType instanceof TypeParameter) {
      TypeParameter tp = (TypeParameter) paramType;
      Type bound = bindings.get(tp);
      // VOID counts as unbound, so a NULL argument does not fix a type parameter and a later real
      // type replaces it.
      if (bound == null || bound == PrimitiveTypes.VOID) {
        bindings.put(tp, argType);
      } else if (argType != PrimitiveTypes.VOID && !typeConversion.equalsTo(argType, bound)) {
        Type common = typeConversion.getTargetType(bound, argType);
        if (common == null) {
          errors.add(new FunctionArgumentTypeException(argIndex, bound, argType));
        } else {
          bindings.put(tp, common);
        }
      }
    } else if (paramType.isGenericType() && argType.isGenericType()
               && paramType.getGenericTypeDefinition() == argType.getGenericTypeDefinition()) {
      // Both sides share one generic definition, so their type arguments are bound pairwise.
      for (int i = 0; i < paramType.getTypeArguments().size(); i++) {
        bind(paramType.getTypeArguments().get(i), argType.getTypeArguments().get(i),
             typeConversion, bindings, argIndex, errors);
      }
    } else if (paramType.isGenericType() && argType == PrimitiveTypes.VOID) {
      // A NULL argument for a generic parameter passes VOID to each type argument, which binds any
      // type parameter that is still unbound to VOID.
      for (Type t : paramType.getTypeArguments()) {
        bind(t, PrimitiveTypes.VOID, typeConversion, bindings, argIndex, errors);
      }
    }
  }

  /**
   * The type with its type parameters replaced by their bindings (unbound ones stay).
   */
  public static Type substitute(Type type, Map<TypeParameter, Type> bindings) {
    if (type == null) {
      return null;
    }
    // Without a binding the type parameter stays in place, so the result can still contain type
    // parameters.
    if (type instanceof TypeParameter) {
      Type bound = bindings.get(type);
      return bound != null ? bound : type;
    }
    if (type.isGenericType()) {
      List<Type> args = new ArrayList<>();
      for (Type t : type.getTypeArguments()) {
        args.add(substitute(t, bindings));
      }
      return type.getGenericTypeDefinition().instantiate(args);
    }
    // Tuples and structs are rebuilt only when there are bindings, keeping struct field names;
    // otherwise the same object is returned.
    if (type instanceof TupleType && !bindings.isEmpty()) {
      List<Type> fields = new ArrayList<>();
      for (Type t : ((TupleType) type).getFieldTypes()) {
        fields.add(substitute(t, bindings));
      }
      return type instanceof StructType
             ? new SimpleStructType(((StructType) type).getFieldNames(), fields)
             : new SimpleTupleType(fields);
    }
    return type;
  }

  /**
   * A copy of the arguments with the given types, e.g. the types they are converted to; an
   * argument taken as ANY keeps its own type, which it is not converted from.
   */
  public static FunctionArgumentsInfo withTypes(FunctionArgumentsInfo argumentsInfo,
                                                List<Type> types) {
    List<FunctionArgumentInfo> args = new ArrayList<>();
    for (int i = 0; i < types.size(); i++) {
      FunctionArgumentInfo a = argumentsInfo.getArguments().get(i);
      // types must not have more entries than there are arguments. An expected ANY keeps the
      // argument's own type, since the argument is not converted to ANY.
      Type type = types.get(i) == PrimitiveTypes.ANY ? a.getType() : types.get(i);
      args.add(new SimpleFunctionArgumentInfo(type, a.hasValue(), a.getValue()));
    }
    return new SimpleFunctionArgumentsInfo(args, argumentsInfo.isDistinct(),
                                           argumentsInfo.isStar());
  }

  static Map<TypeParameter, Type> newBindings() {
    // A fresh mutable map for each resolution; matchArguments fills it in place.
    return new HashMap<>();
  }
}
