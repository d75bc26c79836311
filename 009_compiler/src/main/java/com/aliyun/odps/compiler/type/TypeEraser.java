package com.aliyun.odps.compiler.type;

import com.aliyun.odps.compiler.function.FunctionUtil;

import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replaces the type parameters of a generic Java class or method by the type arguments it is
 * used with, e.g. T by BIGINT in a method of Box&lt;BIGINT&gt;.
 */
public class TypeEraser {

  private final Map<TypeParameter, Type> bindings = new HashMap<>();

  public TypeEraser(LanguageExtension extension, List<Type> typeArgs,
                    TypeVariable<?>[] typeVariables) {
    // Pairs type variables with arguments by position, so extras on either side are ignored. A
    // variable that does not resolve to a TypeParameter gets no binding and stays as it is.
    for (int i = 0; i < typeVariables.length && i < typeArgs.size(); i++) {
      Type p = extension.resolveType(typeVariables[i]);
      if (p instanceof TypeParameter) {
        bindings.put((TypeParameter) p, typeArgs.get(i));
      }
    }
  }

  /**
   * The type with the bound type parameters replaced; genericJavaType is the Java type it was
   * resolved from.
   */
  public Type erase(Type type, java.lang.reflect.Type genericJavaType) {
    return FunctionUtil.substitute(type, bindings);
  }
}
