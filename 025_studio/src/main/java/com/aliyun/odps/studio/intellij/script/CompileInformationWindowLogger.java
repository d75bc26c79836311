/*
 * Sends compiler log output to the IDE's Messages tool window. The constructor clears every
 * existing tab there, adds one new error tree panel, selects it and, by default, activates the
 * window. Each logged item becomes a message tied to the file given, with its severity mapped to a
 * numeric category and its position converted to zero-based row and column.
 */
package com.aliyun.odps.studio.intellij.script;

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

    public CompileInformationWindowLogger(Project project, VirtualFile virtualFile){
        this(project, virtualFile, true);
    }

    public CompileInformationWindowLogger(Project project, VirtualFile virtualFile, boolean show) {
        this.vf = virtualFile;
        this.view = new NewErrorTreeViewPanel(project, null);

        ContentManager contentManager = MessageView.SERVICE.getInstance(project).getContentManager();
        // Removing all existing contents means only this logger's results are left in the Messages
        // window.
        contentManager.removeAllContents(true);

        Content content = contentManager.getFactory().createContent(view, "MaxCompute", false);
        contentManager.addContent(content);
        contentManager.setSelectedContent(content);
        tw = ToolWindowManager.getInstance(project).getToolWindow(ToolWindowId.MESSAGES_WINDOW);
        if(show){
            show();
        }
    }

    @Override
    public void log(LogItem item) {
        this.log(item.getLevel().getSeverity(), item.getPos(), LogItemMessage.getSimpleMessage(item));
    }

    @Override
    public void log(LogItemGroup e) {
        for (LogItem item : e.getItems()) {
            log(item);
        }
    }

    @Override
    public void log(int logLevel, TokenPosition pos, String message) {
        int category = 3;

        if (logLevel == LogLevel.ERROR.getSeverity()) {
            category = 4;
        } else if (logLevel <= LogLevel.WARNING.getSeverity()) {
            category = 5;
        }

        int row = pos == null ? 0 : pos.getLine() - 1;
        int col = pos == null ? 0 : pos.getCol() - 1;

        view.addMessage(category, new String[]{message}, vf, row, col, null);
    }

    /**
     * Activation must happen on the event thread, so calls from other threads are queued there. If
     * the Messages window is not registered, nothing happens.
     */
    public void show(){
        if(this.tw != null){
            if(!SwingUtilities.isEventDispatchThread()){
                EventQueue.invokeLater(()->tw.activate(null, false));
            }else {
                tw.activate(null, false);
            }
        }
    }
}
