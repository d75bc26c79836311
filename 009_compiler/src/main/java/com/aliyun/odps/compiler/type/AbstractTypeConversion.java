package com.aliyun.odps.compiler.type;

import com.aliyun.odps.compiler.function.AmbiguousOverloadException;
import com.aliyun.odps.compiler.function.Function;
import com.aliyun.odps.compiler.function.FunctionArgumentInfo;
import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.FunctionParameterInfo;
import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.FunctionResolveException;
import com.aliyun.odps.compiler.function.MissingModifierException;
import com.aliyun.odps.compiler.function.ModifierType;
import com.aliyun.odps.compiler.function.NoApplicableOverloadException;
import com.aliyun.odps.compiler.function.RequirementLevel;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.UnexpectedModifierException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Overload resolution shared by the dialects' type conversions: every overload is matched
 * against the call, and the one whose arguments need the cheapest implicit conversions wins.
 */
public abstract class AbstractTypeConversion implements TypeConversion {

  /**
   * Set by initialize, which must run before getExpectedModifiers or the conversions in subclasses
   * can use it.
   */
  protected FunctionExecutionContext context;

  @Override
  public void initialize(FunctionExecutionContext ctx) {
    this.context = ctx;
  }

  /**
   * The modifiers (DISTINCT, *) the resolved function requires or forbids.
   */
  protected abstract Map<ModifierType, RequirementLevel> getExpectedModifiers(
      ResolvedFunctionSignature signature);

  /**
   * Picks the overload that fits the arguments best. With exactMatch only overloads whose
   * parameter types equal the argument types count (no implicit conversion). When none fits, the
   * modifier errors of one that fits but for its modifiers, a single overload's own errors, or a
   * NoApplicableOverloadException, are added and null is
   * returned; when several fit at the same lowest cost, an AmbiguousOverloadException naming them
   * is added and null is returned.
   */
  public ResolvedFunctionSignature resolveOverloads(List<? extends Function> overloads,
                                                    FunctionArgumentsInfo argumentsInfo,
                                                    boolean exactMatch,
                                                    List<FunctionResolveException> exceptions) {
    // best holds every overload tied at bestCost. Because bestCost starts at Long.MAX_VALUE, the
    // first overload that fits always sets it.
    List<ResolvedFunctionSignature> best = new ArrayList<>();
    List<FunctionResolveException> lastErrors = new ArrayList<>();
    List<FunctionResolveException> modifierErrors = new ArrayList<>();
    long bestCost = Long.MAX_VALUE;
    for (Function overload : overloads) {
      List<FunctionResolveException> errors = new ArrayList<>();
      ResolvedFunctionSignature sig = overload.resolve(argumentsInfo, errors);
      if (sig == null || !errors.isEmpty()) {
        // Only the latest failure is kept; its errors are reported only when there is a single
        // overload.
        lastErrors = errors;
        continue;
      }
      long cost = getConversionCost(sig, argumentsInfo, exactMatch);
      // An overload that needs an impossible conversion drops out silently, leaving no error of
      // its own.
      if (cost < 0) {
        continue;
      }
      // an overload whose DISTINCT or * requirements the call does not meet drops out
      List<FunctionResolveException> misfit = new ArrayList<>();
      validateModifiers(sig, argumentsInfo, misfit);
      if (!misfit.isEmpty()) {
        // Only the last overload that fails on its modifiers is kept. Its errors outrank every
        // other failure report.
        modifierErrors = misfit;
        continue;
      }
      // For example, costs 2, 1, 1 leave the two overloads at cost 1 in best.
      if (cost < bestCost) {
        bestCost = cost;
        best.clear();
      }
      if (cost == bestCost) {
        best.add(sig);
      }
    }
    if (best.isEmpty()) {
      // Reporting order: modifier errors first, then a lone overload's own errors, then the
      // generic no-overload error.
      if (!modifierErrors.isEmpty()) {
        exceptions.addAll(modifierErrors);
      } else if (overloads.size() == 1 && !lastErrors.isEmpty()) {
        exceptions.addAll(lastErrors);
      } else {
        exceptions.add(new NoApplicableOverloadException(argumentsInfo, overloads));
      }
      return null;
    }
    if (best.size() > 1) {
      // An overload written for the types themselves wins over a generic one they instantiate,
      // e.g. GT(Double, Double) over GT(T, T) for two doubles.
      List<ResolvedFunctionSignature> specific = new ArrayList<>();
      for (ResolvedFunctionSignature sig : best) {
        if (!isGeneric(sig.getTarget())) {
          specific.add(sig);
        }
      }
      // The narrowing is applied only when exactly one specific overload is left; otherwise the
      // full tie passes to the next rule.
      if (specific.size() == 1) {
        best = specific;
      }
    }
    if (best.size() > 1) {
      // A fixed-arity overload wins over a varargs one, e.g. COUNT(col) over COUNT(col, cols...).
      List<ResolvedFunctionSignature> fixed = new ArrayList<>();
      for (ResolvedFunctionSignature sig : best) {
        if (!isVarArgs(sig.getTarget())) {
          fixed.add(sig);
        }
      }
      // As above, the narrowing takes effect only when exactly one fixed-arity overload is left.
      if (fixed.size() == 1) {
        best = fixed;
      }
    }
    if (best.size() > 1) {
      // Every tied signature is named, and nothing is returned.
      exceptions.add(new AmbiguousOverloadException(best));
      return null;
    }
    return best.get(0);
  }

