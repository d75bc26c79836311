/*
 * Sends compiler log output to IntelliJ's Messages tool window, shown as an error-tree panel tied
 * to one file. The constructor replaces every existing tab in the message view with a fresh
 * "MaxCompute" panel and looks up the tool window. Log items and groups are flattened into the
 * three-argument log method, which maps severity to a message category and turns the position into
 * a zero-based row and column.
 */
package com.aliyun.odps.studio.intellij.ide;

import com.aliyun.odps.compiler.log.LogItem;
import com.aliyun.odps.compiler.log.LogItemGroup;
import com.aliyun.odps.compiler.log.LogItemMessage;
import com.aliyun.odps.compiler.log.LogLevel;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.log.TokenPosition;
import com.intellij.ide.errorTreeView.NewErrorTreeViewPanel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowId;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.MessageView;

import java.awt.EventQueue;

import javax.swing.SwingUtilities;

public class CompileInformationWindowLogger implements Logger {

    private VirtualFile vf;
    private NewErrorTreeViewPanel view;
    private ToolWindow tw;

    public CompileInformationWindowLogger(Project project, VirtualFile vf) {
        this(project, vf, true);
    }

    public CompileInformationWindowLogger(Project project, VirtualFile vf, boolean showImmediately) {
        this.vf = vf;
        view = new NewErrorTreeViewPanel(project, null);
        ContentManager contentManager = MessageView.SERVICE.getInstance(project).getContentManager();
        // Clearing all contents first means each new logger discards the messages from the
        // previous compile.
        contentManager.removeAllContents(true);
        Content content = contentManager.getFactory().createContent(view, "MaxCompute", false);
        contentManager.addContent(content);
        contentManager.setSelectedContent(content);

        tw = ToolWindowManager.getInstance(project).getToolWindow(ToolWindowId.MESSAGES_WINDOW);

        // Passing false lets the caller fill the panel before calling show.
        if (showImmediately) {
            show();
        }
    }

    @Override
    public void log(LogItem item) {
        log(item.getLevel().getSeverity(), item.getPos(), LogItemMessage.getSimpleMessage(item));
    }

    @Override
    public void log(LogItemGroup group) {
        for (LogItem item : group.getItems()) {
            log(item);
        }
    }

    @Override
    public void log(int severity, TokenPosition pos, String message) {
        // message categories: 3 = information, 4 = error, 5 = warning
        int type = 3;
        // A severity equal to ERROR gives an error, anything at or below WARNING's severity gives
        // a warning, and everything else is information.
        if (severity == LogLevel.ERROR.getSeverity()) {
            type = 4;
        } else if (severity <= LogLevel.WARNING.getSeverity()){
            type = 5;
        }
        int lineNumber = pos == null ? 0 : pos.getLine() - 1;
        int columnNumber = pos == null ? 0 : pos.getCol() - 1;
        view.addMessage(type, new String[]{message}, vf, lineNumber, columnNumber, null);
    }

    public void show() {
        if (tw != null) {
            // Activation runs on the event dispatch thread and is posted there when called from
            // any other thread.
            if(!SwingUtilities.isEventDispatchThread()){
                EventQueue.invokeLater(() -> tw.activate(null, false));
            }else {
                tw.activate(null, false);
            }
        }
    }
}
