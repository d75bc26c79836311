// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.util.PropertiesComponentImpl (absent from the Debian jars):
// the application's (and each project's) string properties, kept in memory.
package com.intellij.ide.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named values of the application or a project; a value equal to its default is not kept.
 */
public class PropertiesComponentImpl extends PropertiesComponent {
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final Map<String, String[]> lists = new ConcurrentHashMap<>();

    @Override
    public void unsetValue(String name) {
        values.remove(name);
        incModificationCount();
    }

    @Override
    public boolean isValueSet(String name) {
        return values.containsKey(name);
    }

    @Override
    public String getValue(String name) {
        return values.get(name);
    }

    @Override
    public void setValue(String name, String value) {
        if (value == null) {
            unsetValue(name);
        } else {
            values.put(name, value);
            incModificationCount();
        }
    }

    @Override
    public void setValue(String name, String value, String defaultValue) {
        setValue(name, value == null || value.equals(defaultValue) ? null : value);
    }

    @Override
    public void setValue(String name, float value, float defaultValue) {
        setValue(name, value == defaultValue ? null : String.valueOf(value));
    }

    @Override
    public void setValue(String name, int value, int defaultValue) {
        setValue(name, value == defaultValue ? null : String.valueOf(value));
    }

    @Override
    public void setValue(String name, boolean value, boolean defaultValue) {
        setValue(name, value == defaultValue ? null : String.valueOf(value));
    }

    @Override
    public String[] getValues(String name) {
        return lists.get(name);
    }

    /**
     * Lists are kept in a map of their own here, so getValue never sees them and unsetValue does
     * not clear them; the platform's class stores a list as one value joined with newlines in the
     * same map.
     */
    @Override
    public void setValues(String name, String[] values) {
        if (values == null) {
            lists.remove(name);
        } else {
            lists.put(name, values);
        }
        incModificationCount();
    }
}
