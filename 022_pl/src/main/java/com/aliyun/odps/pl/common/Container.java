/*
 * Holds a script's variables in a case-insensitive table: every name is upper-cased before storage
 * or lookup, so x and X name the same variable. A variable must be declared with register before
 * assign or resolve, which throw otherwise. assign casts the new value to the variable's existing
 * type through Utils. A separate set records names marked read-only, which is only updated and
 * queried here; assign does not consult it.
 */
package com.aliyun.odps.pl.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Container {
    static Log LOG = LogFactory.getLog("Container");

    /**
     * Keys are upper-case names; each value carries the variable's declared type and is null until
     * assigned.
     */
    private Map<String, DEPLValue> variables = new HashMap<String, DEPLValue>();
    private Set<String> externalReadOnlySet = new HashSet<String>();


    public void register(String identifier, String type) throws DEPLException {
        // A name may have at most 30 characters. This is checked before the duplicate check, so a
        // 31-character name fails even if it is new.
        if (identifier.length() > 30) {
            throw new DEPLException("ODPS-0220075: Illegal variable name - " +
                    "variable name (" + identifier + ") length should be less than or equal to 30, " +
                    "but current is " + identifier.length());
        }
        if (!hasRegistered(identifier)) {
            // A new variable starts as a null cast to its declared type, so it carries that type
            // before its first assignment.
            variables.put(identifier.toUpperCase(), Utils.castTo(type, new DEPLValue("void", null)));
        } else {
            throw new DEPLException("ODPS-0220045: Variable has declared previously - " +
                    "variable name is " + identifier);
        }
    }

    public void assign(String identifier, DEPLValue value) throws DEPLException {
        if (hasRegistered(identifier)) {
            // Conversion is checked against the current value, whose type is the variable's type;
            // the stored value is then cast to that type.
            if (Utils.canConverted(value, resolve(identifier))) {
                variables.put(identifier.toUpperCase(), Utils.castTo(resolve(identifier).getType(), value));
            } else {
                throw new DEPLException("ODPS-0220035: Illegal implicit type cast - cannot assign " +
                        value.toString() + " to variable `" + identifier.toUpperCase() + "`, " +
                        "src element type is " + value.getType() + ", but dst variable type is " + resolve(identifier).getType());
            }
        } else {
            throw new DEPLException("ODPS-0220055: Variable was not declared - " +
                    "variable name is " + identifier.toUpperCase());
        }
    }

    /**
     * Throws instead of returning null for an undeclared name, so callers never see a missing
     * variable.
     */
    public DEPLValue resolve(String identifier) throws DEPLException {
        if (hasRegistered(identifier)) {
            return variables.get(identifier.toUpperCase());
        } else {
            throw new DEPLException("ODPS-0220055: Variable was not declared - " +
                    "variable name is " + identifier.toUpperCase());
        }
    }

    /**
     * Names are stored upper-cased, matching the variable table.
     */
    public void addReadOnly(String identifier) {
        externalReadOnlySet.add(identifier.toUpperCase());
    }

    public void rmReadOnly(String identifier) {
        externalReadOnlySet.remove(identifier.toUpperCase());
    }

    public boolean isReadOnly(String identifier) {
        return externalReadOnlySet.contains(identifier.toUpperCase());
    }

    private boolean hasRegistered(String identifier) {
        return variables.containsKey(identifier.toUpperCase());
    }
}
