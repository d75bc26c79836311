/*
 * Represents one named setting and an optional value, built fluently as set(name).as(value). It
 * renders as "name=value" text or as a SQL set statement. Equality needs both name and value to
 * match, while hashing uses the name alone.
 */
package com.aliyun.odps.studio.common;

import com.aliyun.odps.studio.component.model.NotNull;

public class OdpsFlag {

    // Represents ".. no flag.."
    public static final OdpsFlag NONE = new OdpsFlag("");

    /**
     * Final and checked non-null in set, so hashCode and hasSameKeyWith can call methods on it.
     */
    private final String  _name;

    private String _value;
    private String _displayText;
    private String _comment;

    private OdpsFlag(String name) {
        this._name = name;
    }

    public static OdpsFlag set(@NotNull String name) {
        if (name == null) {
            throw new IllegalArgumentException("OdpsFlag name cannot be null");
        }
        return new OdpsFlag(name);
    }

    /**
     * Changes this instance in place and returns it, so calling it on a shared constant changes
     * the value every holder of that constant sees.
     */
    public OdpsFlag as(String value) {
        _value = value;
        return this;
    }

    public String getName() {
        return _name;
    }

    public String getValue() {
        return _value;
    }

    public OdpsFlag withComment(String comment) {
        _comment = comment;
        return this;
    }

    public OdpsFlag withDisplayText(String displayText) {
        _displayText = displayText;
        return this;
    }

    @Override
    public String toString() {
        // String.join writes a null element as "null", so a flag without a value prints as
        // "name=null".
        return String.join("=", _name, _value);
    }

    public String toSql() {
        // A null value gives an empty right side, for example "set odps.sql.timezone=;".
        return String.format("set %s=%s;", _name, _value != null ? _value : "");
    }

    @Override
    public int hashCode() {
        // Hashing by name only keeps the contract with equals, because equal flags always share a
        // name; flags with the same name and different values land in the same hash bucket but
        // stay distinct.
        return _name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof OdpsFlag) {
            OdpsFlag that = (OdpsFlag) obj;
            return hasSameKeyWith(that) &&
                    (that.hasValue() ?
                            that.getValue().equals(_value) :
                            _value == null);
        } else {
            return false;
        }
    }

    public boolean hasValue() {
        return _value != null;
    }

    public boolean hasSameKeyWith(OdpsFlag that) {
        return _name.equals(that.getName());
    }
}
