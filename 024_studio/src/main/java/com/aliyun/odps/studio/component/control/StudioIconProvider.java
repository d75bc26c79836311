/*
 * Abstract base for icon providers that adds nothing to StudioIcons.
 */
package com.aliyun.odps.studio.component.control;

public abstract class StudioIconProvider implements StudioIcons {

}
