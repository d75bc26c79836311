/*
 * A SAX handler that a marshaller drives, writing the events as XML text to a writer that must be
 * set beforehand. Character data is buffered until the next start tag, end tag or document end, so
 * each text run is written in one piece. That lets the choice between CDATA and escaping see the
 * whole run. A start tag is left open until it is known whether the element has content, so empty
 * elements come out self-closed. Namespace declarations announced before an element are attached
 * to that element's tag.
 */
package com.aliyun.openservices.odps.internal;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Writes the SAX events of a marshaller as XML text. Element text holding markup characters
 * (&lt;, &gt; or &amp;) goes out as a CDATA section, so queries and statements are sent as
 * written; other text and attribute values are escaped.
 */
public class CDataContentHandler extends DefaultHandler {

  /**
   * Must be set through setOutputCharStream before the first event arrives; every write goes to
   * it.
   */
  private Writer writer;
  private StringBuilder text = new StringBuilder();
  /**
   * True after a start tag's name and attributes have been written but before its closing > has
   * been.
   */
  private boolean startTagOpen = false;
  /**
   * Declarations collected by startPrefixMapping; they are written into the next start tag and
   * then cleared.
   */
  private List<String> prefixMappings = new ArrayList<String>();

  public void setOutputCharStream(Writer writer) {
    this.writer = writer;
  }

  /**
   * Location data is not needed, so this event is ignored.
   */
  @Override
  public void setDocumentLocator(Locator locator) {
  }

  @Override
  public void startDocument() throws SAXException {
    // The declaration always states UTF-8, so the writer has to encode in UTF-8 to match it.
    write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) {
    // A null or empty prefix declares the default namespace. ("", "urn:x") gives xmlns="urn:x",
    // while ("a", "urn:x") gives xmlns:a="urn:x".
    prefixMappings.add((prefix == null || prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix)
                       + "=\"" + escape(uri, true) + "\"");
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts)
      throws SAXException {
    // Closes the parent's open tag and writes its pending text before this child element starts.
    flushText();
    StringBuilder tag = new StringBuilder("<").append(name(localName, qName));
    for (String mapping : prefixMappings) {
      tag.append(' ').append(mapping);
    }
    prefixMappings.clear();
    for (int i = 0; i < atts.getLength(); i++) {
      tag.append(' ').append(name(atts.getLocalName(i), atts.getQName(i))).append("=\"")
          .append(escape(atts.getValue(i), true)).append('"');
    }
    write(tag.toString());
    startTagOpen = true;
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    text.append(ch, start, length);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // Nothing has come since the start tag, neither text nor a child, so <Name> is turned into
    // <Name/>.
    if (startTagOpen && text.length() == 0) {
      write("/>");
      startTagOpen = false;
      return;
    }
    // flushText also closes an open start tag, so an element holding only text comes out as
    // <Name>text</Name>.
    flushText();
    write("</" + name(localName, qName) + ">");
  }

  @Override
  public void endDocument() throws SAXException {
    flushText();
    try {
      writer.flush();
    } catch (IOException e) {
      throw new SAXException(e);
    }
  }

  private void flushText() throws SAXException {
    if (startTagOpen) {
      write(">");
      startTagOpen = false;
    }
    if (text.length() == 0) {
      return;
    }
    String value = text.toString();
    text.setLength(0);
    // For example, the text a<b is written as <![CDATA[a<b]]>, while the text ab is written plain.
    if (value.indexOf('<') >= 0 || value.indexOf('>') >= 0 || value.indexOf('&') >= 0) {
      // A "]]>" inside the text ends one section and starts the next.
      write("<![CDATA[" + value.replace("]]>", "]]]]><![CDATA[>") + "]]>");
    } else {
      write(escape(value, false));
    }
  }

  private static String name(String localName, String qName) {
    return qName != null && !qName.isEmpty() ? qName : localName;
  }

  /**
   * attribute decides whether double quotes are escaped; in element text they stay as they are.
   * Apostrophes are never escaped.
   */
  private static String escape(String value, boolean attribute) {
    StringBuilder builder = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      switch (c) {
        case '<':
          builder.append("&lt;");
          break;
        case '>':
          builder.append("&gt;");
          break;
        case '&':
          builder.append("&amp;");
          break;
        case '"':
          builder.append(attribute ? "&quot;" : "\"");
          break;
        default:
          builder.append(c);
      }
    }
    return builder.toString();
  }

  private void write(String s) throws SAXException {
    try {
      writer.write(s);
    } catch (IOException e) {
      throw new SAXException(e);
    }
  }
}
