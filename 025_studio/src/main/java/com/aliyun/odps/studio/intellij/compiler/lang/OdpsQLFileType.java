/*
 * Describes the OdpsQL file type, which gives its name, description, icon and default extension.
 * It also lists the extensions that OdpsQLFileTypeFactory maps to this type.
 */
package com.aliyun.odps.studio.intellij.compiler.lang;

import com.aliyun.odps.studio.intellij.ide.Icons;
import com.intellij.openapi.fileTypes.LanguageFileType;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OdpsQLFileType extends LanguageFileType {
    public static final OdpsQLFileType INSTANCE = new OdpsQLFileType();

    /**
     * Every entry is registered for this type by the factory, and the first one, "osql", is the
     * default extension.
     */
    @NonNls
    public static final String[] DEFAULT_EXTENSIONS = new String[] { "osql", "odpsql", "sql", "ddl", "q"};

    private OdpsQLFileType(){
        super(OdpsQL.LANGUAGE);
    }

    @NotNull
    @Override
    public String getName() {
        // The type name is the language id, so both read "OdpsQL".
        return OdpsQL.LANGUAGE.getID();
    }

    @NotNull
    @Override
    public String getDescription() {
        return "OdpsQL script file";
    }

    @NotNull
    @Override
    public String getDefaultExtension() {
        return DEFAULT_EXTENSIONS[0];
    }

    @Nullable
    @Override
    public Icon getIcon() {
        return Icons.SQL_FILE;
    }
}
