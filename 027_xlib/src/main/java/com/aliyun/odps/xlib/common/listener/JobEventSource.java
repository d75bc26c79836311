/*
 * Keeps two separate ordered lists of JobEventListener, one for job listeners and one for table
 * job listeners; each add, remove and clear locks this object, so changes from different threads
 * apply one at a time.
 */
package com.aliyun.odps.xlib.common.listener;

import java.util.ArrayList;

public class JobEventSource {

    /**
     * The list allows duplicates: registering a listener twice keeps two entries, and
     * ArrayList.remove drops only the first entry equal to the argument.
     */
    private ArrayList<JobEventListener> jobEventListeners = new ArrayList<JobEventListener>();
    private ArrayList<JobEventListener> tableJobEventListeners = new ArrayList<JobEventListener>();

    public synchronized void addJobEventListener(JobEventListener sll) {
        jobEventListeners.add(sll);
    }

    public synchronized void addTableJobEventListener(JobEventListener sll) {
        tableJobEventListeners.add(sll);
    }

    public synchronized void removeJobEventListener(JobEventListener sll) {
        jobEventListeners.remove(sll);
    }

    public synchronized void clearJobEventListener() {
        jobEventListeners.clear();
    }

    public synchronized void clearTableJobEventListener() {
        tableJobEventListeners.clear();
    }
}
