/*
 * Builds the usage statistics settings page: one checkbox that allows sending, and four radio
 * buttons that choose the sending period. An item listener on the checkbox enables or disables the
 * radio buttons whenever its state changes. resetPanelFrom loads the stored permission and period,
 * and applyPanelTo writes them back. createUI must be called first, since it creates all the
 * controls the other methods use.
 */
package com.aliyun.odps.studio.option.ui;

import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.option.StudioSettings;
import com.aliyun.odps.studio.option.UsageStatisticsSettings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class UsageStatisticsSettingsUI implements SettingsUI {
    private JCheckBox allowedCheckBox;
    private JRadioButton idleTimeSend;
    private JRadioButton dailySend;
    private JRadioButton threeDaySend;
    private JRadioButton weeklySend;

    /**
     * Does nothing; every control is created in createUI.
     */
    public UsageStatisticsSettingsUI() {

    }

    @Override
    public JComponent createUI() {
        StudioUI ui = StudioUIManager.getInstance().getUI();
        StudioUI.SettingsPanel mainPanel = ui.createSettingsPanel();
        StudioUI.SectionPanel usageStatisticsPanel = ui.createSettingsSectionPanel(StudioBundle.msg("settings.page.usageStatistics.sectionTitle"));
        allowedCheckBox = new JCheckBox(StudioBundle.msg("settings.page.usageStatistics.allowSending"));
        usageStatisticsPanel.newLine().uiControl(allowedCheckBox);

        // The ButtonGroup makes the four radio buttons mutually exclusive. Only the buttons are
        // kept in fields, not the group.
        ButtonGroup sendingPeriod = new ButtonGroup();
        idleTimeSend = new JRadioButton(StudioBundle.msg("settings.page.usageStatistics.sendingPeriod.idleTime"));
        dailySend = new JRadioButton(StudioBundle.msg("settings.page.usageStatistics.sendingPeriod.daily"));
        threeDaySend = new JRadioButton(StudioBundle.msg("settings.page.usageStatistics.sendingPeriod.threeDay"));
        weeklySend = new JRadioButton(StudioBundle.msg("settings.page.usageStatistics.sendingPeriod.weekly"));
        sendingPeriod.add(idleTimeSend);
        sendingPeriod.add(dailySend);
        sendingPeriod.add(threeDaySend);
        sendingPeriod.add(weeklySend);

        // Each radio button is wrapped in an indented panel so the period choices sit under the
        // checkbox.
        usageStatisticsPanel.newLine().uiControl(genComponentWithSpace(idleTimeSend))
                .newLine().uiControl(genComponentWithSpace(dailySend))
                .newLine().uiControl(genComponentWithSpace(threeDaySend))
                .newLine().uiControl(genComponentWithSpace(weeklySend));

        mainPanel.add(usageStatisticsPanel);

        // Called after the checkbox exists, because the listener is attached to it.
        initListener();
        return mainPanel.getComponent();
    }

    /**
     * Places a fixed 20-pixel horizontal strut before the given component in a horizontal
     * BoxLayout panel and returns that panel.
     */
    private JComponent genComponentWithSpace(JComponent originComponent) {
        JPanel componentWithSpace = new JPanel();
        componentWithSpace.setLayout(new BoxLayout(componentWithSpace, BoxLayout.X_AXIS));
        int leftPadding = 20;
        componentWithSpace.add(Box.createHorizontalStrut(leftPadding));
        componentWithSpace.add(originComponent);
        return componentWithSpace;
    }

    private void initListener() {
        allowedCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // This also fires when resetPanelFrom calls setSelected and the state actually
                // changes, keeping the radio buttons in step with the checkbox.
                setPeriodEnable(allowedCheckBox.isSelected());
            }
        });

    }

    @Override
    public void resetPanelFrom(StudioSettings s) {
        boolean isAllowed = s.usageStatisticsSettings.allowStatistics;
        UsageStatisticsSettings.SendPeriod sendPeriod = s.usageStatisticsSettings.deliveryPeriod;
        // A null deliveryPeriod throws NullPointerException here. The default branch leaves the
        // current radio selection as it was.
        switch (sendPeriod) {
            case IDLE_TIME:
                idleTimeSend.setSelected(true);
                break;
            case DAILY:
                dailySend.setSelected(true);
                break;
            case THREE_DAY:
                threeDaySend.setSelected(true);
                break;
            case WEEKLY:
                weeklySend.setSelected(true);
                break;
            default:
                break;
        }
        allowedCheckBox.setSelected(isAllowed);
        // Called directly because setSelected fires no ItemEvent when the checkbox already has
        // this state, so the listener alone would not update the radio buttons.
        setPeriodEnable(isAllowed);
    }

    private void setPeriodEnable(boolean isEnabled) {
        // Disabling leaves the selected radio button as it is, so applyPanelTo still records a
        // period when statistics are not allowed.
        idleTimeSend.setEnabled(isEnabled);
        dailySend.setEnabled(isEnabled);
        threeDaySend.setEnabled(isEnabled);
        weeklySend.setEnabled(isEnabled);
    }

    @Override
    public void applyPanelTo(StudioSettings s) {
        s.usageStatisticsSettings.allowStatistics = allowedCheckBox.isSelected();
        // Checks the buttons in order, and any case with none of the first three selected falls to
        // WEEKLY. For example, calling createUI and then applyPanelTo without a reset stores
        // WEEKLY.
        if (idleTimeSend.isSelected()) {
            s.usageStatisticsSettings.deliveryPeriod = UsageStatisticsSettings.SendPeriod.IDLE_TIME;
        } else if (dailySend.isSelected()) {
            s.usageStatisticsSettings.deliveryPeriod = UsageStatisticsSettings.SendPeriod.DAILY;
        } else if (threeDaySend.isSelected()) {
            s.usageStatisticsSettings.deliveryPeriod = UsageStatisticsSettings.SendPeriod.THREE_DAY;
        } else {
            s.usageStatisticsSettings.deliveryPeriod = UsageStatisticsSettings.SendPeriod.WEEKLY;
        }
    }
}
