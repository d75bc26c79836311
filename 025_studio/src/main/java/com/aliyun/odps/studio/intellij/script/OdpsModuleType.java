/*
 * Defines the module type as a single shared instance with the ID "ODPSQL_MODULE". It creates a
 * new OdpsModuleBuilder on each request and shows the same bundle name, description and icons as
 * the builder.
 */
package com.aliyun.odps.studio.intellij.script;

import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.ide.Icons;
import com.intellij.openapi.module.ModuleType;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class OdpsModuleType extends ModuleType<OdpsModuleBuilder> {

    /**
     * The private constructor makes this the only instance, and the builder returns it as its
     * module type.
     */
    public static final OdpsModuleType INSTANCE =  new OdpsModuleType();

    private OdpsModuleType() {
        super("ODPSQL_MODULE");
    }

    @Override
    @NotNull
    public OdpsModuleBuilder createModuleBuilder() {
        return new OdpsModuleBuilder();
    }

    @NotNull
    @Override
    public String getName() {
        return IntelliJStudioBundle.get("projectWizard.projectCategory.name");
    }

    @NotNull
    @Override
    public String getDescription() {
        return IntelliJStudioBundle.get("projectWizard.projectCategory.desc");
    }

    @Override
    public Icon getBigIcon() {
        return Icons.ODPS32;
    }

    @Override
    public Icon getNodeIcon(@Deprecated boolean isOpened) {
        return Icons.ODPS16;
    }
}
