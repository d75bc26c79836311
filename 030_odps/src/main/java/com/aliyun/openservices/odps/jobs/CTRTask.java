/*
 * CTR task with two string settings, a method and a CTR configuration, which JAXB writes as
 * "Method" and then "CTRConf" in the order propOrder fixes. Both settings are bound through their
 * setters with TrimmedStringXmlAdapter.
 */
package com.aliyun.openservices.odps.jobs;

import com.aliyun.openservices.odps.jobs.internal.TrimmedStringXmlAdapter;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "CTR")
@XmlType(name = "", propOrder = {"method", "ctrConf"})
public class CTRTask extends Task {

  private String method;

  private String ctrConf;

  CTRTask() {
  }

  // Routes both arguments through the setters, which accept null without checks, and conf is
  // stored as ctrConf.
  public CTRTask(String name, String method, String conf) {
    super(name);
    setMethod(method);
    setCtrConf(conf);
  }

  /**
   * Sets method name
   * 
   * @param method
   */
  @XmlElement(name = "Method")
  @XmlJavaTypeAdapter(TrimmedStringXmlAdapter.class)
  public void setMethod(String method) {
    this.method = method;
  }

  /**
   * Sets CTR configuration
   * 
   * @param ctrConf
   */
  @XmlElement(name = "CTRConf")
  @XmlJavaTypeAdapter(TrimmedStringXmlAdapter.class)
  public void setCtrConf(String ctrConf) {
    this.ctrConf = ctrConf;
  }

  public String getMethod() {
    return method;
  }

  public String getCtrConf() {
    return ctrConf;
  }
}
