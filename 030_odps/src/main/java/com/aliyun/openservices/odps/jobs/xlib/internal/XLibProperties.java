/*
 * Collects an XLib method's arguments as Property elements. The LinkedHashSet keeps insertion
 * order and drops a property equal in both name and value to one already added. A property with
 * the same name but a different value becomes a second entry.
 */
package com.aliyun.openservices.odps.jobs.xlib.internal;

import com.aliyun.openservices.odps.common.utils.CodingUtils;
import com.aliyun.openservices.odps.jobs.Property;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The arguments of an XLib method, written in the order they were added.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XLibProperties {

  @XmlElement(name = "Property")
  private Set<Property> properties = new LinkedHashSet<Property>();

  public void addProperty(Property property) {
    CodingUtils.assertParameterNotNull(property, "property");
    properties.add(property);
  }
}
