package com.aliyun.openservices.odps.internal;

import com.aliyun.openservices.odps.common.parser.JAXBContextFactory;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.transform.sax.SAXResult;

/**
 * Marshals objects to XML with JAXB, sending SAX events through a CDataContentHandler into a
 * StringWriter. It returns the UTF-8 bytes as a stream with their exact length.
 */
public class XmlObjectMarshaller implements ObjectMarshaller {

  @Override
  public MarshalledResult marshallObject(Object object) throws Exception {
    // The JAXB context is built from the object's runtime class only, so classes it references but
    // JAXB cannot reach from it must go through the varargs overload.
    return marshallObject(object, object.getClass());
  }

  public MarshalledResult marshallObject(Object object, Class<?>... classes)
    throws Exception {
    StringWriter writer = new StringWriter();

    JAXBContext jaxbContext =
      new JAXBContextFactory().getJAXBContextInstance(classes);

    Marshaller marshaller = jaxbContext.createMarshaller();
    CDataContentHandler handler = new CDataContentHandler();
    SAXResult result = new SAXResult(handler);
    // The handler must have its output writer before marshal runs, since marshal pushes all output
    // through it.
    handler.setOutputCharStream(writer);
    marshaller.marshal(object, result);

    StringBuffer buffer = writer.getBuffer();
    String xml = buffer.toString();
    writer.close();

    byte[] contentBytes = xml.getBytes(ODPSConstants.DEFAULT_XML_CHARSET);
    ByteArrayInputStream content = new ByteArrayInputStream(contentBytes);

    // The length is the encoded byte count, not the character count: "é" is one char but two UTF-8
    // bytes.
    return new MarshalledResult(content, contentBytes.length);
  }
}
