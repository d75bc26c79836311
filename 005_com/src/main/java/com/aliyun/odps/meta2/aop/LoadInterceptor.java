/*
 * Runs the intercepted method first, and when it returns null it loads data through a Loader found
 * by the @Load type key. Each loaded value is written back into the field that @Load names on the
 * target's superclass, and the loaded value is returned. The path is chosen by the method's return
 * type. A Map return means a batch load by ids, where each entry is stored under its key. An
 * Iterable return means a list call with zero, one or two arguments, where each element is stored
 * under the id that IdentityProvider gives it. Any other return type means a single load by id.
 * All write-backs are done while holding the lock on the target object.
 */
package com.aliyun.odps.meta2.aop;

import com.aliyun.odps.meta2.id.IdentityProvider;
import com.aliyun.odps.meta2.model.Updatable;
import com.aliyun.odps.meta2.operation.Loader;
import com.aliyun.odps.meta2.operation.LoaderProvider;
import com.google.inject.Inject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * A method annotated with @Load will automatically load data from a Loader
 * and feedback to its dwelling field on the object.
 *
 */
public class LoadInterceptor implements MethodInterceptor {

  @Inject
  private IdentityProvider identityProvider;

  @Inject
  private LoaderProvider loaderProvider;

  private static final Logger LOG = LoggerFactory.getLogger(LoadInterceptor.class);

  @Override
  public Object invoke(MethodInvocation methodInvocation) throws Throwable {

    // A non-null result from the method body wins, and nothing is loaded.
    Object o = methodInvocation.proceed();
    if (o != null) {
      return o;
    }

    Method method = methodInvocation.getMethod();

    Object thisObj = methodInvocation.getThis();
    Load load = methodInvocation.getMethod().getAnnotation(Load.class);

    Field f = thisObj.getClass().getSuperclass().getDeclaredField(load.field());

    // Only a single Iterable of ids is accepted here. Every entry of the returned map is fed back
    // under its own key, and a null map is returned without feedback.
    if(Map.class.isAssignableFrom(method.getReturnType())){
      Loader lister = loaderProvider.getOperation(load.type());
      switch (method.getParameterCount()) {
        case 1:
          Map<String ,Object> r = lister.load(thisObj, (Iterable<String>) methodInvocation.getArguments()[0]);
          if(r != null){
            synchronized (thisObj){
              for(Map.Entry<String, Object> entry : r.entrySet()){
                assert entry.getKey() != null;
                feedback(f, thisObj, entry.getKey(), entry.getValue());
              }
            }
          }
          return r;
        default:
          throw new UnsupportedOperationException();
      }
    }

    if (Iterable.class.isAssignableFrom(method.getReturnType())) {
      Loader lister = loaderProvider.getOperation(load.type());
      Iterable r;
      switch (method.getParameterCount()) {
        case 0:
          // The second argument to list is always null in this path. Zero parameters lists
          // everything, one passes an id Iterable, and two pass the range bounds as Strings.
          r = lister.list(thisObj, null);
          break;
        case 1:
          r = lister.list(thisObj, null, (Iterable<String>) methodInvocation.getArguments()[0]);
          break;
        case 2:
          r = lister.list(thisObj, null, (String) methodInvocation.getArguments()[0],
                          (String) methodInvocation.getArguments()[1]);
          break;
        default:
          throw new UnsupportedOperationException();
      }
      // batched loading as feedback
      if(r != null){
        synchronized (thisObj){
          for (Object i : r) {
            // The id comes from IdentityProvider keyed by the @Load type, because list results
            // carry no ids of their own.
            String id = identityProvider.identity(load.type(), i);
            feedback(f, thisObj, id, i);
          }
        }
      }
      return r;
    } else {
      String id;
      Loader loader = loaderProvider.getOperation(load.type());
      synchronized (thisObj) {
        // The branch is chosen on argument count. With no arguments the target loads itself with
        // the empty id, so a Map field stores the result under the key "".
        switch (methodInvocation.getArguments().length) {
          case 0:
            // load self only
            id = "";
            o = loader.load(thisObj, id);
            break;
          case 1:
            id = (String)methodInvocation.getArguments()[0];
            o = loader.load(thisObj, id);
            break;
          default:
            throw new UnsupportedOperationException();
        }
      }
      if(o != null){
        synchronized (thisObj){
          feedback(f, thisObj, id, o);
        }
      }
      return o;
    }
  }

  /**
   * For a Map field, an existing value that is Updatable is first updated from the new object, and
   * the new object then replaces it under the same id. For example, if "t1" maps to old, then
   * old.update(new) runs and "t1" maps to new. For any other field type, the whole field is
   * overwritten with o.
   */
  private void feedback(Field f, Object target, String id, Object o) throws IllegalAccessException {
    f.setAccessible(true);
    if(Map.class.isAssignableFrom(f.getType())){
      Map m = (Map) f.get(target);
      Object orgO = m.get(id);
      if(orgO != null && orgO instanceof Updatable){
        ((Updatable) orgO).update(o);
      }
      m.put(id, o);
    }else{
      f.set(target, o);
    }
  }
}
