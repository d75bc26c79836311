// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.highlighter.custom.CustomHighlighterColors (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ide.highlighter.custom;

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;

/**
 * Text attributes of custom file types' keywords.
 */
public interface CustomHighlighterColors {
    TextAttributesKey CUSTOM_KEYWORD1_ATTRIBUTES =
            TextAttributesKey.createTextAttributesKey("CUSTOM_KEYWORD1_ATTRIBUTES", DefaultLanguageHighlighterColors.KEYWORD);
    TextAttributesKey CUSTOM_KEYWORD2_ATTRIBUTES =
            TextAttributesKey.createTextAttributesKey("CUSTOM_KEYWORD2_ATTRIBUTES", DefaultLanguageHighlighterColors.KEYWORD);
    TextAttributesKey CUSTOM_KEYWORD3_ATTRIBUTES =
            TextAttributesKey.createTextAttributesKey("CUSTOM_KEYWORD3_ATTRIBUTES", DefaultLanguageHighlighterColors.KEYWORD);
}
