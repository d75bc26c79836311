/*
 * Caches JAXB contexts in one static map shared by every factory instance, keyed by context path
 * or class list, so each context is built once per key.
 */
package com.aliyun.openservices.odps.common.parser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class JAXBContextFactory {

  private static HashMap<Object, JAXBContext> cachedContexts = new HashMap<Object, JAXBContext>();

  public JAXBContext getJAXBContextInstance(String contextPath) throws JAXBException {
    JAXBContext jc = cachedContexts.get(contextPath);
    if (jc == null) {
      jc = JAXBContext.newInstance(contextPath);
      putContextInCache(contextPath, jc);
    }
    return jc;
  }

  public JAXBContext getJAXBContextInstance(Class<?>... classesArray) throws JAXBException {
    List<?> classesToBound = Arrays.asList(classesArray);
    // Arrays.asList compares element by element, so the same classes in the same order hit the
    // cache, while another order builds a new context.
    JAXBContext jc = cachedContexts.get(classesToBound);
    if (jc == null) {
      jc = JAXBContext.newInstance(classesArray);
      putContextInCache(classesToBound, jc);
    }
    return jc;
  }

  /**
   * The first context stored for a key is kept; a caller that built another still returns its own.
   */
  private static synchronized void putContextInCache(Object key, JAXBContext context) {
    if (!cachedContexts.containsKey(key)) {
      cachedContexts.put(key, context);
    }
  }
}
