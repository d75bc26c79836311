/*
 * Callback that receives each TextEvent passed out by TextEventSource.print.
 */
package com.aliyun.odps.xlib.common.listener;

import java.util.EventListener;

public interface TextEventListener extends EventListener {

    public void print(TextEvent sle);

}
