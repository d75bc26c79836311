// Stand-in for the IntelliJ Platform 183 class com.intellij.codeInsight.template.impl.DefaultLiveTemplatesProvider (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.codeInsight.template.impl;

/**
 * Names the live-template files a plug-in ships (resource paths without ".xml").
 */
public interface DefaultLiveTemplatesProvider {
    String[] getDefaultLiveTemplateFiles();

    String[] getHiddenLiveTemplateFiles();
}
