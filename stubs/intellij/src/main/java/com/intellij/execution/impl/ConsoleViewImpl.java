// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.impl.ConsoleViewImpl (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.impl;

import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The host's console: text appended to a text area (links followed by a click on their text), and the
 * output of an attached process appended as it comes.
 */
public class ConsoleViewImpl implements ConsoleView {
    private final Project project;
    private final JTextArea text = new JTextArea();
    private final JScrollPane component = new JScrollPane(text);
    private final TreeMap<Integer, Object[]> links = new TreeMap<>();

    public ConsoleViewImpl(Project project, boolean viewer) {
        this.project = project;
        text.setEditable(!viewer);
        text.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        text.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                followLinkAt(text.viewToModel2D(e.getPoint()));
            }
        });
    }

    /** Follows the link at the offset; false if there is none. */
    public synchronized boolean followLinkAt(int offset) {
        java.util.Map.Entry<Integer, Object[]> link = links.floorEntry(offset);
        if (link != null && offset < (Integer) link.getValue()[0]) {
            ((HyperlinkInfo) link.getValue()[1]).navigate(project);
            return true;
        }
        return false;
    }

    public String getText() {
        return text.getText();
    }

    @Override
    public synchronized void print(String s, ConsoleViewContentType contentType) {
        text.append(s);
    }

    @Override
    public synchronized void printHyperlink(String hyperlinkText, HyperlinkInfo info) {
        int start = text.getDocument().getLength();
        text.append(hyperlinkText);
        links.put(start, new Object[]{start + hyperlinkText.length(), info});
    }

    @Override
    public synchronized void clear() {
        text.setText("");
        links.clear();
    }

    @Override
    public void attachToProcess(ProcessHandler processHandler) {
        processHandler.addProcessListener(new ProcessAdapter() {
            @Override
            public void onTextAvailable(ProcessEvent event, Key outputType) {
                print(event.getText(), outputType == ProcessOutputTypes.STDERR ? ConsoleViewContentType.ERROR_OUTPUT
                        : outputType == ProcessOutputTypes.SYSTEM ? ConsoleViewContentType.SYSTEM_OUTPUT
                        : ConsoleViewContentType.NORMAL_OUTPUT);
            }
        });
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public JComponent getPreferredFocusableComponent() {
        return text;
    }

    /**
     * This does nothing in this stub, while the platform's console releases its editor when
     * disposed.
     */
    @Override
    public void dispose() {
    }
}
