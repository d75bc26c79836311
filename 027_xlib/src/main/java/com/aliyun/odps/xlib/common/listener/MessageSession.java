/*
 * Process-wide holder, created on the first getInstance call, that shares one JobEventSource and
 * one TextEventSource among callers; both start null, so a source must be set before other callers
 * read it, or they get null.
 */
package com.aliyun.odps.xlib.common.listener;

public class MessageSession {


    private static MessageSession session = null;
    private static final Object syncObj = new Object();

    private MessageSession() {
    }

    public static MessageSession getInstance() {
        // Creation is guarded by a private lock object, so concurrent first calls still produce a
        // single instance.
        synchronized (syncObj) {
            if (session == null) {
                session = new MessageSession();
            }
        }
        return session;
    }

    private JobEventSource jsl = null;

    public JobEventSource getJsl() {
        return jsl;
    }

    public synchronized void setJsl(JobEventSource jsl) {
        this.jsl = jsl;
    }
    private TextEventSource tes = null;

    public TextEventSource getTes() {
        return tes;
    }

    public void setTes(TextEventSource tes) {
        this.tes = tes;
    }
}
