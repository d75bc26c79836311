/*
 * Runner bound to an IDE project that builds the tabbed terminal widget and starts its first
 * session.
 */
package com.aliyun.odps.studio.intellij.integration.terminal;

import com.aliyun.odps.studio.component.model.NotNull;
import com.google.common.base.Predicate;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.jediterm.terminal.ui.TerminalWidget;

import java.io.File;

public class OdpsTerminalIntellijRunner extends OdpsTerminalRunner {

    @NotNull
    private final Project myProject;

    private String tabName;

    public OdpsTerminalIntellijRunner(@NotNull Project project, String tabName, File propFile) {
        super(tabName, propFile);
        this.tabName = tabName;
        this.myProject = project;
    }

    /**
     * The predicate passed to the widget opens a session for each (widget, directory) pair it
     * receives and always reports success. One session with no directory is started right away, so
     * the returned widget already holds a tab. The parent disposable is handed on to the widget.
     */
    public OdpsTabbedTerminalWidget createTerminalWidget(@NotNull Disposable parent) {
        OdpsTerminalSystemSettingProvider provider = new OdpsTerminalSystemSettingProvider();
        OdpsTabbedTerminalWidget terminalWidget = new OdpsTabbedTerminalWidget(myProject, provider, new Predicate<Pair<TerminalWidget, String>>() {
            @Override
            public boolean apply(Pair<TerminalWidget, String> terminalWidgetStringPair) {
                openSessionInDirectory(terminalWidgetStringPair.getFirst(), terminalWidgetStringPair.getSecond());
                return true;
            }
        }, parent);
        openSessionInDirectory(terminalWidget, null);
        return terminalWidget;
    }


}
