/*
 * Runs the intercepted method, and when it returns null it delegates to the Updater chosen by the
 * @Update type and returns that Updater's output. One argument that is a Map is passed as a map
 * update. Any other single argument is updated under the empty id. Two arguments are taken as a
 * String id followed by the object.
 */
package com.aliyun.odps.meta2.aop;

import com.aliyun.odps.meta2.operation.UpdateProvider;
import com.aliyun.odps.meta2.operation.Updater;
import com.google.inject.Inject;

import java.lang.reflect.Method;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class UpdateInterceptor implements MethodInterceptor {

  @Inject
  private UpdateProvider updateProvider;

  @Override
  public Object invoke(MethodInvocation methodInvocation) throws Throwable {
    Object o  = methodInvocation.proceed();
    if(o != null){
      return o;
    }

    Method method = methodInvocation.getMethod();
    Updater updater = updateProvider.getOperation(method.getAnnotation(Update.class).type());
    Object thisObj = methodInvocation.getThis();
    switch(method.getParameterCount()){
      case 1:
        Object param = methodInvocation.getArguments()[0];
        // The check uses instanceof on the runtime argument, so a null single argument takes the
        // empty-id branch.
        if(param instanceof Map){
          return updater.update(thisObj, (Map<String, Object>)param);
        }else {
          return updater.update(thisObj, "", param);
        }
      case 2:
        return updater.update(thisObj, (String) methodInvocation.getArguments()[0],
                              methodInvocation.getArguments()[1]);
      default:
        throw new UnsupportedOperationException();
    }
  }
}
