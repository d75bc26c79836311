package com.aliyun.openservices.odps.jobs;

import com.aliyun.openservices.odps.common.utils.CodingUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A name/value pair of a task's configuration, a job conf or a sub-job's parameters, written as
 * &lt;Property&gt;&lt;Name/&gt;&lt;Value/&gt;&lt;/Property&gt;. Two properties are equal when
 * both name and value are.
 */
@XmlRootElement(name = "Property")
@XmlAccessorType(XmlAccessType.FIELD)
public class Property {

  @XmlElement(name = "Name")
  private String name;

  @XmlElement(name = "Value")
  private String value;

  /**
   * Used by JAXB, which fills in the fields from the XML.
   */
  Property() {
  }

  public Property(String name, String value) {
    // The name is required; the value may be null.
    CodingUtils.assertParameterNotNull(name, "name");
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Property)) {
      return false;
    }
    Property other = (Property) obj;
    // A null value equals only another null value.
    return name.equals(other.name) && (value == null ? other.value == null
                                                     : value.equals(other.value));
  }

  @Override
  public int hashCode() {
    // Agrees with equals: the same name and value give the same hash, and a null value counts as
    // 0.
    return name.hashCode() * 31 + (value == null ? 0 : value.hashCode());
  }
}
