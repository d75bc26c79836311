// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.ui.Messages (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import java.awt.Component;

/**
 * Message boxes over JOptionPane.
 */
public class Messages {
    public static final int OK = 0;
    public static final int YES = 0;
    public static final int NO = 1;
    public static final int CANCEL = 2;
    public static final String OK_BUTTON = "OK";
    public static final String CANCEL_BUTTON = "Cancel";

    public static Icon getQuestionIcon() {
        return UIManager.getIcon("OptionPane.questionIcon");
    }

    public static Icon getErrorIcon() {
        return UIManager.getIcon("OptionPane.errorIcon");
    }

    public static Icon getWarningIcon() {
        return UIManager.getIcon("OptionPane.warningIcon");
    }

    public static Icon getInformationIcon() {
        return UIManager.getIcon("OptionPane.informationIcon");
    }

    public static void showErrorDialog(String message, String title) {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * The project is dropped, here and in the other project overloads below, so the box has no
     * parent window.
     */
    public static void showErrorDialog(Project project, String message, String title) {
        showErrorDialog(message, title);
    }

    public static void showInfoMessage(String message, String title) {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showInfoMessage(Project project, String message, String title) {
        showInfoMessage(message, title);
    }

    public static void showWarningDialog(String message, String title) {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.WARNING_MESSAGE);
    }

    public static int showYesNoDialog(String message, String title, Icon icon) {
        return JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, icon) == JOptionPane.YES_OPTION ? YES : NO;
    }

    public static int showYesNoDialog(Project project, String message, String title, Icon icon) {
        return showYesNoDialog(message, title, icon);
    }

    public static int showOkCancelDialog(String message, String title, Icon icon) {
        return JOptionPane.showConfirmDialog(null, message, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE, icon) == JOptionPane.OK_OPTION ? OK : CANCEL;
    }

    public static int showOkCancelDialog(Project project, String message, String title, Icon icon) {
        return showOkCancelDialog(message, title, icon);
    }

    public static JTextPane configureMessagePaneUi(JTextPane messageComponent, String message) {
        messageComponent.setContentType("text/html");
        messageComponent.setEditable(false);
        messageComponent.setText(message);
        return messageComponent;
    }

    /** A yes/no question with the button texts given; YES or NO. */
    public static int showYesNoDialog(Project project, String message, String title, String yesText, String noText,
                                      Icon icon, DialogWrapper.DoNotAskOption doNotAskOption) {
        Object[] options = {yesText, noText};
        return JOptionPane.showOptionDialog(null, message, title, JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, icon, options, options[0]) == 0 ? YES : NO;
    }

    /**
     * A message with a check box under it and the option buttons given; the exit function turns the
     * index of the button pressed (-1 when closed) and the check box into the result.
     */
    public static int showCheckboxMessageDialog(String message, String title, String[] options, String checkboxText,
                                                boolean checked, int defaultOptionIndex, int focusedOptionIndex,
                                                Icon icon, com.intellij.util.PairFunction<Integer, javax.swing.JCheckBox, Integer> exitFunc) {
        javax.swing.JCheckBox checkBox = new javax.swing.JCheckBox(checkboxText, checked);
        Object[] content = {message, checkBox};
        // focusedOptionIndex is ignored, so the default option is the one that gets the focus.
        int exitCode = JOptionPane.showOptionDialog(null, content, title, JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE, icon, options, options[defaultOptionIndex]);
        return exitFunc.fun(exitCode, checkBox);
    }
}
