/*
 * Builds a two-row panel for choosing the left and right logviews to compare, each row an
 * InputLogviewPanel pre-filled from the stored diff settings. The constructor reads the saved left
 * and right strings, and getLeftInstance and getRightInstance read the user's input and write it
 * back to those same settings. The next panel built therefore opens with the last values that
 * produced an instance.
 */
package com.aliyun.odps.studio.job.info;

import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.option.StudioSettingsManager;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class DiffLogviewPanel extends JPanel {
    private InputLogviewPanel leftLogviewPanel;
    private InputLogviewPanel rightLogviewPanel;


    public DiffLogviewPanel(boolean showProxy) {
        String leftUrlOrPath = StudioSettingsManager.getInstance()
                .getStudioSettings().generalSettings.diffLeftUrlOrPath;
        // A stored value that parses as a logview goes in as the URL argument, and anything else,
        // including null, goes in as the path argument; the other argument is null.
        boolean isLeftUrl = isLogviewUrl(leftUrlOrPath);
        leftLogviewPanel = new InputLogviewPanel(isLeftUrl ? leftUrlOrPath : null,
                !isLeftUrl ? leftUrlOrPath : null, showProxy);
        String rightUrlOrPath = StudioSettingsManager.getInstance()
                .getStudioSettings().generalSettings.diffRightUrlOrPath;
        boolean isRightUrl = isLogviewUrl(rightUrlOrPath);
        rightLogviewPanel = new InputLogviewPanel(isRightUrl ? rightUrlOrPath : null,
                !isRightUrl ? rightUrlOrPath : null, showProxy);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(leftLogviewPanel);
        add(new JSeparator(JSeparator.HORIZONTAL));
        add(rightLogviewPanel);
    }

    public ProjectInstance getLeftInstance() {
        ProjectInstance projectInstance = leftLogviewPanel.getUserInput();
        // Saving only on a non-null result keeps input that produced no instance from replacing
        // the stored value.
        if (projectInstance != null) {
            StudioSettingsManager.getInstance()
                    .getStudioSettings().generalSettings.diffLeftUrlOrPath
                    = leftLogviewPanel.getUrlOrFile();
        }
        return projectInstance;
    }

    public ProjectInstance getRightInstance() {
        ProjectInstance projectInstance = rightLogviewPanel.getUserInput();
        if (projectInstance != null) {
            StudioSettingsManager.getInstance()
                    .getStudioSettings().generalSettings.diffRightUrlOrPath
                    = rightLogviewPanel.getUrlOrFile();
        }
        return projectInstance;
    }

    public boolean isLogviewUrl(String value) {
        // Null short-circuits to false before parseLogview is reached.
        return value != null && (OdpsUtil.parseLogview(value) != null);
    }

}
