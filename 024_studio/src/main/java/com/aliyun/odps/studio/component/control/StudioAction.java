/*
 * Swing action base that sets the name and icon, and stores the description under
 * SHORT_DESCRIPTION, which Swing buttons show as tooltip text.
 */
package com.aliyun.odps.studio.component.control;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public abstract class StudioAction extends AbstractAction {

    public static String ODPS_PROJECT_KEY = "studio.odps.project";

    public StudioAction(String name, String desc, Icon icon) {
        super(name, icon);
        putValue(SHORT_DESCRIPTION, desc);
    }
}
