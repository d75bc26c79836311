/*
 * The JAXB type named Role: a grantee whose identifier is carried in its Name element.
 */
package com.aliyun.openservices.odps.authorization;

import com.aliyun.openservices.odps.common.utils.CodingUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A role as a grantee, identified by its name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Role")
public class RoleGrantee extends Grantee {

  @XmlElement(name = "Name")
  private String name;

  /**
   * JAXB needs this no-argument constructor; it leaves name null until the identifier is set.
   */
  public RoleGrantee() {
  }

  /**
   * Goes through setIdentifier so that a null name is rejected here as well.
   */
  public RoleGrantee(String name) {
    setIdentifier(name);
  }

  @Override
  public String getIdentifier() {
    return name;
  }

  @Override
  public void setIdentifier(String name) {
    CodingUtils.assertParameterNotNull(name, "name");
    this.name = name;
  }
}
