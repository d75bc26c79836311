/*
 * Mutable JAXB binding that serializes an ordered set of Property entries as repeated Property
 * elements. Callers add or remove entries directly or by name, and getProperties exposes the same
 * set that JAXB writes.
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
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "propertiesType", propOrder = {
    "properties"
})
public class MapReduceJobConf {

    @XmlElement(name = "Property", required = true)
    private Set<Property> properties = new LinkedHashSet<Property>();

    /**
     * 获取 Property 集合的引用。
     */
    public Set<Property> getProperties() {
        // Returns the live set, so changes made through it are written out on the next
        // serialization.
        return properties;
    }

    /**
     * 添加一个 Property。
     *
     * @param property
     *     要添加的 Property。
     */
    public void addProperty(Property property) {
        CodingUtils.assertParameterNotNull(property, "property");
        // Adding an entry equal to one already in the set leaves the set unchanged.
        properties.add(property);
    }

    /**
     * 移除一个 Property。
     *
     * @param property
     *     要移除的 Property。
     */
    public void removeProperty(Property property) {
        CodingUtils.assertParameterNotNull(property, "property");
        properties.remove(property);
    }

    /**
     * 根据属性名移除属性。
     *
     * @param propertyName
     *     属性名。
     */
    public void removeProperty(String propertyName) {
        CodingUtils.assertParameterNotNull(propertyName, "propertyName");
        // Matches are collected first and removed afterwards, because removing from the set during
        // the for-each loop would throw ConcurrentModificationException.
        List<Property> propertiesToRemove = new LinkedList<Property>();
        for (Property pr : properties) {
            // Every property with this exact name is removed; if none match, the set is unchanged.
            // A property whose name is null makes this comparison throw.
            if (pr.getName().equals(propertyName)) {
                propertiesToRemove.add(pr);
            }
        }
        properties.removeAll(propertiesToRemove);
    }

    /**
     * 清空所有属性。
     */
    public void clear() {
        properties.clear();
    }
}
