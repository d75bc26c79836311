// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.options.colors.ColorDescriptor (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.options.colors;

/**
 * A plain color entry of a color settings page.
 */
public final class ColorDescriptor {
    public static final ColorDescriptor[] EMPTY_ARRAY = new ColorDescriptor[0];
}
