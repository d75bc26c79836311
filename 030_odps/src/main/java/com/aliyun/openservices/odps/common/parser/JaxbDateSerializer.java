package com.aliyun.openservices.odps.common.parser;

import com.aliyun.openservices.odps.common.utils.DateUtil;

import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Dates in XML bodies are written in the RFC 822 form of HTTP headers.
 */
public class JaxbDateSerializer extends XmlAdapter<String, Date> {

  @Override
  public Date unmarshal(String value) throws Exception {
    // Blank or missing text reads as null. Any other text must parse, or an exception is thrown.
    return value == null || value.trim().isEmpty() ? null : DateUtil.parseRfc822Date(value.trim());
  }

  @Override
  public String marshal(Date date) {
    // A null date is left out rather than written.
    return date == null ? null : DateUtil.formatRfc822Date(date);
  }
}
