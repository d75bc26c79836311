/*
 * Holds the property list of a task configuration, bound by JAXB to a Config element with one
 * Property element per entry. The LinkedHashSet keeps insertion order for output and drops entries
 * that Property's equality treats as duplicates.
 */
package com.aliyun.openservices.odps.jobs;

import com.aliyun.openservices.odps.common.utils.CodingUtils;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Config")
@XmlAccessorType(XmlAccessType.FIELD)
public class TaskConfig {
	@XmlElement(name = "Property")
	private Set<Property> properties = new LinkedHashSet<Property>();

	public Set<Property> getProperties() {
		return properties;
	}

	public void addProperty(Property property) {
		CodingUtils.assertParameterNotNull(property, "property");
		properties.add(property);
	}

	public void removeProperty(Property property) {
		CodingUtils.assertParameterNotNull(property, "property");
		properties.remove(property);
	}

	/**
	 * Removes every property with this name. Matches are collected first because removing from the
	 * set while iterating over it would throw ConcurrentModificationException.
	 */
	public void removeProperty(String propertyName) {
		CodingUtils.assertParameterNotNull(propertyName, "propertyName");

		List<Property> propertiesToRemove = new LinkedList<Property>();
		for (Property pr : properties) {
			if (pr.getName().equals(propertyName)) {
				propertiesToRemove.add(pr);
			}
		}

		properties.removeAll(propertiesToRemove);
	}

	public void clear() {
		properties.clear();
	}
}
