package com.aliyun.openservices.odps.jobs.internal;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Text read from XML loses its leading and trailing white space (e.g. around CDATA); text written
 * is kept as given.
 */
public class TrimmedStringXmlAdapter extends XmlAdapter<String, String> {

  @Override
  public String unmarshal(String value) {
    // Null passes through; e.g. "\n  abc \n" becomes "abc".
    return value == null ? null : value.trim();
  }

  @Override
  public String marshal(String value) {
    return value;
  }
}
