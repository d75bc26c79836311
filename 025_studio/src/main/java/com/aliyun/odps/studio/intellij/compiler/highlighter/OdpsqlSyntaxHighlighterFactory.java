/*
 * Supplies the ODPSQL syntax highlighter to the platform, ignoring the project and file, so every
 * file gets a fresh highlighter with the same global colors and setting.
 */
package com.aliyun.odps.studio.intellij.compiler.highlighter;

import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class OdpsqlSyntaxHighlighterFactory extends SyntaxHighlighterFactory {
    @NotNull
    @Override
    public SyntaxHighlighter getSyntaxHighlighter(Project project, VirtualFile virtualFile) {
        return new OdpsqlSyntaxHighlighter();
    }
}
