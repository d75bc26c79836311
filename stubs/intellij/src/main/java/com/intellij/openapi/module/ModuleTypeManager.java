// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.module.ModuleTypeManager (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.module;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The registry of module types by id.
 */
public class ModuleTypeManager {
    private static final ModuleTypeManager INSTANCE = new ModuleTypeManager();
    private final Map<String, ModuleType> types = new LinkedHashMap<>();

    public static ModuleTypeManager getInstance() {
        return INSTANCE;
    }

    public synchronized void registerModuleType(ModuleType type) {
        types.put(type.getId(), type);
    }

    public synchronized ModuleType findByID(String id) {
        return types.get(id);
    }

    public synchronized ModuleType[] getRegisteredTypes() {
        return types.values().toArray(new ModuleType[0]);
    }
}
