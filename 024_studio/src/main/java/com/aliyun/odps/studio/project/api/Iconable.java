/*
 * Lets a type supply a Swing icon through getIcon.
 */
package com.aliyun.odps.studio.project.api;

import javax.swing.Icon;

public interface Iconable {

    Icon getIcon();
}
