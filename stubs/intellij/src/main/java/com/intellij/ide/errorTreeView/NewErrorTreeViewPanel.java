// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.errorTreeView.NewErrorTreeViewPanel (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ide.errorTreeView;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import java.awt.BorderLayout;

/**
 * A list of compiler messages, one line each: category, file, 1-based line and column, text.
 */
public class NewErrorTreeViewPanel extends JPanel {
    private final DefaultListModel<String> messages = new DefaultListModel<>();

    public NewErrorTreeViewPanel(Project project, String helpId) {
        super(new BorderLayout());
        add(new JScrollPane(new JList<>(messages)), BorderLayout.CENTER);
    }

    /**
     * @param type message category: 3 information, 4 error, 5 warning (others are shown as given)
     * @param line 0-based line, column 0-based column
     */
    public void addMessage(int type, String[] text, VirtualFile file, int line, int column, Object data) {
        String category = type == 4 ? "ERROR" : type == 5 ? "WARNING" : type == 3 ? "INFO" : String.valueOf(type);
        String where = file == null ? "" : file.getPresentableUrl() + ":" + (line + 1) + ":" + (column + 1) + ": ";
        messages.addElement(category + " " + where + String.join("\n", text));
    }

    public int getMessageCount() {
        return messages.size();
    }

    public String getMessage(int index) {
        return messages.get(index);
    }
}
