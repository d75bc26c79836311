/*
 * Declares the UI services the studio needs from its host: message boxes, notifications,
 * confirmations, grid export, modal dialogs and built-in function help, plus factories for
 * composite controls. Default methods give plain Swing fallbacks or no-ops, so an implementation
 * overrides only what it supports; several factories return null by default. The nested interfaces
 * form the control contracts. Each control exposes a JComponent through UIControl, text controls
 * add get and set access, and containers accept further UIControls.
 */
package com.aliyun.odps.studio.component.ui;

import com.alibaba.fastjson.JSONArray;
import com.aliyun.odps.studio.account.OdpsAccount;
import com.aliyun.odps.studio.account.controller.OdpsAccountManager;
import com.aliyun.odps.studio.component.model.Nullable;
import com.aliyun.odps.studio.project.odps.StudioBuiltInFunction;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public interface StudioUI {

    void showErrorMessage(String title, String message);

    void showInfoMessage(String title, String message);

    default void showWarnNotifications(String title, String content, String hyperLinkDesc,
                                       StudioNotificationsListener notificationsListener) {
    }

    /**
     * No-op by default; hyperLinkMap may be null, meaning the notification has no links.
     */
    default void showErrorNotification(String title, String content,@Nullable Map<String, StudioNotificationsListener> hyperLinkMap) {}

    default void showInfoNotification(String title, String content,@Nullable Map<String, StudioNotificationsListener> hyperLinkMap) {}

    /**
     * Forwards the throwable's localized message to showErrorNotification without links; with that
     * method's default no-op, nothing is shown.
     */
    default void logErrorAndNotice(Class clazz, String msg, Throwable t) {
        showErrorNotification("msg", t.getLocalizedMessage(),null);
    }

    void showRestartMessage(String title, String message);

    boolean getConfirmation(String msg);

    /**
     * Returns -1 whatever the inputs, unless an implementation overrides it.
     */
    default int showConfirmationWithCheckBox(String msg, String title, String checkBoxTxt, boolean isChecked) {
        return -1;
    }

    void exportGrid(JTable table);

    void exportWebGrid(JSONArray objects, JRootPane rootPane);

    void showText(Component parent, String title, String text);

    int showModelPane(Component parent, JPanel content, String title);

    /**
     * No-op by default: no dialog appears and dialogOkHandler is never called.
     */
    default void asyncShowModelPane(Component parent, JPanel content, String title, DialogOkHandler dialogOkHandler) {
    }

    List<StudioBuiltInFunction> getBuiltInFunctions();

    void showBuiltinFunction(StudioBuiltInFunction function);

    void showUsage();

    /**
     * Title and chooser type are ignored; the fallback is an unlabeled LabelAndPathChooser with
     * its own browse button and an Open dialog for files or folders.
     */
    default TextField createTextFieldWithFileChooser(String fileChooserTitle, FileChooserType fileChooserType) {
        return new LabelAndPathChooser();
    }

    /**
     * No fallback exists; null is returned unless an implementation overrides this.
     */
    default StudioTextFieldWithHistory createTextFieldWithHistoryAndFileChooser(String fileChooserTitle,
                                                                                FileChooserType fileChooserType) {
        return null;
    }

    /**
     * Fallback section: components go into a plain JPanel with its default layout, and the title
     * becomes an etched titled border when getComponent is called.
     */
    default SectionPanel createSettingsSectionPanel(String title) {
        return new SectionPanel() {
            private JPanel _panel = new JPanel();

            @Override
            public String getTitle() {
                return title;
            }

            @Override
            public void add(JComponent uiControl) {
                _panel.add(uiControl);
            }

            @Override
            public void add(JComponent component, GridBagConstraints constraints) {
                _panel.add(component, constraints);
            }

            // These layout-builder calls return the same section and add nothing, so only the add
            // calls put content into the panel.
            @Override
            public SectionPanel line(int lineNo) {
                return this;
            }

            @Override
            public SectionPanel newLine() {
                return this;
            }

            @Override
            public SectionPanel label(String text) {
                return this;
            }

            @Override
            public SectionPanel uiControl(JComponent uiControl) {
                return this;
            }

            @Override
            public SectionPanel spaces(int n) {
                return this;
            }

            @Override
            public JComponent getComponent() {
                // The border is set again on each call, replacing the previous one with an
                // identical title.
                _panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title));
                return _panel;
            }
        };
    }

    default SettingsPanel createSettingsPanel() {
        return new SettingsPanel() {
            private JPanel _panel = new JPanel();

            @Override
            public void add(JComponent uiControl, GridBagConstraints constraints) {
                _panel.add(uiControl, constraints);
            }

            // Null controls are skipped rather than added.
            @Override
            public void add(UIControl uiControl) {
                if (uiControl != null) {
                    _panel.add(uiControl.getComponent());
                }
            }

            @Override
            public JComponent getComponent() {
                return _panel;
            }
        };
    }

    default MasterDetailsPanel createMasterDetailsPanel() {
        return new MasterDetailsPanel() {
            private JPanel _panel = new JPanel();

            @Override
            public void add(UIControl uiControl) {
                _panel.add(uiControl.getComponent());
            }

            @Override
            public JComponent getComponent() {
                return _panel;
            }
        };
    }

    /**
     * Null unless overridden; account settings need an implementation that supplies a panel.
     */
    default AccountSettingPanel createAccountSettingPanel(OdpsAccountManager accountManager) {
        return null;
    }

    /**
     * The setters only store components; each getComponent call builds a new JSplitPane from them,
     * so both should be set first.
     */
    default SplitPane createSplitPane(Orientation orientation, float defaultProportion) {
        return new SplitPane() {
            private JComponent _first;
            private JComponent _second;

            @Override
            public void setFirstComponent(JComponent uiControl) {
                _first = uiControl;
            }

            @Override
            public void setSecondComponent(JComponent uiControl) {
                _second = uiControl;
            }

            @Override
            public JComponent getComponent() {
                JSplitPane splitPane = (orientation == Orientation.VERTICAL) ?
                        new JSplitPane(JSplitPane.VERTICAL_SPLIT) :
                        new JSplitPane();
                splitPane.setBackground(Color.gray);
                splitPane.setForeground(Color.gray);
                splitPane.setDividerSize(8);
                splitPane.setOneTouchExpandable(true);
                splitPane.setContinuousLayout(true);
                // Both use the same fraction: with 0.3, the first component starts at 30% of the
                // size and receives 30% of any extra space on resize.
                splitPane.setResizeWeight(defaultProportion);
                splitPane.setDividerLocation(defaultProportion);
                // Left and right become top and bottom for the vertical orientation.
                splitPane.setLeftComponent(_first);
                splitPane.setRightComponent(_second);
                splitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
                splitPane.resetToPreferredSizes();
                return splitPane;
            }
        };
    }

    /**
     * Same as createSplitPane unless overridden.
     */
    default SplitPane createOnePixelSplitter(Orientation orientation, float defaultProportion) {
        return createSplitPane(orientation, defaultProportion);
    }

    /**
     * No fallback: returns null unless overridden.
     */
    default SplitPane createNativeSplitPane(Orientation orientation, float defaultProportion) {
        return null;
    }

    /**
     * Root contract: each control in this interface hands out its Swing component through
     * getComponent for embedding.
     */
    interface UIControl {
        JComponent getComponent();
    }

    interface TextAccessor extends UIControl {
        String getText();
        void setText(String text);
    }

    interface TextField extends TextAccessor {
        JTextField getTextField();
    }

    interface StudioTextFieldWithHistory extends TextField {
        void setHistory(List<String> historyList);

        void setTextAndAddToHistory(String text);
    }

    enum FileChooserType {
        SINGLE_FOLDER,
        SINGLE_FILE,
        SINGLE_FILE_OR_FOLDER
    }

    interface UIContainer extends UIControl {
        void add(UIControl uiControl);
    }

    /**
     * Each default list getter returns a new empty list and getDefaultAccount returns null, so an
     * implementation that overrides nothing reports no changes.
     */
    interface AccountSettingPanel extends UIContainer {
        default List<OdpsAccount> getDeletedAccounts() {
            return new ArrayList<>();
        }

        default List<OdpsAccount> getUpdatedAccounts() {
            return new ArrayList<>();
        }

        default List<OdpsAccount> getAddAccounts() {
            return new ArrayList<>();
        }

        default String getDefaultAccount() {
            return null;
        }
    }

    interface SettingsPanel extends UIContainer {
        void add(JComponent uiControl, GridBagConstraints constraints);
    }

    interface SectionPanel extends UIContainer {
        String getTitle();

        void add(JComponent uiControl);

        void add(JComponent uiControl, GridBagConstraints constraints);

        /**
         * Unwraps the control and delegates to the JComponent overload.
         */
        default void add(UIControl uiControl) {
            add(uiControl.getComponent());
        }

        SectionPanel line(int lineNo);

        SectionPanel newLine();

        SectionPanel label(String text);

        SectionPanel uiControl(JComponent uiControl);

        /**
         * Unwraps the control to its component and delegates, keeping the chained return value.
         */
        default SectionPanel uiControl(UIControl uiControl) {
            return uiControl(uiControl.getComponent());
        }

        SectionPanel spaces(int n);
    }

    interface MasterDetailsPanel extends UIContainer {
    }

    public interface SplitPane extends UIControl {
        void setFirstComponent(JComponent uiControl);

        void setSecondComponent(JComponent uiControl);
    }

    /**
     * VERTICAL gives a vertical split in createSplitPane; HORIZONTAL, or null, gives JSplitPane's
     * default horizontal split.
     */
    enum Orientation {
        HORIZONTAL,
        VERTICAL
    }

    interface DialogHandler {
        void closeDialog();
    }

    /**
     * Receives a DialogHandler, so the OK action itself decides when to call closeDialog.
     */
    interface DialogOkHandler {
        void okOperation(DialogHandler dialog);
    }

    interface StudioNotificationsListener {
        void doHyperLinkEvent();
    }
}
