package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.Function;
import com.aliyun.odps.compiler.function.FunctionResolver;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registers the public methods of a provider class, its own and those it inherits from the
 * providers it extends (unless it hides them), as functions named after the methods, all
 * overloads of one name together. With a traits annotation, only the methods carrying it are
 * loaded and the factory gets the annotation.
 */
public class JavaMethodFunctionLoader {

  public interface FunctionFactory {
    Function create(String fullName, Class clazz, Method method, Annotation annotation);
  }

  public static void load(FunctionResolver target, Class clazz,
                          Class<? extends Annotation> traitsClass, FunctionFactory factory) {
    // Keeps names in first-seen order, so functions register in the order they were found.
    Map<String, List<Function>> overloads = new LinkedHashMap<String, List<Function>>();
    Set<String> signatures = new HashSet<>();
    // Subclasses are scanned before their superclasses, and Object is never scanned, so its public
    // methods are never registered.
    for (Class c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
      for (Method method : c.getDeclaredMethods()) {
        // Synthetic methods such as bridges are skipped. The key is name plus parameter types, so
        // the most derived declaration wins; it is recorded before the traits check, so an
        // unannotated override still hides an annotated inherited method.
        if (!Modifier.isPublic(method.getModifiers()) || method.isSynthetic()
            || !signatures.add(method.getName() + Arrays.toString(method.getParameterTypes()))) {
          continue;
        }
        Annotation traits = null;
        if (traitsClass != null) {
          traits = method.getAnnotation(traitsClass);
          if (traits == null) {
            continue;
          }
        }
        String name = method.getName();
        overloads.computeIfAbsent(name, k -> new ArrayList<Function>())
            .add(factory.create(name, clazz, method, traits));
      }
    }
    for (Map.Entry<String, List<Function>> e : overloads.entrySet()) {
      target.registerFunction("", e.getKey(), e.getValue());
    }
  }
}
