/*
 * Builds a vertical form with an info label and Name and Password rows for an Aliyun account,
 * prefilled from the given account when one is passed. The getters return whatever the fields hold
 * at the time they are called.
 */
package com.aliyun.odps.studio.account.ui;

import com.aliyun.odps.studio.account.StudioAliyunAccount;
import com.aliyun.odps.studio.component.util.StudioBundle;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class AliyunAccountConfigPanel extends JPanel {

    private JTextField nameField;
    private JPasswordField pwdField;
    public AliyunAccountConfigPanel(StudioAliyunAccount account) {

        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

        JLabel infoLabel = new JLabel(StudioBundle.msg(
                "settings.page.studioAccounts.addAccountDlg.aliyunAccountInfoLabel"));

        infoLabel.setMaximumSize(infoLabel.getPreferredSize());
        infoLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Spacing struts: 10 above the info label, 30 below it, 5 between the rows and 30 after
        // the password row.
        add(Box.createRigidArea(new Dimension(0, 10)));
        add(infoLabel);

        add(Box.createRigidArea(new Dimension(0, 30)));

        JPanel namePanel = new JPanel();
        namePanel.setLayout(new BoxLayout(namePanel, BoxLayout.X_AXIS));
        JLabel nameLb = new JLabel("Name:");
        JLabel pwdLb = new JLabel("Password:");

        // Both labels take the Password label's preferred size, so that label sets the column
        // width and the two fields line up.
        pwdLb.setMaximumSize(pwdLb.getPreferredSize());
        nameLb.setPreferredSize(pwdLb.getPreferredSize());
        nameLb.setMaximumSize(pwdLb.getPreferredSize());

        namePanel.add(nameLb);
        namePanel.add(Box.createRigidArea(new Dimension(10, 0)));

        nameField = createNameField();

        namePanel.add(nameField);

        namePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(namePanel);
        add(Box.createRigidArea(new Dimension(0, 5)));

        JPanel pwdPanel = new JPanel();
        pwdPanel.setLayout(new BoxLayout(pwdPanel, BoxLayout.X_AXIS));
        pwdPanel.add(pwdLb);
        pwdPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        pwdField = createPwdField();
        pwdPanel.add(pwdField);

        pwdPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(pwdPanel);

        add(Box.createRigidArea(new Dimension(0, 30)));

        add(Box.createVerticalGlue());

        // A null account means a new one, and the fields then stay empty.
        if(null != account) {
            nameField.setText(account.getUserName());
            pwdField.setText(account.getPwd());
        }
    }

    /**
     * Keeps the default height but fixes the width at 300 pixels; equal preferred and maximum
     * sizes stop BoxLayout from stretching the field.
     */
    public JTextField createNameField() {
        JTextField field = new JTextField();
        Dimension value = field.getPreferredSize();
        value.setSize(300, value.getHeight());
        field.setPreferredSize(value);
        field.setMaximumSize(value);
        return field;
    }

    /**
     * Same sizing as the name field, used for the masked password input.
     */
    public JPasswordField createPwdField() {
        JPasswordField field = new JPasswordField();
        Dimension value = field.getPreferredSize();
        value.setSize(300, value.getHeight());
        field.setPreferredSize(value);
        field.setMaximumSize(value);
        return field;
    }

    public String getUserName() {
        return nameField.getText();
    }

    /**
     * getPassword returns a char array, so it is turned into a String here.
     */
    public String getPwd() {
        return new String(pwdField.getPassword());
    }
}
