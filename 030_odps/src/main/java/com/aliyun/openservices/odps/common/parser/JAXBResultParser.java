/*
 * Turns a response body into objects by unmarshalling it with a JAXB context, taken from the
 * shared JAXBContextFactory cache either by model classes or by context path.
 */
package com.aliyun.openservices.odps.common.parser;

import com.aliyun.openservices.odps.common.comm.ResponseMessage;
import com.aliyun.openservices.odps.common.utils.ResourceManager;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

public class JAXBResultParser implements ResultParser {

  private String contextPath;
  private Class<?> modelClass[];

  public JAXBResultParser(String contextPath) {
    this.contextPath = contextPath;
  }

  public JAXBResultParser(Class<?>... modelClass) {
    this.modelClass = modelClass;
  }

  @Override
  public Object getObject(ResponseMessage response) throws ResultParseException {

    assert response != null && response.getContent() != null;

    try {

      // Try get JAXB context from cache. If can not find it, then create it
      // and put it to cache.
      JAXBContext jc;
      // Model classes win; the context path is used only when the class-array constructor supplied
      // them as null.
      if (modelClass != null) {
        jc = new JAXBContextFactory().getJAXBContextInstance(modelClass);
      } else {
        jc = new JAXBContextFactory().getJAXBContextInstance(contextPath);
      }

      Unmarshaller um = jc.createUnmarshaller();
      return um.unmarshal(response.getContent());
    } catch (JAXBException e) {
      // Any JAXB failure, malformed XML included, is rethrown with the localized
      // FailedToParseResponse text from the common resource bundle.
      throw new ResultParseException(ResourceManager.getInstance("common")
                                         .getString("FailedToParseResponse"), e);
    }
  }

}
