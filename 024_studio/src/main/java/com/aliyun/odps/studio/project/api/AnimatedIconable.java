/*
 * Extends Iconable with animation data: an on/off flag, the frame icons to cycle through and a
 * rate given in icons per second.
 */
package com.aliyun.odps.studio.project.api;

import java.util.List;

import javax.swing.Icon;

public interface AnimatedIconable extends Iconable {

    boolean isIconAnimationEnabled();

    List<Icon> getIconsForAnimation();

    int getIconsPerSecond();
}
