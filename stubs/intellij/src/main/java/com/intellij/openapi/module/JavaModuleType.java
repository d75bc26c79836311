// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.module.JavaModuleType (Java plug-in, absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.module;

import javax.swing.Icon;

import com.intellij.ide.util.projectWizard.JavaModuleBuilder;

/**
 * The kind of Java modules.
 */
public class JavaModuleType extends ModuleType<JavaModuleBuilder> {
    public static final String JAVA_MODULE = "JAVA_MODULE";
    private static final JavaModuleType INSTANCE = new JavaModuleType();

    public JavaModuleType() {
        super(JAVA_MODULE);
    }

    public static ModuleType getModuleType() {
        ModuleType registered = ModuleTypeManager.getInstance().findByID(JAVA_MODULE);
        return registered instanceof JavaModuleType ? registered : INSTANCE;
    }

    @Override
    public JavaModuleBuilder createModuleBuilder() {
        return new JavaModuleBuilder();
    }

    @Override
    public String getName() {
        return "Java Module";
    }

    @Override
    public String getDescription() {
        return "Java modules are used for developing JVM-based desktop and web applications.";
    }

    @Override
    public Icon getNodeIcon(boolean isOpened) {
        return null;
    }
}
