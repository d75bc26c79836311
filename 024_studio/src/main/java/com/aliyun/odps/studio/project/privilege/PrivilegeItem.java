/*
 * Accumulates what is known about one privilege object: the actions granted on it, the grant
 * sources that contributed them, and an optional effect. Both sets are TreeSets, so their entries
 * stay sorted and a duplicate action or source from another grant collapses into one entry.
 */
package com.aliyun.odps.studio.project.privilege;

import com.aliyun.odps.studio.component.util.StringUtil;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public class PrivilegeItem implements Comparable<PrivilegeItem> {
    private PrivilegeObject privilegeObject;
    private Set<String> actions = new TreeSet<>();
    private Set<String> sources = new TreeSet<>();
    private String effect;

    public PrivilegeObject getPrivilegeObject() {
        return privilegeObject;
    }

    public void setPrivilegeObject(PrivilegeObject privilegeObject) {
        this.privilegeObject = privilegeObject;
    }

    public void addActions(Collection<String> actions) {
        this.actions.addAll(actions);
    }

    public void addSource(String source) {
        this.sources.add(source);
    }

    public void addSources(Collection<String> sources) {
        this.sources.addAll(sources);
    }

    public void setEffect(String effect) {
        // A blank value is ignored, so a later blank effect never clears one already set, while a
        // non-blank one replaces it.
        if (StringUtil.isNotBlank(effect)) {
            this.effect = effect;
        }
    }

    public Set<String> getActions() {
        return actions;
    }

    public Set<String> getSources() {
        return sources;
    }

    public String getEffect() {
        return effect;
    }

    @Override
    public int compareTo(PrivilegeItem o) {
        // Both items must have a privilegeObject set; types order by enum declaration order, and
        // names break ties ignoring case.
        int compare = privilegeObject.getObjectType().compareTo(o.privilegeObject.getObjectType());
        if (compare == 0) {
            compare = privilegeObject.getObjectName().compareToIgnoreCase(o.privilegeObject.getObjectName());
        }
        return compare;
    }
}
