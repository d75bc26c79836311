/*
 * Lets the user paste an error message and turns it into an explanation of the authorization
 * problem, with a reason and a suggested solution. analysis parses the text into an AuthInfo,
 * renders the generated solution as HTML in a read-only pane and keeps the AuthInfo. The link
 * row's handlers later read that stored AuthInfo, for example to open the privilege view for the
 * project and principal named in the message. Additional links are added only when the studio's
 * general settings report isInternal.
 */
package com.aliyun.odps.studio.intellij.project.ui;

import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.project.action.PrivilegeAction;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.privilege.AuthInfo;
import com.aliyun.odps.studio.project.privilege.AuthMessageParser;
import com.aliyun.odps.studio.project.privilege.AuthSolution;
import com.aliyun.odps.studio.project.privilege.PrivilegeObject;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.ui.HyperlinkAdapter;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.util.ui.PlatformColors;
import com.intellij.util.ui.UIUtil;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.HyperlinkEvent;

import org.jdesktop.swingx.prompt.PromptSupport;

public class DiagnosisPanel extends JPanel {
    private Project project;

    /**
     * Editable input for the error text; its placeholder prompt shows while it is empty.
     */
    private JTextArea messageText;
    /**
     * Read-only HTML view of the analysis result, whose links open in the system browser.
     */
    private JEditorPane solutionText;

    /**
     * Set by analysis and read by the link handlers; it stays null until the first analysis, and
     * the handlers then fall back to null or false arguments.
     */
    private AuthInfo authInfo;

    public DiagnosisPanel(Project project) {
        this.project = project;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        initForm();
    }

    private void initForm() {
        messageText = new JTextArea(6, 100);
        messageText.setLineWrap(true);
        messageText.setEditable(true);
        PromptSupport.setPrompt(StudioBundle.msg("diagnosis.message.placeHolder"), messageText);
        this.add(new JScrollPane(messageText));

        solutionText = new JEditorPane();
        solutionText.setPreferredSize(new Dimension(100, 120));
        // Installs an HTML editor kit so the coloured labels and line breaks from analysis render
        // as markup.
        solutionText.setEditorKit(JEditorPane.createEditorKitForContentType("text/html"));
        solutionText.setEditable(false);
        solutionText.addHyperlinkListener(e -> {
            // Only clicks are acted on; hover enter and exit events are ignored.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                BrowserUtil.browse(e.getURL());
            }
        });
        this.add(new JScrollPane(solutionText));

