/*
 * DT task holding one statement, which JAXB binds through setStatement as a "Statement" element
 * with TrimmedStringXmlAdapter applied. Both public constructors go through that setter, and the
 * one-argument form leaves the statement null.
 */
package com.aliyun.openservices.odps.jobs;

import com.aliyun.openservices.odps.jobs.internal.TrimmedStringXmlAdapter;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "DT")
public class DTTask extends Task {

  private String statement;

  DTTask() {
  }

  public DTTask(String name) {
    this(name, null);
  }

  public DTTask(String name, String statement) {
    super(name);
    setStatement(statement);
  }

  public String getStatement() {
    return statement;
  }

  /**
   * Sets DT statement
   *
   * @param statement
   */
  @XmlElement(name = "Statement")
  @XmlJavaTypeAdapter(TrimmedStringXmlAdapter.class)
  public void setStatement(String statement) {
    this.statement = statement;
  }
}
