/*
 * A wizard page that asks for the ODPS command-line client location before an ODPS Java module is
 * created. The constructor builds an SdkSettingsUI filled from the current studio settings and
 * appends an HTML error pane below it. validate rejects an invalid client, or one whose version
 * string sorts before "0.23.", and shows the reason in the pane. updateDataModel writes the panel
 * back to the studio settings. Links shown in the pane open in the system browser.
 */
package com.aliyun.odps.studio.intellij.development;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.option.ui.SdkSettingsUI;
import com.intellij.ide.util.projectWizard.ModuleWizardStep;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.options.ConfigurationException;

import java.awt.Color;
import java.awt.Desktop;
import java.net.URI;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;

public class OdpsJavaModuleWizardStep extends ModuleWizardStep implements Disposable {
    private SdkSettingsUI odpscmdUI;
    private JComponent component;
    private JEditorPane errMsgPanel;

    public OdpsJavaModuleWizardStep() {
        // Order matters here: initErrorMsgPanel adds its pane to odpscmdUI, so odpscmdUI must
        // already exist.
        initOdpsCmd();
        initErrorMsgPanel();
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public boolean validate() throws ConfigurationException {
        if (!odpscmdUI.isValid()) {
            errMsgPanel.setText(StringUtil.wrapErrorHtml(StudioBundle.msg("java.validate.odpsCmd")));
            return false;
        } else if (odpscmdUI.getSdkVersion().compareTo("0.23.") < 0) {
            // The message receives a link as an argument, and the pane's hyperlink listener opens
            // that link.
            errMsgPanel.setText(StudioBundle.msg("java.validate.odpsCmdVersion", "https://help.aliyun.com/document_detail/27804.html"));
            return false;
        }
        // Clearing the pane on success removes any error left from an earlier failed validation.
        errMsgPanel.setText("");
        return true;
    }

    @Override
    public void updateDataModel() {
        // Writes the chosen client into the studio settings object returned by
        // StudioSettingsManager, not into module-level state.
        odpscmdUI.applyPanelTo(StudioSettingsManager.getInstance().getStudioSettings());
    }

    private void initOdpsCmd() {
        odpscmdUI = new SdkSettingsUI();
        component = odpscmdUI.createUI();
        // The panel is first filled from the current settings, so an already configured client
        // shows up as the default.
        odpscmdUI.resetPanelFrom(StudioSettingsManager.getInstance().getStudioSettings());
    }

    private void initErrorMsgPanel() {
        errMsgPanel = new JEditorPane();
        errMsgPanel.setEditorKit(JEditorPane.createEditorKitForContentType("text/html"));
        errMsgPanel.setEditable(false);
        errMsgPanel.setOpaque(false);
        errMsgPanel.setBorder(null);
        // A fully transparent background, together with setOpaque(false), lets the pane blend into
        // the page.
        errMsgPanel.setBackground(new Color(0, 0, 0, 0));
        errMsgPanel.addHyperlinkListener(hyperLinkEvent -> {
            // Only clicks are handled; hover enter and exit events are ignored.
            if (hyperLinkEvent.getEventType()
                    == HyperlinkEvent.EventType.ACTIVATED) {
                try {
                    URI clientDownLoadUri =
                            hyperLinkEvent.getURL().toURI();
                    if (Desktop.isDesktopSupported()) {
                        Desktop.getDesktop().browse(clientDownLoadUri);
                    }
                } catch (Exception e) {
                    // A failure to open the browser is logged as a warning and otherwise ignored.
                    StudioManager.getInstance().getStudioLogger().warn(
                            SdkSettingsUI.class, "open console download url failed.");
                }
            }
        });
        odpscmdUI.addComponent(errMsgPanel);
    }

    @Override
    public void dispose() {
    }
}
