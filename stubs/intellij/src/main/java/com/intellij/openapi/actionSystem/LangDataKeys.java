// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.actionSystem.LangDataKeys (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.IdeView;
import com.intellij.openapi.module.Module;

/**
 * Data keys of the language-aware IDE.
 */
public class LangDataKeys extends PlatformDataKeys {
    public static final DataKey<IdeView> IDE_VIEW = DataKey.create("IDEView");
    public static final DataKey<Module> MODULE = DataKey.create("module");
}
