/*
 * Event object carrying its source plus a text string, which stays null until setText is called.
 */
package com.aliyun.odps.xlib.common.listener;

import java.util.EventObject;

public class TextEvent extends EventObject {

    private String text;

    public TextEvent(Object src) {
        super(src);
    }

    public String getText() {
        return text;
    }

    public void setText(String s) {
        text = s;
    }
}
