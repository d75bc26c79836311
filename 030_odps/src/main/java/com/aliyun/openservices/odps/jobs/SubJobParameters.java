/*
 * JAXB binding for a Parameters element that holds an ordered set of Property entries written as
 * repeated Parameter elements. The set can be edited one entry at a time, by name or cleared.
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

@XmlRootElement(name = "Parameters")
@XmlAccessorType(XmlAccessType.FIELD)
public class SubJobParameters {

    /**
     * A LinkedHashSet keeps insertion order in the XML. Property's equals and hashCode decide what
     * counts as a duplicate.
     */
    @XmlElement(name = "Parameter", required = true)
    private Set<Property> parameters = new LinkedHashSet<Property>();

    public Set<Property> getParameters() {
        // Returns the live set, so edits through it change what is serialized.
        return parameters;
    }

    public void addParameter(Property parameter) {
        CodingUtils.assertParameterNotNull(parameter, "parameter");
        parameters.add(parameter);
    }

    public void removeParameter(Property parameter) {
        CodingUtils.assertParameterNotNull(parameter, "parameter");
        parameters.remove(parameter);
    }

    public void removeParameter(String parameterName) {
        CodingUtils.assertParameterNotNull(parameterName, "parameterName");
        // Matches are collected before removal so the set is not modified while it is being
        // iterated; all parameters with this name are removed.
        List<Property> propertiesToRemove = new LinkedList<Property>();
        for (Property pr : parameters) {
            if (pr.getName().equals(parameterName)) {
                propertiesToRemove.add(pr);
            }
        }
        parameters.removeAll(propertiesToRemove);
    }

    public void clear() {
        parameters.clear();
    }

}
