/*
 * Collects flags and exports them as a map, as Properties, as sorted text or as SQL set
 * statements. Flags added through add and addAll keep at most one flag per name, and a later flag
 * replaces an earlier one. The static create(OdpsFlag...), create(Properties) and orSet methods
 * insert directly into the backing set, so those paths can hold two flags with the same name and
 * different values.
 */
package com.aliyun.odps.studio.common;

import com.aliyun.odps.compiler.function.NotNull;
import com.aliyun.odps.studio.component.model.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class OdpsFlagSet {

    private Set<OdpsFlag> _flagSet = new HashSet<>();

    public boolean contains(OdpsFlag odpsFlag) {
        return _flagSet.contains(odpsFlag);
    }

    /**
     * Lets addAll and orSet read another set's flags.
     */
    private OdpsFlag[] getFlags() {
        return _flagSet.toArray(new OdpsFlag[_flagSet.size()]);
    }

    private void addOrReplace(OdpsFlag odpsFlag) {
        // Rebuilds the set without any flag of the same name before adding, because equals also
        // compares values and a plain add would keep both.
        _flagSet = _flagSet.stream().filter(f -> !f.hasSameKeyWith(odpsFlag)).collect(Collectors.toSet());
        _flagSet.add(odpsFlag);
    }

    public void add(OdpsFlag ... odpsFlags) {
        for (OdpsFlag odpsFlag : odpsFlags) {
            addOrReplace(odpsFlag);
        }
    }

    public void addAll(OdpsFlagSet odpsFlags) {
        // Goes through add, so on a name clash the incoming flag wins.
        add(odpsFlags.getFlags());
    }

    public int size() {
        return _flagSet.size();
    }

    public Map<String, String> toStringStringMap() {
        // Flags without a value are left out. If two kept flags share a name, Collectors.toMap
        // throws IllegalStateException.
        return _flagSet.stream().filter(OdpsFlag::hasValue)
                .collect(Collectors.toMap(OdpsFlag::getName, OdpsFlag::getValue));
    }


    public Properties toProperties() {
        return toProperties(null);
    }

    public Properties toProperties(Properties defaults) {
        Properties properties = new Properties();
        if (defaults != null) {
            // Defaults go in first so that flags with the same name override them.
            properties.putAll(defaults);
        }
        properties.putAll(toStringStringMap());
        return properties;
    }

    @Override
    public String toString() {
        // Sorting the entries makes the output independent of hash order.
        return "{" + _flagSet.stream().map(OdpsFlag::toString).sorted().collect(Collectors.joining(", ")) + "}";
    }

    public String toSql() {
        return toSql(false);
    }

    public String toSql(boolean wrap) {
        // Sorting gives a stable order. For example, flags b=2 and a=1 yield "set a=1;set b=2;",
        // or the two statements joined by a newline when wrap is true.
        Stream<String> stream = _flagSet.stream()
                .filter(OdpsFlag::hasValue)
                .map(OdpsFlag::toSql)
                .sorted();
        if (wrap) {
            return stream.collect(Collectors.joining("\n"));
        }
        return stream.collect(Collectors.joining());
    }

    public static OdpsFlagSet create(OdpsFlag ... odpsFlags) {
        OdpsFlagSet flagSet = new OdpsFlagSet();
        // Adds without replacement, so same-name flags with different values both stay.
        flagSet._flagSet.addAll(Arrays.asList(odpsFlags));
        return flagSet;
    }

    public static OdpsFlagSet create(OdpsFlagSet odpsFlagSet) {
        OdpsFlagSet flagSet = new OdpsFlagSet();
        flagSet.addAll(odpsFlagSet);
        return flagSet;
    }

    public static OdpsFlagSet create(@Nullable Properties properties) {
        OdpsFlagSet flagSet = new OdpsFlagSet();
        if (properties != null) {
            properties.entrySet().forEach(e ->
                    flagSet._flagSet.add(OdpsFlag.set(e.getKey().toString()).as(e.getValue().toString())));
        }
        return flagSet;
    }

    public static OdpsFlagSet orSet(@NotNull OdpsFlagSet a, OdpsFlagSet ... others) {
        // Copies a's flags into a new set, so the sets passed in are left unchanged.
        OdpsFlagSet newFlagSet = OdpsFlagSet.create(a.getFlags());
        for (OdpsFlagSet b : others) {
            // A plain union: flags with the same name and the same value collapse, but flags with
            // the same name and different values are both kept.
            newFlagSet._flagSet.addAll(b._flagSet);
        }
        return newFlagSet;
    }
}