  private static boolean isVarArgs(Function function) {
    // A function without a signature counts as fixed-arity, so it can win the varargs tie-break.
    if (function.getSignature() == null || function.getSignature().getParametersInfo() == null) {
      return false;
    }
    List<FunctionParameterInfo> params = function.getSignature().getParametersInfo().getParameters();
    // Only the last parameter is checked: varargs means it may repeat more than once.
    return !params.isEmpty() && params.get(params.size() - 1).getMaxCount() > 1;
  }

  private static boolean isGeneric(Function function) {
    // A function without a signature counts as specific, so it can win the generic tie-break.
    if (function.getSignature() == null || function.getSignature().getParametersInfo() == null) {
      return false;
    }
    for (FunctionParameterInfo p : function.getSignature().getParametersInfo().getParameters()) {
      if (p.getType().isTypeParameter()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sum over the arguments of the cost of converting each to its expected type: 0 when the types
   * are equal, the converter's cost otherwise; -1 when a conversion is needed under exactMatch or
   * no converter exists.
   */
  protected long getConversionCost(ResolvedFunctionSignature sig,
                                   FunctionArgumentsInfo argumentsInfo, boolean exactMatch) {
    List<Type> expected = sig.getExpectedArgumentTypes();
    List<FunctionArgumentInfo> args = argumentsInfo.getArguments();
    long cost = 0;
    // Only pairs present in both lists are compared. Extra arguments add no cost, and a null
    // expected list gives cost 0.
    for (int i = 0; expected != null && i < args.size() && i < expected.size(); i++) {
      Type from = args.get(i).getType();
      Type to = expected.get(i);
      if (equalsTo(from, to)) {
        continue;
      }
      if (exactMatch) {
        return -1;
      }
      TypeConverter converter = getConverter(from, to);
      if (converter == null) {
        return -1;
      }
      // Each conversion costs at least 1, so a converted match never ties an exact one. Converter
      // costs 0 and 3 give 1 + 3 = 4.
      cost += Math.max(converter.getCost(), 1);
    }
    return cost;
  }

  /**
   * Adds a MissingModifierException for a mandatory modifier the call lacks and an
   * UnexpectedModifierException for a forbidden one it has.
   */
  protected void validateModifiers(ResolvedFunctionSignature resolvedSig,
                                   FunctionArgumentsInfo argumentsInfo,
                                   List<FunctionResolveException> exceptions) {
    Map<ModifierType, RequirementLevel> expected = getExpectedModifiers(resolvedSig);
    // A null map means the function has no modifier requirements at all.
    if (expected == null) {
      return;
    }
    for (ModifierType modifier : ModifierType.values()) {
      // Every modifier other than DISTINCT is read as the * flag.
      boolean present = modifier == ModifierType.DISTINCT ? argumentsInfo.isDistinct()
                                                         : argumentsInfo.isStar();
      // A modifier missing from the map gives null, which matches neither branch, so it is
      // optional.
      RequirementLevel level = expected.get(modifier);
      if (level == RequirementLevel.MANDATORY && !present) {
        exceptions.add(new MissingModifierException(resolvedSig.getTarget(), modifier));
      } else if (level == RequirementLevel.FORBIDDEN && present) {
        exceptions.add(new UnexpectedModifierException(resolvedSig.getTarget(), modifier));
      }
    }
  }
}
