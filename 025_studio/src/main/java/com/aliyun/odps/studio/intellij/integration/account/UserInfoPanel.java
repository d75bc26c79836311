/*
 * Builds the contents of the user popup: an 80-pixel profile photo, then the nick, account name
 * and mail, and under a separator a right-aligned logout button. The panel keeps the account and
 * the logout listener given by its creator and forwards each button click to that listener; what a
 * logout does is left to the caller.
 */
package com.aliyun.odps.studio.intellij.integration.account;

import com.aliyun.odps.studio.account.StudioUserAccount;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.StudioBundle;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class UserInfoPanel extends JPanel {

    /**
     * Must be non-null with a non-null user detail, since initUI reads both while building the
     * panel.
     */
    private StudioUserAccount studioUser;
    private JButton logoutButton;
    private ActionListener logoutListener;

    public UserInfoPanel(StudioUserAccount studioUser, ActionListener logoutListener) {
        super();
        //init ui
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.studioUser = studioUser;
        this.logoutListener = logoutListener;
        this.initUI();
    }

    private void initUI() {
        // profile photo, then nick/account name and mail
        JPanel imageLine = new JPanel();
        imageLine.setLayout(new BoxLayout(imageLine, BoxLayout.X_AXIS));
        // If the photo path is null or cannot be read, ImagePanel logs a warning and still takes
        // up its 80x80 space.
        ImagePanel imagePanel = new ImagePanel(studioUser.getProfilePhoto());

        if (imagePanel != null) {
            imageLine.add(imagePanel);
        }

        //user message
        imageLine.add(new JSeparator(JSeparator.VERTICAL));
        JPanel userMessage = new JPanel();
        userMessage.setLayout(new BoxLayout(userMessage, BoxLayout.Y_AXIS));
        userMessage.add(Box.createVerticalStrut(10));
        // Nick and account name share one label, separated by a slash.
        userMessage.add(new JLabel(studioUser.getUserDetail().getNick() + "/" + studioUser.getUserDetail().getAccountName()));
        userMessage.add(new JLabel(studioUser.getUserDetail().getMail()));
        userMessage.add(Box.createVerticalGlue());
        imageLine.add(userMessage);

        this.add(imageLine);

        //logout button
        this.add(new JSeparator(JSeparator.HORIZONTAL));
        JPanel logoutPanel = new JPanel();
        //create the logout button
        this.logoutButton = new JButton(StudioBundle.msg("action.odps.user.logout.text"));
        this.logoutButton.addActionListener((e) -> {
            // The click event is passed unchanged to the listener given at construction.
            logoutListener.actionPerformed(e);
        });

        logoutPanel.setLayout(new BoxLayout(logoutPanel, BoxLayout.X_AXIS));
        // Glue before the button pushes it to the right edge.
        logoutPanel.add(Box.createHorizontalGlue());
        logoutPanel.add(this.logoutButton);
        this.add(logoutPanel);
    }

    /**
     * Setting all three size hints to 80x80 keeps BoxLayout from stretching or shrinking the photo
     * area.
     */
    private class ImagePanel extends JPanel {
        private Image image;

        public ImagePanel(String imagePath) {
            this.setPreferredSize(new Dimension(80, 80));
            this.setMaximumSize(new Dimension(80, 80));
            this.setMinimumSize(new Dimension(80, 80));

            try {
                image = ImageIO.read(new File(imagePath));

                // Scaled to exactly 80x80, whatever the photo's aspect ratio.
                image = image.getScaledInstance(80, 80, Image.SCALE_DEFAULT);
            } catch (Exception e) {
                StudioManager.getInstance().getStudioLogger().warn(UserInfoPanel.class, "Get user profile photo failed.");
            }

        }

        @Override
        protected void paintComponent(Graphics g) {
            // Painting the background first keeps the image from being drawn over stale content.
            super.paintComponent(g);

            //border, 2
            g.drawImage(image, 2, 2, this);
        }
    }
}
