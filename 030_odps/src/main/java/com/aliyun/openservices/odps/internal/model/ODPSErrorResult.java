/*
 * The JAXB mapping of an error response body. Each public field takes the text of the child
 * element with the same name, and any element missing from the body leaves its field null.
 */
package com.aliyun.openservices.odps.internal.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The body of an error response: &lt;Error&gt;&lt;Code/&gt;&lt;Message/&gt;&lt;RequestId/&gt;&lt;HostId/&gt;&lt;/Error&gt;.
 */
@XmlRootElement(name = "Error")
@XmlAccessorType(XmlAccessType.FIELD)
public class ODPSErrorResult {

  @XmlElement(name = "Code")
  public String Code;

  @XmlElement(name = "Message")
  public String Message;

  @XmlElement(name = "RequestId")
  public String RequestId;

  @XmlElement(name = "HostId")
  public String HostId;
}
