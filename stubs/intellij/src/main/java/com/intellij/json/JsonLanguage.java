// Stand-in for the IntelliJ Platform 183 class com.intellij.json.JsonLanguage (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.json;

import com.intellij.lang.Language;

/**
 * The JSON language of the IDE's JSON plug-in.
 */
public class JsonLanguage extends Language {
    public static final JsonLanguage INSTANCE = new JsonLanguage();

    private JsonLanguage() {
        super("JSON", "application/json");
    }
}
