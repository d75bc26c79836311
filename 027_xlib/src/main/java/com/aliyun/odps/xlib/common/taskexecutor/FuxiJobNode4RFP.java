/*
 * Job description variant whose child master requests 1000 MiB instead of leaving memory unset.
 */
package com.aliyun.odps.xlib.common.taskexecutor;

public class FuxiJobNode4RFP extends FuxiJobNode {

	public FuxiJobNode4RFP() {

		ChildMasterResource.Memory = 1000;

	}

}
