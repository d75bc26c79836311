// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.options.colors.ColorSettingsPage (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.options.colors;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;

import java.util.Map;

import javax.swing.Icon;

/**
 * A language's page of the color settings (extension colorSettingsPage): its entries and the demo text
 * shown with its highlighter and the tagged ranges.
 */
public interface ColorSettingsPage {
    ExtensionPointName<ColorSettingsPage> EP_NAME = ExtensionPointName.create("com.intellij.colorSettingsPage");

    Icon getIcon();

    SyntaxHighlighter getHighlighter();

    String getDemoText();

    Map<String, TextAttributesKey> getAdditionalHighlightingTagToDescriptorMap();

    AttributesDescriptor[] getAttributeDescriptors();

    ColorDescriptor[] getColorDescriptors();

    String getDisplayName();
}
