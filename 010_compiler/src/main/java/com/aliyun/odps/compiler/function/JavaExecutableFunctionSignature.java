/*
 * Builds a function signature from a reflected Java method or constructor. The constructor turns
 * the executable's parameters into parameter descriptors, then asks the subclass for the return
 * descriptor, then calls validate. Each parameter's Java type is resolved to a compiler type
 * through the Java language extension, and its annotations become constraints. A leading parameter
 * assignable to the compiler's Type class is left out of the parameter list and recorded in
 * hasReturnTypeParam. A trailing varargs or String array parameter gets an unbounded count, and
 * equal NotAllNull annotations share one group constraint.
 */
package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.type.TypeConversion;

import java.lang.annotation.Annotation;
import java.lang.reflect.Executable;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class JavaExecutableFunctionSignature extends SimpleFunctionSignature {

  /**
   * Assigned only at the end of the constructor, after validate has run, so a validate override
   * reading this field sees null.
   */
  TypeConversion typeConversion;

  /**
   * Set while the constructor builds the parameter list, when the first Java parameter is
   * assignable to the compiler Type class; that parameter is then not part of the signature's
   * parameters.
   */
  boolean hasReturnTypeParam;

  protected JavaExecutableFunctionSignature(TypeConversion typeConversion,
      final Executable method,
      Map<ModifierType, RequirementLevel> modifiers) {
    super(method.getName());
    // These hooks run inside the constructor, before any subclass field initializers, so overrides
    // must work from their arguments; parameters are built before the return descriptor.
    setParametersInfo(getParametersInfo(typeConversion, method, modifiers));
    setReturnParam(getMethodReturnType(typeConversion, method));
    validate();
    this.typeConversion = typeConversion;
  }

  protected void validate() {
  }

  public boolean isHasReturnTypeParam() {
    return hasReturnTypeParam;
  }

  /**
   * True only when the last descriptor allows more than one value, e.g. a trailing String[] gets
   * maxCount Integer.MAX_VALUE; an empty parameter list is never variadic.
   */
  public boolean isVarargs() {
    List<FunctionParameterInfo> params = getParametersInfo().getParameters();
    return !params.isEmpty() && params.get(params.size() - 1).getMaxCount() > 1;
  }

  FunctionParametersInfo getParametersInfo(TypeConversion typeConversion, Executable method,
                                                   Map<ModifierType, RequirementLevel> modifiers) {
    return new SimpleFunctionParametersInfo(getMethodParameters(typeConversion, method), modifiers);
  }

  /**
   * The index counts Java parameters including a skipped leading Type parameter, so in that case
   * the first signature argument is named "arg1".
   */
  protected FunctionParameterInfo createParameterInfoForArgument(TypeConversion typeConversion, int argIndex, Type genericJavaType, Annotation[] annotations, boolean isVararg) {
    return createParameterInfo(typeConversion, genericJavaType, annotations, "arg" + argIndex, isVararg);
  }

  protected FunctionParameterInfo createParameterInfo(TypeConversion typeConversion, Type genericJavaType, Annotation[] annotations, String name, boolean isVararg) {
    int minCount;
    int maxCount;

    // A variadic parameter is described by its array element type, accepts zero values unless a
    // VarArgs annotation gives a minCount, and has no upper bound; any other parameter takes
    // exactly one value.
    if (isVararg) {
      if (genericJavaType instanceof GenericArrayType) {
        genericJavaType = ((GenericArrayType) genericJavaType).getGenericComponentType();
      } else if (genericJavaType instanceof Class && ((Class<?>) genericJavaType).isArray()) {
        genericJavaType = ((Class<?>) genericJavaType).getComponentType();
      } else {
        assert false;
      }
      minCount = 0;
      if (annotations != null) {
        for (int i = 0; i < annotations.length; ++i) {
          if (annotations[i] instanceof VarArgs) {
            VarArgs va = (VarArgs) annotations[i];
            minCount = va.minCount();
            break;
          }
        }
      }
      maxCount = Integer.MAX_VALUE;
    } else {
      maxCount = 1;
      minCount = 1;
    }
    com.aliyun.odps.compiler.type.Type type = getParamterType(typeConversion, genericJavaType, annotations);
    // A Java type the language extension cannot map makes the whole signature fail with
    // UdfResolveException keyed "function.udf.load.type".
    if (type == null) {
      throw new UdfResolveException("function.udf.load.type",genericJavaType);
    }
    // Stays null when there are no annotations and the type is not primitive, so callers of
    // getValueConstraints may get null.
    List<FunctionParameterConstraint> constraints = null;
    if (annotations != null && annotations.length > 0) {
      constraints = new ArrayList<FunctionParameterConstraint>();
      for (int i = 0; i < annotations.length; ++i) {
        FunctionParameterConstraint constraint = createParameterConstraint(annotations[i]);
        if (constraint != null) constraints.add(constraint);
      }
    }
    // A primitive cannot hold null, so NotNull is implied; for varargs this checks the element
    // type, so int... gets it while Integer... does not.
    if (genericJavaType instanceof Class<?>
        && ((Class<?>)genericJavaType).isPrimitive()) {
      if (constraints == null)
        constraints = new ArrayList<FunctionParameterConstraint>();
      constraints.add(new NotNullConstraint());
    }
    return new SimpleFunctionParameterInfo(name, type, minCount, maxCount, constraints);
  }

  /**
   * Default mapping ignores the annotations; subclasses override this to post-process the resolved
   * type.
   */
  protected com.aliyun.odps.compiler.type.Type getParamterType(TypeConversion typeConversion, Type genericJavaType, Annotation[] annotations) {
    return typeConversion.getLanguageExtension(TypeConversion.Language.JAVA)
        .resolveType(genericJavaType);
  }

  /**
   * Returns null for annotations that are not per-parameter constraints, such as VarArgs and
   * NotAllNull, which are handled by the vararg branch and buildGroupConstraint.
   */
  FunctionParameterConstraint createParameterConstraint(Annotation annotation) {
    FunctionParameterConstraint constraint = null;
    if (annotation instanceof IsRange) {
      IsRange isRangeAnno = (IsRange) annotation;
      constraint = new IsRangeConstraint(isRangeAnno.minValue(), isRangeAnno.maxValue(), isRangeAnno.minIncluded(), isRangeAnno.maxIncluded());
    } else if (annotation instanceof NoConversion) {
      constraint = new NoConversionConstraint();
    } else if (annotation instanceof NotNull) {
      constraint = new NotNullConstraint();
    } else if(annotation instanceof NotVoid) {
      constraint = new NotVoidConstraint();
    } else if (annotation instanceof IsPrimitive) {
      constraint = new IsPrimitiveConstraint();
    }
    return constraint;
  }

  List<FunctionParameterInfo> getMethodParameters(TypeConversion typeConversion,
      Executable method) {
    Class<?>[] paramTypes = method.getParameterTypes();
    Type[] genericParamTypes = method.getGenericParameterTypes();
    int paramCount = paramTypes.length;
    Annotation[][] paramAnnotations = method.getParameterAnnotations();
    Map<Annotation, FunctionParameterGroupConstraint> constraints = new HashMap<>();

    int i = 0;
    // A leading compiler Type parameter is consumed here, so the loop below starts at Java index
    // 1.
    if (paramCount >= 1
        && com.aliyun.odps.compiler.type.Type.class.isAssignableFrom(paramTypes[0])) {
      hasReturnTypeParam = true;
      ++i;
    }
    List<FunctionParameterInfo> parameters = new ArrayList<FunctionParameterInfo>(
        paramCount - i);
    for (; i < paramCount; ++i) {
      Class<?> paramClass = paramTypes[i];
      Type genericParamType = genericParamTypes[i];
      Annotation[] annotations = paramAnnotations[i];
      // Because && binds tighter than ||, a last parameter of type String[] is variadic even
      // without the ... syntax.
      boolean isVarArgs =
          i == paramCount - 1 && (method.isVarArgs() || paramClass.isArray() && paramClass
              .getComponentType() == String.class);
      FunctionParameterInfo paramInfo = createParameterInfoForArgument(typeConversion, i, genericParamType, annotations, isVarArgs);
      parameters.add(paramInfo);
      buildGroupConstraint(constraints, paramInfo, annotations);
    }
    return parameters;
  }

  /**
   * Keys on Annotation equality, which compares member values, so parameters annotated NotAllNull
   * with the same group, e.g. default 1, share one constraint instance while group 2 gets its own.
   * The constraint list is non-null here because a non-empty annotation array made
   * createParameterInfo allocate it.
   */
  private static void buildGroupConstraint(Map<Annotation, FunctionParameterGroupConstraint> constraints, FunctionParameterInfo paramInfo, Annotation[] annotations) {
    for (Annotation annotation : annotations) {
      FunctionParameterGroupConstraint group = constraints.get(annotation);
      if (group != null) {
        paramInfo.getValueConstraints().add(group);
      } else {
        if (annotation instanceof NotAllNull) {
          NotAllNullConstraint constraint = new NotAllNullConstraint();
          constraints.put(annotation, constraint);
          paramInfo.getValueConstraints().add(constraint);
        }
      }
    }
  }

  /**
   * Supplies the return descriptor; called from the constructor, so it must not rely on subclass
   * fields.
   */
  protected abstract FunctionParameterInfo getMethodReturnType(TypeConversion typeConversion,
                                                               Executable method);
}
