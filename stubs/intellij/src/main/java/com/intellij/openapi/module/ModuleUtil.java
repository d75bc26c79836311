// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.module.ModuleUtil (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.module;

/**
 * Module helpers: the module of a file, a module's type.
 */
public class ModuleUtil extends ModuleUtilCore {
    public static ModuleType getModuleType(Module module) {
        return ModuleTypeManager.getInstance().findByID(module.getModuleTypeName());
    }
}