        initLinkPanel();
    }

    private void initLinkPanel() {
        JPanel linkPanel = new JPanel();
        linkPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        this.add(linkPanel);
        HyperlinkLabel showPrivilege = new HyperlinkLabel(StudioBundle.msg("privilege.action.show.text"),
                PlatformColors.BLUE, UIUtil.getToolTipBackground(), PlatformColors.BLUE);
        showPrivilege.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            protected void hyperlinkActivated(HyperlinkEvent e) {
                // Starts from null or false so the privilege view opens without presets when
                // nothing has been analysed.
                StudioOdpsProject odpsProject = null;
                PrivilegeObject privilegeObject = null;
                String account = null;
                boolean isLabel = false;
                if (authInfo != null) {
                    if (authInfo.getAuthProject() != null) {
                        // Looks up the studio project by the project name from the message,
                        // passing null as the first key.
                        odpsProject = StudioManager.getInstance().getStudioOdpsProjects().get(null, authInfo.getAuthProject());
                    }
                    privilegeObject = authInfo.getPrivilegeObject();
                    account = authInfo.getPrincipal();
                    // Tells the privilege view to treat the message as a label-level case whenever
                    // a label column was parsed.
                    isLabel = authInfo.getLabelColumn() != null;
                }
                // Fetches the registered action by its id and casts it to PrivilegeAction to open
                // the view directly.
                AnAction action = ActionManager.getInstance().getAction("ShowOdpsPrivilege");
                ((PrivilegeAction) action).showUserPrivilege(project, odpsProject, privilegeObject, account, isLabel);
            }
        });
        linkPanel.add(showPrivilege);

        // These four links are created and added only when the general settings report isInternal.
        if (StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isInternal()) {
            HyperlinkLabel guardLabel = new HyperlinkLabel(StudioBundle.msg("diagnosis.applyPrivilege.guard"),
                    PlatformColors.BLUE, UIUtil.getToolTipBackground(), PlatformColors.BLUE);
            guardLabel.addHyperlinkListener(new HyperlinkAdapter() {
                @Override
                protected void hyperlinkActivated(HyperlinkEvent e) {
                    BrowserUtil.browse("http://access.example");
                }
            });
            HyperlinkLabel adcLabel = new HyperlinkLabel(StudioBundle.msg("diagnosis.applyPrivilege.alipay"),
                    PlatformColors.BLUE, UIUtil.getToolTipBackground(), PlatformColors.BLUE);
            adcLabel.addHyperlinkListener(new HyperlinkAdapter() {
                @Override
                protected void hyperlinkActivated(HyperlinkEvent e) {
                    BrowserUtil.browse("https://datasec.example/index.htm");
                }
            });
            HyperlinkLabel projectOwner = new HyperlinkLabel(StudioBundle.msg("diagnosis.projectOwner.text"),
                    PlatformColors.BLUE, UIUtil.getToolTipBackground(), PlatformColors.BLUE);
            projectOwner.addHyperlinkListener(new HyperlinkAdapter() {
                @Override
                protected void hyperlinkActivated(HyperlinkEvent e) {
                    String url = "http://metadata.example/store/index.html";
                    // Opens the detail page for the parsed project when one is known, and the
                    // general index page otherwise.
                    if (authInfo != null && authInfo.getAuthProject() != null) {
                        url = String.format("http://metadata.example/store/project/detail.html?guid=odps.%s", authInfo.getAuthProject());
                    }
                    BrowserUtil.browse(url);
                }
            });
            HyperlinkLabel accountQuery = new HyperlinkLabel(StudioBundle.msg("diagnosis.accountQuery.text"),
                    PlatformColors.BLUE, UIUtil.getToolTipBackground(), PlatformColors.BLUE);
            accountQuery.addHyperlinkListener(new HyperlinkAdapter() {
                @Override
                protected void hyperlinkActivated(HyperlinkEvent e) {
                    BrowserUtil.browse("http://access.example/yunAccount.htm");
                }
            });

            linkPanel.add(guardLabel);
            linkPanel.add(adcLabel);
            linkPanel.add(projectOwner);
            linkPanel.add(accountQuery);
        }
    }

    /**
     * Records module usage, then parses the message. With a solution, it shows the reason and the
     * solution under red headings separated by line breaks; without one, it shows the failure
     * message. Any Throwable is logged and the pane keeps its previous text.
     */
    public void analysis() {
        try {
            ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.PROJECT_EXPLORER_PROBLEM_DIAGNOSIS);

            // authInfo is replaced before the solution is generated, so the links use this
            // message's details even if generating the solution throws; if parsing itself throws,
            // the previous AuthInfo remains.
            authInfo = AuthMessageParser.parseExceptionMessage(messageText.getText());
            AuthSolution authSolution = authInfo.generateSolution();
            String text;
            if (authSolution != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("<font color=\"red\">").append(StudioBundle.msg("diagnosis.analysis.reason")).append("</font>");
                sb.append("<br>").append(authSolution.getReason());
                sb.append("<br><font color=\"red\">").append(StudioBundle.msg("diagnosis.analysis.solution")).append("</font>");
                sb.append("<br>").append(authSolution.getSolution());

                text = sb.toString();
            } else {
                text = StudioBundle.msg("diagnosis.analysis.fail");
            }
            solutionText.setText(text);
        } catch (Throwable t) {
            StudioManager.getInstance().getStudioLogger()
                    .warn(DiagnosisPanel.class, "auth message parse fail", t);
        }
    }
}
