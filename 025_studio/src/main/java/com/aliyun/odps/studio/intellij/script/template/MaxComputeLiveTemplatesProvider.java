/*
 * Registers two bundled live template resource sets as defaults and declares no hidden template
 * files.
 */
package com.aliyun.odps.studio.intellij.script.template;

import com.intellij.codeInsight.template.impl.DefaultLiveTemplatesProvider;

import org.jetbrains.annotations.Nullable;

public class MaxComputeLiveTemplatesProvider implements DefaultLiveTemplatesProvider {
    private static final String[] DEFAULT_TEMPLATES = {
        "/liveTemplates/MaxComputeSql",
        "/liveTemplates/MaxComputePrivilege"
    };

    @Override
    public String[] getDefaultLiveTemplateFiles() {
        return DEFAULT_TEMPLATES;
    }

    @Nullable
    @Override
    public String[] getHiddenLiveTemplateFiles() {
        // An empty array is returned even though the annotation allows null.
        return new String[0];
    }
}
