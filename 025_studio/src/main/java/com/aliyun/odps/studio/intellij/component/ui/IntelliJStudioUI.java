/*
 * Implements the Studio UI interface on top of the IntelliJ platform, covering notifications,
 * message and confirmation dialogs, file-chooser text fields, a grid export dialog, a text viewer,
 * builtin-function docs, settings panels, split panes and a name/value list editor. Every
 * notification method builds its balloon from the shared notificationGroup and posts it on the
 * Swing event thread. Dialog helpers that use invokeLater can be called from any thread and return
 * before the dialog closes; the rest block until the user answers. Settings panels share one
 * GridBagLayout and one default constraints object. Each export entry point reads remembered
 * preferences, builds a form and hands a work callback to the common export dialog.
 */
package com.aliyun.odps.studio.intellij.component.ui;

import com.alibaba.fastjson.JSONArray;
import com.aliyun.odps.studio.account.controller.OdpsAccountManager;
import com.aliyun.odps.studio.component.control.StudioAction;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.model.Nullable;
import com.aliyun.odps.studio.component.ui.ParamNameValue;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.compiler.documentation.BuiltinFunctionDocBuilder;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.component.util.ResourceEditorUtil;
import com.aliyun.odps.studio.intellij.statistic.action.ShowModuleUsageAction;
import com.aliyun.odps.studio.project.odps.StudioBuiltInFunction;
import com.aliyun.odps.studio.project.transfer.DataTransferHelper;
import com.aliyun.odps.studio.project.transfer.DataTransferPanel;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.MasterDetailsComponent;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.Splitter;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.OnePixelSplitter;
import com.intellij.ui.TextFieldWithHistory;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBList;
import com.intellij.util.PairFunction;
import com.intellij.util.ui.JBUI;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class IntelliJStudioUI implements StudioUI {

    /**
     * Sticky balloons stay on screen until dismissed or expired. The group is named by a bundle
     * message and is used by all three notification methods.
     */
    private NotificationGroup notificationGroup = new NotificationGroup(StudioBundle.msg("odps.studio.notification.group"), NotificationDisplayType.STICKY_BALLOON, true);

    /**
     * A single layout instance is installed on every panel built by createSettingsSectionPanel and
     * createSettingsPanel. GridBagLayout keeps constraints per component, so the panels share one
     * constraint table.
     */
    private GridBagLayout _gridBag = new GridBagLayout();
    /**
     * Default placement for components added without an explicit row: column 0, each on the next
     * row (RELATIVE gridy), stretched horizontally, with 2-pixel insets. setConstraints stores a
     * clone, so this one object can be reused for every add.
     */
    private GridBagConstraints _c = new GridBagConstraints(0, // gridx
            GridBagConstraints.RELATIVE, // gridy
            1, 1, // gridwidth, gridheight
            1.0, 1.0,
            GridBagConstraints.NORTH,
            GridBagConstraints.HORIZONTAL,
            JBUI.insets(2), 0, 0);

    /**
     * Error text goes into the dialog's error area rather than a content panel. The method blocks
     * and returns true only when the dialog closes with the OK exit code.
     */
    public static boolean showErrorBox(String title, String errorText) {
        DialogBuilder dialogBuilder = new DialogBuilder().title(title);
        dialogBuilder.setErrorText(errorText);
        return dialogBuilder.showAndGet();
    }

    /**
     * Same dialog, with the localized default error title.
     */
    public static boolean showErrorBox(String errorText) {
        return showErrorBox(IntelliJStudioBundle.get("studio.common.dialog.error.title"), errorText);
    }

    /**
     * The listener reacts only to links whose description (href) equals hyperLinkDesc. If either
     * hyperLinkDesc or the listener is null, links do nothing. The balloon is expired before the
     * callback runs, so the link cannot be clicked again.
     */
    @Override
    public void showWarnNotifications(@NotNull String title, @NotNull String content, String hyperLinkDesc, StudioUI.StudioNotificationsListener notificationsListener) {
        Notification notification = notificationGroup.createNotification(title, content, NotificationType.WARNING, new NotificationListener() {
            @Override
            public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
                if (hyperLinkDesc != null && notificationsListener != null && hyperLinkDesc.equals(event.getDescription())) {
                    notification.expire();
                    notificationsListener.doHyperLinkEvent();
                }
            }
        });

        // Notifications must be posted on the Swing event thread. Callers on other threads are
        // queued with invokeLater, so the balloon can appear after this method returns.
        if (SwingUtilities.isEventDispatchThread()) {
            Notifications.Bus.notify(notification);
        } else {
            EventQueue.invokeLater(() -> Notifications.Bus.notify(notification));
        }
    }

    @Override
    public void showErrorNotification(String title, String content, @Nullable Map<String, StudioNotificationsListener> hyperLinkMap) {
        // A null content falls back to the title so the balloon still has body text.
        content = content == null ? title : content;
        Notification notification = notificationGroup.createNotification(title, content, NotificationType.ERROR, new NotificationListener() {
            @Override
            public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
                StudioNotificationsListener matchListener = null;
                // The clicked link's description is the map key. For example, content holding <a
                // href="retry"> runs the listener stored under "retry". Links without an entry, or
                // a null map, are ignored and the balloon stays.
                if (null != hyperLinkMap && null != (matchListener = hyperLinkMap.get(event.getDescription()))) {
                    notification.expire();
                    matchListener.doHyperLinkEvent();
                }
            }
        });

        if (SwingUtilities.isEventDispatchThread()) {
            Notifications.Bus.notify(notification);
        } else {
            EventQueue.invokeLater(() -> Notifications.Bus.notify(notification));
        }
    }

    @Override
    public void showInfoNotification(String title, String content, @Nullable Map<String, StudioNotificationsListener> hyperLinkMap) {
        // Works like showErrorNotification but at information level, and a null content is passed
        // through unchanged.
        Notification notification =
                notificationGroup.createNotification(
                        title,
                        content,
                        NotificationType.INFORMATION,
                        new NotificationListener() {
                            @Override
                            public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
                                StudioNotificationsListener matchListener = null;
                                if (null != hyperLinkMap && null != (matchListener = hyperLinkMap.get(event.getDescription()))) {
                                    notification.expire();
                                    matchListener.doHyperLinkEvent();
                                }
                            }
                        });
        if (SwingUtilities.isEventDispatchThread()) {
            Notifications.Bus.notify(notification);
        } else {
            EventQueue.invokeLater(() -> Notifications.Bus.notify(notification));
        }
    }

    /**
     * msg becomes the notification title. The body prefers the throwable's localized message and
     * falls back to msg. t is dereferenced, so it must not be null.
     */
    @Override
    public void logErrorAndNotice(Class clazz, String msg, Throwable t) {
        StudioManager.getInstance().getStudioLogger().error(clazz, msg, t);
        String content = t.getLocalizedMessage() == null ? msg : t.getLocalizedMessage();
        showErrorNotification(msg, content, null);
    }

    @Override
    public void showErrorMessage(String errorMessage, String title) {
        // Queued on the application's invokeLater, so callers on any thread return at once without
        // waiting for the user to close the dialog.
        ApplicationManager.getApplication().invokeLater(new Runnable() {
            @Override
            public void run() {
                Messages.showErrorDialog(errorMessage, title);
            }
        });
    }

    @Override
    public void showInfoMessage(String infoMessage, String title) {
        // Same deferred pattern as showErrorMessage, with an information dialog.
        ApplicationManager.getApplication().invokeLater(new Runnable() {
            @Override
            public void run() {
                Messages.showInfoMessage(infoMessage, title);
            }
        });
    }

    /**
     * Returns a three-way result. 0 means cancelled or closed. 1 means OK with the checkbox
     * cleared. 2 means OK with it ticked. The PairFunction turns the raw exit code and checkbox
     * state into that value.
     */
    public int showConfirmationWithCheckBox(String msg, String title, String checkBoxTxt, boolean isChecked) {
        return Messages.showCheckboxMessageDialog(msg, title, new String[]{Messages.CANCEL_BUTTON, Messages.OK_BUTTON},
                checkBoxTxt, isChecked,
                Messages.OK,
                Messages.CANCEL, Messages.getQuestionIcon(),
                new PairFunction<Integer, JCheckBox, Integer>() {
                    @Override
                    public Integer fun(Integer exitCode, JCheckBox checkbox) {
                        // Any exit code at or below zero counts as cancel, whatever the checkbox
                        // state.
                        if (exitCode <= 0) return 0; // cancel
                        if (checkbox.isSelected()) {
                            return 2;
                        } else {
                            return 1; //ok
                        }
                    }
                });
    }

    @Override
    public boolean getConfirmation(String msg) {
        // Blocks and returns true only for the OK button. The dialog title is fixed English text.
        return Messages.showOkCancelDialog(msg, "Confirmation Required", Messages.getQuestionIcon()) == Messages.OK;
    }

    public void showRestartMessage(String title, String message) {
        // configureMessagePaneUi styles the text pane as a standard message body, so the dialog
        // looks like a regular platform message.
        JTextPane textPane = Messages.configureMessagePaneUi(new JTextPane(), message);
        DialogBuilder dialogBuilder = new DialogBuilder().centerPanel(textPane).title(title);
        // The builder's default OK/Cancel buttons are cleared so only Restart and Postpone remain.
        dialogBuilder.removeAllActions();
        dialogBuilder.addAction(new StudioAction("Restart", "", null) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Asks the platform to restart; the true argument marks the exit as already
                // confirmed. The dialog is then closed with the OK code.
                ApplicationManagerEx.getApplicationEx().restart(true);
                dialogBuilder.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
            }
        });
        dialogBuilder.addAction(new StudioAction("Postpone", "", null) {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialogBuilder.getDialogWrapper().close(DialogWrapper.CANCEL_EXIT_CODE);
            }
        });
        dialogBuilder.show();
    }

    /**
     * The file chooser descriptor is chosen from fileChooserType. SINGLE_FILE_OR_FOLDER, null and
     * any other value all give the file-or-folder descriptor. The returned wrapper reads and
     * writes the embedded text field and exposes the browse-button component for layout.
     */
    public StudioUI.TextField createTextFieldWithFileChooser(@Nullable String fileChooserTitle, FileChooserType fileChooserType) {
        TextFieldWithBrowseButton myControl = new TextFieldWithBrowseButton();
        Project project = ConfigUtil.getCurrentProject();
        myControl.addBrowseFolderListener(
                fileChooserTitle,
                null,
                project,
                StudioUI.FileChooserType.SINGLE_FOLDER == fileChooserType ? FileChooserDescriptorFactory.createSingleFolderDescriptor() :
                        StudioUI.FileChooserType.SINGLE_FILE == fileChooserType ? FileChooserDescriptorFactory.createSingleFileDescriptor() :
                                StudioUI.FileChooserType.SINGLE_FILE_OR_FOLDER == fileChooserType ? FileChooserDescriptorFactory.createSingleFileOrFolderDescriptor() :
                                        FileChooserDescriptorFactory.createSingleFileOrFolderDescriptor());
        return new StudioUI.TextField() {
            public String getText() {
                return myControl.getText();
            }

            public void setText(String text) {
                myControl.setText(text);
            }

            public JComponent getComponent() {
                return myControl;
            }

            public JTextField getTextField() {
                return myControl.getTextField();
            }
        };
    }

    /**
     * Like createTextFieldWithFileChooser, but the text part is a history combo.
     * TEXT_FIELD_WITH_HISTORY_WHOLE_TEXT makes a chosen path replace the combo's whole text.
     */
    public StudioUI.StudioTextFieldWithHistory createTextFieldWithHistoryAndFileChooser(@Nullable String fileChooserTitle, FileChooserType fileChooserType) {
        TextFieldWithHistory textFieldWithHistory = new TextFieldWithHistory();
        ComponentWithBrowseButton<TextFieldWithHistory> myControl = new ComponentWithBrowseButton(textFieldWithHistory, null);

        Project project = ConfigUtil.getCurrentProject();
        myControl.addBrowseFolderListener(
                fileChooserTitle,
                null,
                project,
                StudioUI.FileChooserType.SINGLE_FOLDER == fileChooserType ? FileChooserDescriptorFactory.createSingleFolderDescriptor() :
                        StudioUI.FileChooserType.SINGLE_FILE == fileChooserType ? FileChooserDescriptorFactory.createSingleFileDescriptor() :
                                StudioUI.FileChooserType.SINGLE_FILE_OR_FOLDER == fileChooserType ? FileChooserDescriptorFactory.createSingleFileOrFolderDescriptor() :
                                        FileChooserDescriptorFactory.createSingleFileOrFolderDescriptor(),
                TextComponentAccessor.TEXT_FIELD_WITH_HISTORY_WHOLE_TEXT);
        // The history size is set to -1 on the wrapped combo before it is handed out.
        myControl.getChildComponent().setHistorySize(-1);
        return new StudioUI.StudioTextFieldWithHistory() {
            public String getText() {
                return textFieldWithHistory.getText();
            }

            public void setText(String text) {
                textFieldWithHistory.setText(text);
            }

            public JComponent getComponent() {
                return myControl;
            }

            // The editable field inside the history combo is returned, not the combo itself.
            public JTextField getTextField() {
                return textFieldWithHistory.getTextEditor();
            }

            public void setHistory(List<String> histories) {
                textFieldWithHistory.setHistory(histories);
            }

            // The order matters: addCurrentTextToHistory records whatever text is current, so
            // setText must run first.
            public void setTextAndAddToHistory(String text) {
                textFieldWithHistory.setText(text);
                textFieldWithHistory.addCurrentTextToHistory();
            }

        };
    }

    /**
     * The last export directory and header choice are read from application-level properties, with
     * header inclusion defaulting to true, and are used to prefill the form. If the work fails, it
     * logs, shows an error dialog and rethrows, which tells export to skip the success
     * notification.
     */
    @Override
    public void exportGrid(JTable table) {
        // These keys must match the ones export writes, or the remembered choices are lost.
        final String PROPERTY_KEY_DIRECTORY = "MaxComputeStudio_dataTransferDirectory";
        final String PROPERTY_KEY_INCLUDE_HEADER = "MaxComputeStudio_dataTransferIncludeHeader";
        String directory = PropertiesComponent.getInstance().getValue(PROPERTY_KEY_DIRECTORY);
        boolean includeHeader = PropertiesComponent.getInstance().getBoolean(PROPERTY_KEY_INCLUDE_HEADER, true);
        DataTransferPanel form = new DataTransferPanel(true, directory, includeHeader);
        export(form, () -> {
            try {
                new DataTransferHelper(form).exportGrid(table);
            } catch (Exception e) {
                StudioManager.getInstance().getStudioLogger().error(IntelliJStudioUI.class, "exportGrid error", e);
                showErrorMessage(e.getMessage(), "export error");
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Same flow as exportGrid, but the rows come from a JSON array.
     */
    @Override
    public void exportWebGrid(JSONArray array, JRootPane rootPane) {
        final String PROPERTY_KEY_DIRECTORY = "MaxComputeStudio_dataTransferDirectory";
        final String PROPERTY_KEY_INCLUDE_HEADER = "MaxComputeStudio_dataTransferIncludeHeader";
        String directory = PropertiesComponent.getInstance().getValue(PROPERTY_KEY_DIRECTORY);
        boolean includeHeader = PropertiesComponent.getInstance().getBoolean(PROPERTY_KEY_INCLUDE_HEADER, true);
        DataTransferPanel form = new DataTransferPanel(true, directory, includeHeader);

        export(form, () -> {
            try {
                new DataTransferHelper(form).exportGrid(array);
            } catch (Exception e) {
                StudioManager.getInstance().getStudioLogger().error(IntelliJStudioUI.class, "exportWebGrid error", e);
                showErrorMessage(e.getMessage(), "export error");
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Holds the dialog, the preference saving and the success notification shared by both export
     * entry points. The work itself runs synchronously inside the OK handler, after the dialog has
     * closed.
     */
    private void export(DataTransferPanel form, Runnable exportWork) {
        final String PROPERTY_KEY_DIRECTORY = "MaxComputeStudio_dataTransferDirectory";
        final String PROPERTY_KEY_INCLUDE_HEADER = "MaxComputeStudio_dataTransferIncludeHeader";

        String title = StudioBundle.msg("odps.tableEx.export");
        DialogBuilder dialog = new DialogBuilder().title(title).centerPanel(form);
        dialog.setOkOperation(() -> {
            // If validation fails, returning without close keeps the dialog open so the user can
            // correct the form.
            if (!form.validateUserInput()) {
                return;
            }

            // Only the parent directory is remembered, with a trailing separator. For example,
            // choosing /tmp/out/a.csv stores "/tmp/out/". The header flag is stored as the string
            // "true" or "false".
            PropertiesComponent.getInstance().setValue(PROPERTY_KEY_DIRECTORY, new File(form.getFilePath()).getParent() + File.separator);
            PropertiesComponent.getInstance().setValue(PROPERTY_KEY_INCLUDE_HEADER, Boolean.toString(form.isIncludeColumnHeader()));

            // The dialog closes before the export runs, so a slow export or an error dialog does
            // not appear on top of the form.
            dialog.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
            try {
                exportWork.run();
            } catch (RuntimeException e) {
                // The export work has already logged and shown the error.
                return;
            }

            Map<String, StudioUI.StudioNotificationsListener> map = new HashMap<>();
            Project project = ConfigUtil.getCurrentProject();
            String outFilePath = form.getFilePath();
            // "localFile" is the link description that showInfoNotification's listener looks up.
            // Clicking a link with that href opens the written file in the current project.
            map.put("localFile", (StudioUI.StudioNotificationsListener) () -> ResourceEditorUtil.openFile(project, outFilePath));
            String message = StudioBundle.msg("odps.tableEx.export.msg", outFilePath);
            // The success notice goes through the UI manager's current UI instance rather than
            // this object directly.
            StudioUIManager.getInstance().getUI().showInfoNotification("Success", message, map);
        });

        dialog.show();
    }

    /**
     * Shows a read-only text area of 20 rows by 80 columns that wraps at any character, inside a
     * scroll pane. Extra buttons appear depending on what the text looks like, and a Close button
     * is always added last.
     */
    @Override
    public void showText(Component parent, String title, String rawTxt) {
        JTextArea textArea = new JTextArea(20, 80);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(false);
        textArea.requestFocus();
        textArea.setEditable(false);
        StringUtil.setAreaText(textArea, rawTxt);
        JScrollPane textScrollPane = new JScrollPane(textArea,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // The caret is reset after the text is set so the view opens scrolled to the top instead
        // of the end.
        textArea.setCaretPosition(0);

        DialogBuilder builder = new DialogBuilder(parent)
                .title(title)
                .centerPanel(textScrollPane);
        // Shown only when the text looks like an HTTP URL. If the browser cannot be opened or the
        // URI cannot be parsed, an error dialog appears instead of an exception.
        if (StringUtil.maybeHttpUrl(rawTxt)) {
            AbstractAction jumpAction = new AbstractAction("Open in Browser") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        Desktop.getDesktop().browse(new URI(rawTxt));
                    } catch (Exception e1) {
                        showErrorMessage(e1.getMessage(), "Error");
                    }
                }
            };
            builder.addAction(jumpAction);
        }

        // Formatting always starts from the original rawTxt, so pressing the button again gives
        // the same result rather than reformatting already-formatted text.
        if (StringUtil.maybeJson(rawTxt)) {
            AbstractAction jumpAction = new AbstractAction("Pretty JSON Format") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    String json = StringUtil.formatToPrettyJson(rawTxt);
                    StringUtil.setAreaText(textArea, json);
                }
            };
            builder.addAction(jumpAction);
        }

        builder.addCloseButton();
        builder.show();
    }

    public List<StudioBuiltInFunction> getBuiltInFunctions() {
        return BuiltinFunctionDocBuilder.getBuiltInFunctions();
    }

    @Override
    public void showBuiltinFunction(StudioBuiltInFunction function) {
        // If there is no document for the function, nothing is shown at all.
        String doc = BuiltinFunctionDocBuilder.getFunctionDocument(function);
        if (doc != null) {
            Project project = ConfigUtil.getCurrentProject();
            String title = "Document of builtin function: " + function.getName();
            JEditorPane panel = new JEditorPane("text/html", doc);
            panel.setEditable(false);
            panel.setOpaque(false);
            // This standard Swing client property makes the HTML pane use the component's font and
            // colors instead of the HTML defaults.
            panel.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
            // showNotModal lets the document stay open while the user keeps working in the editor.
            new DialogBuilder(project).title(title).centerPanel(panel).showNotModal();
        }
    }

    /**
     * Blocks until the dialog closes. The return values match JOptionPane's OK_OPTION (0) and
     * CANCEL_OPTION (2).
     */
    public int showModelPane(Component parent, JPanel content, String title) {
        DialogBuilder builder = new DialogBuilder(parent)
                .title(title)
                .centerPanel(content);
        builder.addCancelAction();
        builder.addOkAction();
        // 0 when confirmed, 2 when cancelled
        return builder.showAndGet() ? 0 : 2;
    }

    /**
     * Pressing OK does not close the dialog by itself. The handler receives a closer callback and
     * the dialog stays open until the handler calls it, for example after async validation
     * succeeds. Cancel closes the dialog as usual.
     */
    public void asyncShowModelPane(Component parent, JPanel content, String title, StudioUI.DialogOkHandler dialogOkHandler) {
        DialogBuilder builder = new DialogBuilder(parent)
                .title(title)
                .centerPanel(content);
        builder.addCancelAction();
        builder.addOkAction();
        builder.setOkOperation(() -> {
            dialogOkHandler.okOperation(() -> builder.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE));
        });
        builder.show();
    }

    public void showUsage() {
        AnAction action = ActionManager.getInstance().getAction("StudioStatisticsUsage");
        // The action runs only when the registered id resolves to a ShowModuleUsageAction. It is
        // invoked with a null event, so the action must not depend on one. Any other result only
        // logs a warning.
        if (action != null && action instanceof ShowModuleUsageAction) {
            action.actionPerformed(null);
        } else {
            StudioManager.getInstance().getStudioLogger().warn(IntelliJStudioUI.class, "Get studio usage action failed");
        }
    }

    /**
     * The returned builder places items in rows of the shared grid. Row state lives in curLine,
     * which starts at -1. Call newLine() or line(n) first; before that, items go on row 0. Within
     * a row, RELATIVE gridx lines items up left to right.
     */
    @Override
    public StudioUI.SectionPanel createSettingsSectionPanel(String title) {
        JPanel panel = new JPanel();
        panel.setLayout(_gridBag);
        panel.setBorder(IdeBorderFactory.createTitledBorder(title));
        StudioUI.SectionPanel uiPanel = new StudioUI.SectionPanel() {
            private int curLine = -1;
            // This constraint object belongs to the panel and is reused on every call. Each call
            // overwrites gridx, gridy and weightx before setConstraints clones it.
            private GridBagConstraints c = new GridBagConstraints(0, // gridx
                    GridBagConstraints.RELATIVE, // gridy
                    1, 1, // gridwidth, gridheight
                    1.0, 1.0,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL,
                    JBUI.insets(2), 0, 0);

            public String getTitle() {
                return title;
            }

            public void add(JComponent component) {
                // Unlike label and uiControl, this ignores curLine and uses the shared default:
                // column 0, next free row.
                _gridBag.setConstraints(component, _c);
                panel.add(component);
            }

            public void add(JComponent component, GridBagConstraints constraints) {
                _gridBag.setConstraints(component, constraints);
                panel.add(component);
            }

            public StudioUI.SectionPanel line(int lineNo) {
                curLine = lineNo;
                return this;
            }

            @Override
            public StudioUI.SectionPanel newLine() {
                curLine++;
                return this;
            }

            @Override
            public StudioUI.SectionPanel label(String text) {
                JBLabel label = new JBLabel(text);
                c.gridx = GridBagConstraints.RELATIVE;
                // Clamping to 0 keeps gridy valid before the first newLine. For example,
                // newLine(), label("Host"), uiControl(field) puts both on row 0, with the label
                // first.
                c.gridy = Math.max(0, curLine);
                // A label weight of 0.1 against a control weight of 0.9 gives the control about
                // nine tenths of the spare width in its row.
                c.weightx = 0.1;
                _gridBag.setConstraints(label, c);
                panel.add(label);
                return this;
            }

            @Override
            public StudioUI.SectionPanel uiControl(JComponent component) {
                c.gridx = GridBagConstraints.RELATIVE;
                c.gridy = Math.max(0, curLine);
                c.weightx = 0.9;
                _gridBag.setConstraints(component, c);
                panel.add(component);
                return this;
            }

            public StudioUI.SectionPanel spaces(int count) {
                c.gridx = GridBagConstraints.RELATIVE;
                c.gridy = Math.max(0, curLine);
                c.weightx = 0.1;
                // Padding is a label made of count space characters. It takes the same 0.1 weight
                // as a text label.
                JBLabel label = new JBLabel(StringUtil.repeats(count, " "));
                _gridBag.setConstraints(label, c);
                panel.add(label);
                return this;
            }

            @Override
            public JComponent getComponent() {
                return panel;
            }
        };

        return uiPanel;
    }

    @Override
    public StudioUI.SettingsPanel createSettingsPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(_gridBag);
        StudioUI.SettingsPanel uiPanel = new StudioUI.SettingsPanel() {
            public void add(JComponent component, GridBagConstraints constraints) {
                // Container.add with constraints passes them to the shared layout, which stores
                // its own copy.
                panel.add(component, constraints);
            }

            @Override
            public void add(StudioUI.UIControl uiControl) {
                add(uiControl.getComponent(), _c);
            }

            @Override
            public JComponent getComponent() {
                return panel;
            }
        };
        return uiPanel;
    }

    public StudioUI.MasterDetailsPanel createMasterDetailsPanel() {
        return new StudioUI.MasterDetailsPanel() {

            // The subclass supplies fixed answers for the abstract hooks: no removal processing,
            // nothing reported as stored, and a null display name. getWholePanel exposes the
            // inherited myWholePanel so the wrapper can return it as its component.
            class MyMasterDetailsComponent extends MasterDetailsComponent {
                @Override
                protected void processRemovedItems() {
                }

                @Override
                protected boolean wasObjectStored(Object editableObject) {
                    return false;
                }

                @Nls
                @Override
                public String getDisplayName() {
                    return null;
                }

                JPanel getWholePanel() {
                    return myWholePanel;
                }
            }

            private MyMasterDetailsComponent _myMasterDetailsComponent = new MyMasterDetailsComponent();

            public JComponent getComponent() {
                return _myMasterDetailsComponent.getWholePanel();
            }

            public void add(StudioUI.UIControl uiControl) {

            }
        };
    }

    public StudioUI.AccountSettingPanel createAccountSettingPanel(OdpsAccountManager accountManager) {
        return new IntellijAccountSettingUI(accountManager);
    }

    @Override
    public StudioUI.SplitPane createSplitPane(StudioUI.Orientation orientation, float defaultProportion) {

        // VERTICAL maps to VERTICAL_SPLIT, which stacks the components top and bottom; every other
        // value gives a side-by-side split.
        JSplitPane jsplitePane = new JSplitPane(orientation == StudioUI.Orientation.VERTICAL ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
        // Installing BasicSplitPaneUI replaces the look-and-feel UI, so the divider uses the basic
        // Swing painting and supports the one-touch arrows enabled next.
        jsplitePane.setUI(new BasicSplitPaneUI());
        jsplitePane.setOneTouchExpandable(true);
        // The resize weight equals the proportion, so extra space is shared the same way. For
        // example, 0.3 gives the first component 30% of any growth.
        jsplitePane.setResizeWeight(defaultProportion);
        jsplitePane.setDividerLocation(defaultProportion);

        StudioUI.SplitPane splitPane = new StudioUI.SplitPane() {
            @Override
            public void setFirstComponent(JComponent component) {
                // Any existing left or top component is removed before the new one is set, so the
                // slot holds one component.
                if (jsplitePane.getLeftComponent() != null) {
                    jsplitePane.remove(jsplitePane.getLeftComponent());
                }
                jsplitePane.setLeftComponent(component);
            }

            @Override
            public void setSecondComponent(JComponent component) {
                if (jsplitePane.getRightComponent() != null) {
                    jsplitePane.remove(jsplitePane.getRightComponent());
                }
                jsplitePane.setRightComponent(component);
            }

            @Override
            public JComponent getComponent() {
                return jsplitePane;
            }
        };

        return splitPane;
    }

    public StudioUI.SplitPane createOnePixelSplitter(Orientation orientation, float defaultProportion) {
        // The orientation maps to the splitter's vertical flag. Both setters pass components
        // straight through, leaving replacement to OnePixelSplitter.
        OnePixelSplitter splitter = new OnePixelSplitter(orientation == StudioUI.Orientation.VERTICAL, defaultProportion);
        StudioUI.SplitPane splitPane = new StudioUI.SplitPane() {
            @Override
            public void setFirstComponent(JComponent component) {
                splitter.setFirstComponent(component);
            }

            @Override
            public void setSecondComponent(JComponent component) {
                splitter.setSecondComponent(component);
            }

            @Override
            public JComponent getComponent() {
                return splitter;
            }
        };
        return splitPane;
    }

    @Override
    public StudioUI.SplitPane createNativeSplitPane(StudioUI.Orientation orientation, float defaultProportion) {
        // Same mapping as createOnePixelSplitter, but each setter first removes the component that
        // already fills its slot.
        Splitter splitter = new Splitter(orientation == StudioUI.Orientation.VERTICAL, defaultProportion);
        StudioUI.SplitPane splitPane = new StudioUI.SplitPane() {
            @Override
            public void setFirstComponent(JComponent component) {
                if (splitter.getFirstComponent() != null) {
                    splitter.remove(splitter.getFirstComponent());
                }
                splitter.setFirstComponent(component);
            }

            @Override
            public void setSecondComponent(JComponent component) {
                if (splitter.getSecondComponent() != null) {
                    splitter.remove(splitter.getSecondComponent());
                }
                splitter.setSecondComponent(component);
            }

            @Override
            public JComponent getComponent() {
                return splitter;
            }
        };
        return splitPane;
    }

    /**
     * Each list item is a {name, value} array of at least two elements, shown as "name = value".
     * Only an add action is installed on the toolbar. It opens a name/value form titled with
     * title; a blank name is ignored, an existing name is updated in place, and a new name is
     * appended.
     */
    public static ToolbarDecorator buildListAndToolbar(String title, CollectionListModel<String[]> data) {
        JList list = new JBList(data);
        list.setVisibleRowCount(3);
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                String[] pair = (String[]) value;
                return super.getListCellRendererComponent(list, pair[0] + " = " + pair[1], index, isSelected, cellHasFocus);
            }
        });

        return ToolbarDecorator.createDecorator(list).setAddAction(anActionButton -> {
            DialogBuilder builder = new DialogBuilder();
            ParamNameValue form = new ParamNameValue();
            // show() blocks and returns the exit code; only OK applies the entry.
            if (builder.centerPanel(form.getMainPanel()).title(title).show() == DialogWrapper.OK_EXIT_CODE) {
                if (com.intellij.openapi.util.text.StringUtil.isEmpty(form.getNameField().getText())) {
                    return;
                }

                String key = form.getNameField().getText();
                String value = form.getValueField().getText();

                List<String[]> values = data.getItems();
                for (String[] value1 : values) {
                    // Names are compared with exact, case-sensitive equals. With items
                    // [["a","1"]], adding a=2 turns the entry into ["a","2"] instead of adding a
                    // duplicate.
                    if (value1[0].equals(key)) {
                        value1[1] = value;
                        // Changing the array alone does not notify the list. setElementAt fires a
                        // model change so the row repaints with the new value.
                        data.setElementAt(value1, data.getElementIndex(value1));
                        return;
                    }
                }

                //no such key
                data.add(new String[]{key, value});
            }
        });
    }
}
