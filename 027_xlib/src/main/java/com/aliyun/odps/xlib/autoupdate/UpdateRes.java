/*
 * Mutable update result that defaults to SUCCESS with an empty message.
 */
package com.aliyun.odps.xlib.autoupdate;

public class UpdateRes {
	enum Status{
		SUCCESS,
		FAIL
	}
	public String message = "";
	public Status status = Status.SUCCESS;
}
