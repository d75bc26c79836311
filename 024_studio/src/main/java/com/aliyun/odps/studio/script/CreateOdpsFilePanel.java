/*
 * Dialog body for creating a script: a name-and-project input panel stacked above a left-aligned
 * status label. The getters pass through to the inner panel and return whatever is currently
 * entered. checkValid turns the inner panel's error string into an error shown in the label.
 */
package com.aliyun.odps.studio.script;

import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;

import java.awt.FlowLayout;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CreateOdpsFilePanel extends JPanel {
    private ScriptNameAndOdpsProjectPanel nameAndProject;
    /**
     * Starts as a single space so the label keeps a text-high row before any message is set.
     */
    private JLabel validateMsg = new JLabel(" ");

    public CreateOdpsFilePanel(ProjectExplorer projectExplorer) {
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        nameAndProject = new ScriptNameAndOdpsProjectPanel(projectExplorer);
        this.add(nameAndProject);

        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.add(validateMsg);
        this.add(panel);
    }

    public String getFileName() {
        return nameAndProject.getFileName();
    }

    public StudioOdpsProject getStudioOdpsProject() {
        return nameAndProject.getStudioOdpsProject();
    }

    /**
     * A null message from checkInput means the input is valid and clears the label. Any other
     * message is wrapped as error HTML and false is returned.
     */
    public boolean checkValid() {
        String msg = nameAndProject.checkInput();
        if (msg != null) {
            setErrorMsg(msg);
            return false;
        } else {
            validateMsg.setText("");
            return true;
        }
    }

    public void setErrorMsg(String msg) {
        validateMsg.setText(StringUtil.wrapErrorHtml(msg));
    }
}
