/*
 * Runs the intercepted method first, and only when it returns null performs a delete instead. The
 * delete goes through a Deleter looked up by the @Delete type key, and each deleted id is then
 * removed from the Map field that @Delete names. Only methods with exactly one parameter are
 * handled, and that parameter is either a String id or an Iterable of String ids.
 */
package com.aliyun.odps.meta2.aop;

import com.aliyun.odps.meta2.operation.Deleter;
import com.aliyun.odps.meta2.operation.DeleterProvider;
import com.google.inject.Inject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Iterator;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class DeleteInterceptor implements MethodInterceptor {
  @Inject
  private DeleterProvider deleterProvider;

  @Override
  public Object invoke(MethodInvocation methodInvocation) throws Throwable {
    // A non-null result from the real method body is returned unchanged, and neither the Deleter
    // nor the field is touched.
    Object o = methodInvocation.proceed();
    if (o != null) {
      return o;
    }

    Method method = methodInvocation.getMethod();

    Object thisObj = methodInvocation.getThis();
    Delete delete = method.getAnnotation(Delete.class);

    Deleter deleter = deleterProvider.getOperation(delete.type());

    // The field is searched on the superclass of the runtime class, so the target must be an
    // instance of a direct subclass of the class that declares it; otherwise getDeclaredField
    // throws NoSuchFieldException.
    Field field = thisObj.getClass().getSuperclass().getDeclaredField(delete.field());

    switch(method.getParameterCount()){
      case 1:
        Parameter para = method.getParameters()[0];
        Object paraObj = methodInvocation.getArguments()[0];
        // The branch is chosen by the declared parameter type, not the argument. The Iterable is
        // passed whole to the Deleter and then iterated a second time for feedback, so it must
        // support repeated iteration.
        if(Iterable.class.isAssignableFrom(para.getType())){
          o  = deleter.delete(thisObj, (Iterable<String>) paraObj);
          Iterator<String> ite = ((Iterable<String>) paraObj).iterator();
          while(ite.hasNext()){
            feedback(field, thisObj ,ite.next());
          }
        }else {
          o = deleter.delete(thisObj, (String) paraObj);
          feedback(field, thisObj ,(String)paraObj);
        }
        return o;
      default:
        throw new UnsupportedOperationException();
    }

  }

  /**
   * Only a Map field is supported, and the id key is removed from it. Any other field type throws,
   * after the Deleter has already run.
   */
  private void feedback(Field field, Object target, String id) throws IllegalAccessException {
    field.setAccessible(true);
    if(Map.class.isAssignableFrom(field.getType())){
      Map m = (Map) field.get(target);
      m.remove(id);
    }else{
      throw new UnsupportedOperationException();
    }
  }
}
