// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.TextFieldWithHistory (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * An editable combo box that remembers the texts entered, latest first.
 */
public class TextFieldWithHistory extends JComboBox<String> {
    private int historySize = 5;

    public TextFieldWithHistory() {
        setEditable(true);
    }

    public void setHistorySize(int historySize) {
        this.historySize = historySize;
    }

    public void setHistory(List<String> history) {
        removeAllItems();
        for (String item : history) {
            addItem(item);
        }
    }

    public List<String> getHistory() {
        List<String> history = new ArrayList<>();
        for (int i = 0; i < getItemCount(); i++) {
            history.add(getItemAt(i));
        }
        return history;
    }

    /** Puts the current text first in the history; a negative size keeps every entry. */
    public void addCurrentTextToHistory() {
        String text = getText();
        if (text == null || text.isEmpty()) {
            return;
        }
        List<String> history = getHistory();
        history.remove(text);
        history.add(0, text);
        if (historySize >= 0 && history.size() > historySize) {
            history = history.subList(0, historySize);
        }
        setHistory(history);
        setText(text);
    }

    public JTextField getTextEditor() {
        return (JTextField) getEditor().getEditorComponent();
    }

    public String getText() {
        return getTextEditor().getText();
    }

    public void setText(String text) {
        getTextEditor().setText(text);
    }
}
