/*
 * Broadcasts text to registered TextEventListeners: print wraps the string in one TextEvent whose
 * source is this object and hands that same event to each listener in registration order.
 */
package com.aliyun.odps.xlib.common.listener;

import java.util.ArrayList;

public class TextEventSource {

    private ArrayList<TextEventListener> textEventListeners = new ArrayList<TextEventListener>();

    public synchronized void addTextEventListener(TextEventListener sll) {
        textEventListeners.add(sll);
    }

    public synchronized void removeTextEventListener(TextEventListener sll) {
        textEventListeners.remove(sll);
    }

    public synchronized void clearTextEventListener() {
        textEventListeners.clear();
    }

    public void print(String text) {
        ArrayList<TextEventListener> slls;
        TextEvent sle;
        // The copy is taken before delivery, so listeners added or removed during the loop affect
        // only later prints.
        slls = (ArrayList<TextEventListener>) textEventListeners.clone();
        sle = new TextEvent(this);
        sle.setText(text);
        // Delivery holds this object's lock, so concurrent prints do not interleave and
        // registration changes wait until the loop ends; with listeners A and B registered,
        // print("x") calls A and then B, and each sees getText() return "x".
        synchronized (this) {
            for (int i = 0; i < slls.size(); i++) {
                slls.get(i).print(sle);
            }
        }
    }
}
