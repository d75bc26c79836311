// Stand-in for the IntelliJ Platform 183 class com.intellij.json.JsonFileType (of the JSON plug-in bundled with
// the IDE, absent from the Debian jars), with the members 025_studio calls.
package com.intellij.json;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.fileTypes.LanguageFileType;

import javax.swing.Icon;

/**
 * JSON files (.json) of the JSON language.
 */
public class JsonFileType extends LanguageFileType {
    public static final JsonFileType INSTANCE = new JsonFileType();

    private JsonFileType() {
        super(JsonLanguage.INSTANCE);
    }

    @Override
    public String getName() {
        return "JSON";
    }

    @Override
    public String getDescription() {
        return "JSON";
    }

    @Override
    public String getDefaultExtension() {
        return "json";
    }

    @Override
    public Icon getIcon() {
        return AllIcons.FileTypes.Json;
    }
}
